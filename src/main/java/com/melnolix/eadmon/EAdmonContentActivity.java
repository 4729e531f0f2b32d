/*
 * Hosts the main tabbed screen: four bottom buttons each pick a content fragment, slide a
 * quarter-width indicator bar under the chosen button, and swap the fragment in once the slide
 * ends. The current state is an integer kept in AppHelper, where 1 to 4 are the timeline, webs,
 * apps and social tabs, and 5 to 8 are further states that the buttons, the bar and back handling
 * tie to a tab. Callers run moveTo before storing the new state, so it animates from the old tab's
 * offset to the new one. Back presses return from a sub-state to its tab, hand states 5 and 6 to
 * the default handling, or close the activity.
 */
package com.melnolix.eadmon;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import com.melnolix.eadmon.fragments.AppsFragment;
import com.melnolix.eadmon.fragments.SocialFragment;
import com.melnolix.eadmon.fragments.TimeLineFragment;
import com.melnolix.eadmon.fragments.WebsFragment;
import com.melnolix.eadmon.helpers.AppHelper;

import kankan.wheel.widget.WheelView;

public class EAdmonContentActivity extends FragmentActivity {
	private ImageButton admButton;
	private ImageButton webButton;
	private ImageButton appButton;
	private ImageButton socialButton;
	private ImageButton infoButton;
	private ImageButton bannerButton;

	private WheelView provider;
	private WheelView category;
	private LinearLayout wheelLayout;
	private LinearLayout panelLayout;

	private ImageView scrollBar;
	private TranslateAnimation anim;

	/**
	 * Start offset of the next slide; it keeps its previous value when the stored state has no
	 * offset of its own in moveTo.
	 */
	private int initPos;
	private int width;

	/**
	 * Fragment to show once the current slide finishes; each caller sets it just before calling
	 * moveTo.
	 */
	private Fragment fragment = null;

	private Button cancelButton;
	private Button accessButton;

	private LinearLayout loadLayout;
	private LinearLayout buttonLayout;

	private int pos;
	/**
	 * State read from AppHelper in onStart and passed to GetFragmentTask.
	 */
	private int id;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eadmon_content);

		admButton = (ImageButton) findViewById(R.id.admButton);
		webButton = (ImageButton) findViewById(R.id.webButton);
		appButton = (ImageButton) findViewById(R.id.appButton);
		socialButton = (ImageButton) findViewById(R.id.socialButton);
		infoButton = (ImageButton) findViewById(R.id.infoButton);

		bannerButton = (ImageButton) findViewById(R.id.bannerButton);

		provider = (WheelView) findViewById(R.id.provider);
		category = (WheelView) findViewById(R.id.category);
		wheelLayout = (LinearLayout) findViewById(R.id.wheelLayout);
		panelLayout = (LinearLayout) findViewById(R.id.panelLayout);

		cancelButton = (Button) findViewById(R.id.cancelButton);
		accessButton = (Button) findViewById(R.id.accessButton);

		scrollBar = (ImageView) findViewById(R.id.scrollBar);
		loadLayout = (LinearLayout) findViewById(R.id.loadLayout);
		buttonLayout = (LinearLayout) findViewById(R.id.buttonLayout);

		// Obtener ancho para mover el de la barra.
		Display display = getWindowManager().getDefaultDisplay();
		width = display.getWidth();

		// Sizes the bar to one quarter of the screen width, one slot per bottom button, and places
		// it under the button row; for example, a 480-pixel screen gives a 120-pixel bar.
		LayoutParams params = new LayoutParams(width / 4, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW, buttonLayout.getId());

		scrollBar.setLayoutParams(params);
		scrollBar.setAdjustViewBounds(true);
		scrollBar.setScaleType(ImageView.ScaleType.CENTER_CROP);
		scrollBar.setMaxWidth(width / 4);

		/*************
		 * Listeners *
		 *************/
		// Esto es para bloquear la interacción con los botones que se muestran.
		panelLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// nothing
			}
		});

		// Botones inferiores de la pantalla.
		bannerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EAdmonContentActivity.this.finish();

			}
		});

		admButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				SharedPreferences settings = getSharedPreferences(
						"eadmonPrefs", MODE_PRIVATE);
				
				// The timeline opens only once the twitter_authenticated flag is stored; a repeat
				// tap on an open timeline does nothing.
				if(!settings.getBoolean("twitter_authenticated", false))
					Toast.makeText(getApplicationContext(),
							"Debe vincular su cuenta de twitter",
							Toast.LENGTH_LONG).show();
				else
					if (AppHelper.getActualFragment() != 1) {
						fragment = new TimeLineFragment();
						// moveTo runs before setActualFragment so it still sees the old tab as the
						// start of the slide.
						moveTo(1, 0);
						AppHelper.setActualFragment(1);
					}
			}
		});

		appButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// States 5 and 8 count as the apps tab: tapping apps there goes back instead of
				// rebuilding AppsFragment, and tapping it on plain apps does nothing.
				if (AppHelper.getActualFragment() != 3 &&
					AppHelper.getActualFragment() != 5 &&
					AppHelper.getActualFragment() != 8) {
						fragment = new AppsFragment();
						// Apps is the third slot, two quarters in, for example 240 on a 480-pixel
						// screen.
						moveTo(3, width / 4 * 2);
						AppHelper.setActualFragment(3);
				} else {
					if (AppHelper.getActualFragment() == 5 ||
						AppHelper.getActualFragment() == 8) {
						onBackPressed();
					}
				}
			}
		});

		webButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppHelper.getActualFragment() != 2 ) {
					fragment = new WebsFragment();
					// Webs is the second slot, one quarter in, for example 120 on a 480-pixel
					// screen.
					moveTo(2, width / 4);
					AppHelper.setActualFragment(2);
				} else {
					if (AppHelper.getActualFragment() == 7) 
						onBackPressed();
				}
			}
		});

		socialButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// State 6 counts as the social tab, so tapping social there goes back rather than
				// reloading.
				if (AppHelper.getActualFragment() != 4 &&
					AppHelper.getActualFragment() != 6) {
					fragment = new SocialFragment();
					// Social is the fourth slot, three quarters in, for example 360 on a 480-pixel
					// screen.
					moveTo(4, width / 4 * 3);
					AppHelper.setActualFragment(4);
				}else {
					if (AppHelper.getActualFragment() == 6) {
						onBackPressed();
					}
				}

			}
		});

		infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent i = new Intent(getApplicationContext(),
						EAdmonInfoActivity.class);

				EAdmonContentActivity.this.startActivity(i);
			}
		});

	}

	@Override
	protected void onStart() {
		super.onStart();

		// Restores the state last stored in AppHelper each time the screen starts.
		id = AppHelper.getActualFragment();

		SharedPreferences settings = getSharedPreferences(
				"eadmonPrefs", MODE_PRIVATE);
		
		// Without the twitter flag the timeline button is disabled and shows a plain colour; with
		// it, the button is enabled and its image cleared.
		if(!settings.getBoolean("twitter_authenticated", false))
		{
			admButton.setEnabled(false);
			admButton.setImageResource(R.color.button_background);
		}
		else
		{
			admButton.setEnabled(true);
			admButton.setImageDrawable(null);
		}

		// Here the state is stored before moveTo, so the start and end offsets match and the bar
		// stays still, yet the fragment still loads when the zero-distance animation ends; states
		// other than 1 to 4 load nothing here.
		if (id == 1) {
			AppHelper.setActualFragment(1);
			fragment = new TimeLineFragment();
			pos = 0;
			moveTo(id, pos);
		}else if( id == 3){			
			AppHelper.setActualFragment(3);
			fragment = new AppsFragment();
			pos = width/2;
			moveTo(id, pos);
		}else if ( id == 2){
			AppHelper.setActualFragment(2);
			fragment = new WebsFragment();
			pos = width/4;
			moveTo(id, pos);
		}else if ( id == 4){
			AppHelper.setActualFragment(4);
			fragment = new SocialFragment();
			pos = width/4*3;
			moveTo(id, pos);
		}
	}

	/**
	 * Permite mover la barra de manera animada a la posicion dada por el
	 * argumento y luego carga los fragmentos
	 * 
	 * @param option
	 * @param despX
	 */
	public void moveTo(int option, int despX) {
		// The start offset comes from the state still stored in AppHelper; state 8 starts from the
		// apps slot and 7 from the webs slot.
		int actualFragment = AppHelper.getActualFragment();
		if (actualFragment == 1) {
			initPos = 0;

		} else if (actualFragment == 3 || 
				   actualFragment == 8) {
	
			initPos = width / 2;
		} else if (actualFragment == 2 || 
				   actualFragment == 7) {

			initPos = width / 4;
		} else if (actualFragment == 4) {

			initPos = width / 4 * 3;
		}
		
		// Moves horizontally only, in absolute pixels, from initPos to despX.
		anim = new TranslateAnimation(TranslateAnimation.ABSOLUTE, initPos, TranslateAnimation.ABSOLUTE, despX,
				TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE,0);

		anim.setDuration(300);
		// Keeps the bar at its end offset after the 300 ms slide; without it the bar would jump
		// back to its layout position.
		anim.setFillAfter(true);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				// Reads the fragment field when the slide ends, so a tap that replaced it during
				// the slide loads the newer fragment.
				new GetFragmentTask(fragment, id).execute();
			}
		});
		scrollBar.startAnimation(anim);
	}

	/**
	 * Carga los fragments en el framelayout
	 * 
	 * @param fragment
	 */
	private void loadFragment(Fragment fragment) {
		// Replaces whatever is in emptyFragment and records the change on the back stack, which
		// the default back handling for states 5 and 6 pops.
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		//los argumentos se usan para identificar las animaciones
		ft.setCustomAnimations(R.anim.upbut, R.anim.bottonbut);		
		ft.replace(R.id.emptyFragment, fragment);
		ft.addToBackStack(null);		
		ft.commit();
	}

	/**
	 * Defers loading to onPostExecute, which runs on the UI thread after an empty background step.
	 */
	private class GetFragmentTask extends AsyncTask<Void, Void, Void> {

		Fragment fragment;

		public GetFragmentTask(Fragment fragment, int id) {
			this.fragment = fragment;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}

		@Override
		protected void onPostExecute(Void result) {
			// Fragment transactions belong on the UI thread.
			loadFragment(fragment);
			super.onPostExecute(result);
		}
	}

	/**
	 * Accessors that let other code reach the loading overlay, the wheel panel, its two buttons
	 * and its two wheels.
	 */
	public LinearLayout getLoadLayout() {
		return loadLayout;
	}

	public void setLoadLayout(LinearLayout loadLayout) {
		this.loadLayout = loadLayout;
	}

	public LinearLayout getWheelLayout() {
		return wheelLayout;
	}

	public Button getCancelButton() {
		return cancelButton;
	}

	public Button getAccessButton() {
		return accessButton;
	}

	public WheelView getProvider() {
		return provider;
	}

	public WheelView getCategory() {
		return category;
	}

	//verificar si esto no perjudica los webviews 
	@Override
	public void onBackPressed() {
		
		// The wheel panel is hidden first on every back press, whatever happens next.
		if (wheelLayout.getVisibility() == View.VISIBLE) {
			wheelLayout.setVisibility(View.GONE);
		}
		// States 5 and 6 use the default back handling; 8 returns to apps and 7 to webs; any other
		// state, including the four main tabs, closes the activity.
		if(AppHelper.getActualFragment() != 5 && 
		   AppHelper.getActualFragment() != 6){		
			
			if(AppHelper.getActualFragment() == 8){
				fragment=new AppsFragment();
				moveTo(3,width/4*2);	
				AppHelper.setActualFragment(3);
			}	
			else if (AppHelper.getActualFragment() == 7){
				fragment=new WebsFragment();
				moveTo(2,width/4);
				AppHelper.setActualFragment(2);
			}
			else	
				finish();	
		}	
		else{
			super.onBackPressed();
		}
	}

	/**
	 * Posts to the UI thread so it can be called from a background task; shows the loading overlay
	 * and resets its progress bar to 0.
	 */
	public void blockUI() {
		Log.d("EAdmonContentActivity", "Bloquenado UI");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ProgressBar pb = (ProgressBar) loadLayout
						.findViewById(R.id.pb);
				loadLayout.setVisibility(View.VISIBLE);
				pb.setProgress(0);					
			}
		});

	}

	/**
	 * Hides the overlay again, also through the UI thread, undoing blockUI.
	 */
	public void unblockUI() {
		Log.d("EAdmonContentActivity", "Desbloquenado UI");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadLayout.setVisibility(View.GONE);
			}
		});
	}

}
