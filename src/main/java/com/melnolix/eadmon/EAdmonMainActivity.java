/*
 * Runs the home screen, where four content buttons each set a starting position and fragment index
 * in AppHelper's static state and then open EAdmonContentActivity. The admin button does this only
 * once the "twitter_authenticated" preference is true; otherwise it asks the user to log in.
 * Twitter login runs on a background task. The static openWebAuth starts EAdmonWebActivity for a
 * result through the stored activity reference, and onActivityResult hands the returned intent to
 * checkCallback, which reads the OAuth verifier. The options menu enables login or logout from the
 * same preference. onStart tracks a page view and asks for network or notification setup when
 * needed.
 */
package com.melnolix.eadmon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.c2dm.C2DMessaging;
import com.melnolix.eadmon.helpers.AppHelper;
import com.melnolix.eadmon.helpers.TwitterProvider;

public class EAdmonMainActivity extends FragmentActivity{
	
	/**
	 * Properties
	 */	
	private ImageButton admButton;	
	private ImageButton webButton;	
	private ImageButton appButton;	
	private ImageButton socialButton;	
	private ImageButton infoButton;
	private ImageButton settingsButton;
	private LinearLayout loadLayout;
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	private TwitterProvider twitterProvider;
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog; they must stay distinct or
	 * one dialog would be built for another's id.
	 */
	private final int NETWORK_ENABLED = 1;
	private final int TWITTER_LOGIN = 2;
	private final int NOTIFICATIONS = 3;
	/**
	 * Used by openWebAuth when starting the web activity and matched again in onActivityResult;
	 * any other request code is ignored.
	 */
	private static final int REQUEST_CODE = 100;
	/**
	 * Static, so each onCreate overwrites it with the newest instance; it stays null until the
	 * first onCreate runs.
	 */
	private static Activity act;
	GoogleAnalyticsTracker tracker;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.eadmon_main);	
		
		tracker = GoogleAnalyticsTracker.getInstance();
		// The session opened here is closed in onDestroy, and onStart dispatches page views within
		// it.
		tracker.startNewSession(AppHelper.getWebPropertyId(this), this);
			
		//Obtenemos la referencia a las Preferencias
		settings = getSharedPreferences("eadmonPrefs", MODE_PRIVATE);
		
		//Creamos el proveedor de Twitter
		twitterProvider = new TwitterProvider(this);
		
		// Stored before any button can be clicked, so openWebAuth has an activity to start from.
		act = this;
		admButton = (ImageButton) findViewById(R.id.admButton);
		webButton = (ImageButton) findViewById(R.id.webButton);
		appButton = (ImageButton) findViewById(R.id.appButton);
		socialButton = (ImageButton) findViewById(R.id.socialButton);
		infoButton = (ImageButton) findViewById(R.id.infoButton);
		settingsButton = (ImageButton) findViewById(R.id.settingsButton);
		loadLayout = (LinearLayout) findViewById(R.id.loadLayout);

		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openOptionsMenu();				
			}
		});
		
		admButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The preference defaults to false, so until a login stores true the admin section
				// shows the login dialog instead.
				if(!settings.getBoolean("twitter_authenticated", false))
					showDialog(TWITTER_LOGIN);
				else{
					// Each content button pairs a position with a fragment index, and the position
					// is 120 per step below the index: admin 0/1, web 120/2, app 240/3, social
					// 360/4.
					AppHelper.setInitPos(0);
					AppHelper.setActualFragment(1);
					Intent i = new Intent(getApplicationContext(), EAdmonContentActivity.class);
			    	startActivity(i);
			    	// Must come right after startActivity so the zoom animations apply to that
			    	// transition.
			    	overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
				}
			}
		});
		
		appButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppHelper.setInitPos(240);
				AppHelper.setActualFragment(3);
				Intent i = new Intent(getApplicationContext(), EAdmonContentActivity.class);
		    	startActivity(i);
		    	overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
			}
		});
		
		webButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppHelper.setInitPos(120);
				AppHelper.setActualFragment(2);
				
				Intent i = new Intent(getApplicationContext(), EAdmonContentActivity.class);
		    	startActivity(i);
		    	overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);				
			}
		});
		
		socialButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppHelper.setInitPos(360);
				AppHelper.setActualFragment(4);
				
				Intent i = new Intent(getApplicationContext(), EAdmonContentActivity.class);
		    	startActivity(i);
		    	overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);				
			}
		});
		
		infoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), EAdmonInfoActivity.class);
		    	startActivity(i);
		    	overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
			}
		});		
   }
   
	/**
	 * May return null if no instance has been created yet.
	 */
	public static Activity getAppActivity(){
		return act;
	}
	
	/**
	 * Runs on every return to the foreground, so both checks repeat each time; managed dialogs
	 * reuse the instance built once per id.
	 */
	protected void onStart() {
		super.onStart();
		tracker.trackPageView("/Home");		
		tracker.dispatch();
		
		if(!AppHelper.isNetworkAvailable(this)) {
			showDialog(NETWORK_ENABLED);
		}		
		
		// The preference defaults to false, so the prompt appears on each start until something
		// stores true.
		if(!settings.getBoolean("notifications_on", false)){
 			showDialog(NOTIFICATIONS);
		}
	}
	
	/**
	 * Static so code without a reference to this activity can start the web login; it relies on
	 * act being set, and its result arrives in onActivityResult.
	 */
	public static void openWebAuth(String url){
		Intent intent = new Intent(getAppActivity(), EAdmonWebActivity.class);		
        intent.setData(Uri.parse(url));		
        getAppActivity().startActivityForResult(intent, REQUEST_CODE);
	}
	
	/**
	 * Acts only while not yet authenticated, and only on a URI that begins with
	 * TwitterProvider.CALLBACK_URL; any other data is ignored.
	 */
	protected void checkCallback(Intent intent){		
		if(!settings.getBoolean("twitter_authenticated", false)){			
			final Uri uri = intent.getData();
		    if (uri != null && uri.toString().startsWith(TwitterProvider.CALLBACK_URL)) {
				String verifier = uri.getQueryParameter("oauth_verifier");
				try {
					// Failures in verification are printed and swallowed, so the user gets no
					// message and the activity keeps running.
					twitterProvider.verifyLogin(verifier, getApplicationContext());
				} catch (Exception e) {
					e.printStackTrace();
				}
		    }
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {        
        switch (requestCode) {
	        case REQUEST_CODE:
            // Only a successful result is checked; a cancelled web login leaves the state
            // unchanged.
            if (resultCode == RESULT_OK) {
            	checkCallback(data);
            } 
            break;            
       	}
    }
	
	/**
	 * Item 0 is enabled only while unauthenticated and item 1 only while authenticated, so the
	 * item order in R.menu.login decides which entry is login and which is logout.
	 */
	public boolean onPrepareOptionsMenu (Menu menu){
		Log.d("EAdmonMainActivity", "Prepare options: " +  "     autorized: " + settings.getBoolean("twitter_authenticated", false));
		if(settings.getBoolean("twitter_authenticated", false)){
			menu.getItem(0).setEnabled(false);
			menu.getItem(1).setEnabled(true);
		}else{
			menu.getItem(0).setEnabled(true);
			menu.getItem(1).setEnabled(false);
		}	
		
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.login, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.login:
	        	new GetLoginTask().execute();
	            break;

	        case R.id.logout:
	        	new GetLogoutTask().execute();
	        	// Logged right after execute, so the value read may come from before the
	        	// background logout has finished.
	        	Log.d("EAdmonMainActivity", "Logout: " +  "     autorized: " + settings.getBoolean("twitter_authenticated", false));
	        	break;
	        
	        default:
	            break;
	    }
	    
	    // Returns true for every item, including ids not handled above.
	    return true;
	}
	
	private void showNetworkOptions(){
		Intent networkOptionsIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
		startActivity(networkOptionsIntent);
	}
	
	/**
	 * Ends the whole process with status 0 after running pending finalizers, not just this
	 * activity.
	 */
	protected void exitApp(){
		System.runFinalization();
		System.exit(0);		
	}
	
	/**
	 * Registra un dispositivo en c2dm
	 */
	public void registerInC2DM(){
 		//Obtenemos el String del email
		String e = getString(R.string.c2dm_reg_email);
		//Realizamos el registro
		C2DMessaging.register(this, e);		
	}
		
	/**
	 * Called once per id by the managed-dialog mechanism, and the result is cached. Every dialog
	 * is non-cancelable, so the user must pick a button. Unknown ids return null.
	 */
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;
        switch(id) {
            case NETWORK_ENABLED:
                builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.network_disable))
                       .setCancelable(false)
                       .setPositiveButton(getString(R.string.enableNetwork), new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                        	   showNetworkOptions();
                           }
                       })
                       .setNegativeButton(getString(R.string.exit_app), new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                        	   // Dismissed first so the cached dialog is closed before the process
                        	   // ends.
                        	   dismissDialog(NETWORK_ENABLED);
                               exitApp();
                               
                           }
                       });
                dialog = builder.create();
                break;
            case TWITTER_LOGIN:
            	builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.important)
                       .setMessage(R.string.twitter_login)
                       .setCancelable(false)
                       .setPositiveButton(getString(R.string.register), new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                        	   // Starts the same background login as the menu's login item.
                        	   new GetLoginTask().execute();
                           }
                       })
                       .setNegativeButton(getString(R.string.later), new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                               dismissDialog(TWITTER_LOGIN);                               
                           }
                       });
                dialog = builder.create();
                break;
            case NOTIFICATIONS:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.notif_title)
                       .setMessage(R.string.notif_msg)
                       .setCancelable(false)
                       .setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                        	   // Registers with the sender email taken from resources.
                        	   registerInC2DM();
                           }
                       })
                       .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                               dismissDialog(NOTIFICATIONS);                               
                           }
                       });
                dialog = builder.create();
                break;
            default:
                dialog = null;
        }
        return dialog;
    }
	
	/**
	 * Shows the loading overlay before launchAuth and hides it afterwards; because exceptions are
	 * caught inside doInBackground, onPostExecute still runs and the overlay is always hidden
	 * again.
	 */
	private class GetLoginTask extends AsyncTask<Void, Void, Void> {
		protected void onPreExecute() {
			super.onPreExecute();
			blockUI();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				twitterProvider.launchAuth(EAdmonMainActivity.this);
			} catch (Exception e) {
				e.printStackTrace();
			}		
			return null;
		}

		protected void onPostExecute(Void result) {
	         super.onPostExecute(result);
	         unblockUI();
		}
	}
	
	/**
	 * Unlike login, it does not block the UI, and the logout toast is shown once the background
	 * call returns.
	 */
	private class GetLogoutTask extends AsyncTask<Void, Void, Void> {
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			twitterProvider.logout(getApplicationContext());
			return null;
		}

		protected void onPostExecute(Void result) {
	         super.onPostExecute(result);
	         Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.msg_logout), Toast.LENGTH_SHORT);
		     toast.show();
		}
	}
	
	/**
	 * Bloquea la UI de la MainActivity
	 */
	public void blockUI(){		
		Log.d("EAdmonMainActivity", "Bloquenado UI");
		// Posting through runOnUiThread lets this be called from any thread; on the UI thread it
		// runs at once.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ProgressBar pb = (ProgressBar) loadLayout.findViewById(R.id.pb);
		        loadLayout.setVisibility(View.VISIBLE);
		        // Resets the bar each time the overlay is shown.
		        pb.setProgress(0);
			}
			
		});			
	}
	
	/**
	 * Desbloquea la UI de la MainActivity
	 */
	public void unblockUI(){		
		Log.d("EAdmonMainActivity", "Desbloquenado UI");
		runOnUiThread(new Runnable() {
			  @Override
			  public void run() {
			    loadLayout.setVisibility(View.GONE);
			  }
			});			
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		tracker.stopSession();
		blockUI();
	}
}
