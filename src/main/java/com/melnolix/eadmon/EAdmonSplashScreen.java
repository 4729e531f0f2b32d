/*
 * Shows the splash layout, then a background thread waits about one second and replaces the splash
 * with EAdmonMainActivity. If the splash is already finishing or is being recreated for a
 * configuration change, no main activity is started.
 */
package com.melnolix.eadmon;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class EAdmonSplashScreen extends FragmentActivity {
	
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState); 
      setContentView(R.layout.eadmon_splash);
      
      Thread splashThread = new Thread() {
      
         public void run() {
            
            try {
               int waited = 0;
              
               // Ten sleeps of 100 ms: waited goes 0, 100, … 900, and the loop stops once it
               // reaches 1000.
               while(waited < 1000) {
                  sleep(100);
                  waited += 100;
               }            		   
                              
            } catch (InterruptedException e) {                           
               
            } finally {	
               // Not once the user has left the splash, nor for the screen a rotation replaced.
               if (!isFinishing() && !isChangingConfigurations()) {
            	// The finally block also runs after an interrupt, so an interrupted wait still
            	// moves on to the main screen early.
            	finish();
                 Intent i = new Intent(getApplicationContext(), EAdmonMainActivity.class);
                 startActivity(i);            	
               }
            }
         }
      };
      
      splashThread.start();      
   }   
}
