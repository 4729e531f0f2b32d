/*
 * Shows the detail screen of one application. newInstance asks AppHelper.detailApp for the full
 * record and copies its text fields into the fragment arguments under fixed string keys. onStart
 * reads those keys back and fills the views that onCreateView looked up, so onCreateView must run
 * first; it also starts the analytics session that onStart and the button listener report to, and
 * onDestroyView stops it. The store button opens the record's market link with an ACTION_VIEW
 * intent.
 */
package com.melnolix.eadmon.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.melnolix.eadmon.R;
import com.melnolix.eadmon.helpers.AppHelper;
import com.melnolix.eadmon.helpers.DrawableManager;
import com.melnolix.eadmon.model.App;
import com.melnolix.eadmon.model.SystemException;

/**
 * Fragmento para mostrar el contenido del detalle de cada una de las aplicaciones
 * 
 */
public class DetailFragment extends Fragment {
	private static final String TAG = "DetailFragment";
	private Bundle extras;

	private DrawableManager drawMan;
	private ImageView image;
	private TextView desc;
	GoogleAnalyticsTracker tracker;


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Para GoogleAnalytics.
		tracker.stopSession();
	}
	
	
	/**
	 * Builds the fragment from the detailed record returned by AppHelper.detailApp, not from the
	 * app passed in. If detailApp throws SystemException, the error is logged and the fragment is
	 * returned with no arguments, so onStart leaves the views as inflated and the button does
	 * nothing. The keys put here must match the ones read in onStart and in the click listener.
	 */
	public static DetailFragment newInstance(App app){
		DetailFragment frag = new DetailFragment();
		
		try {
			App newapp = AppHelper.detailApp(app);
			
			Bundle args = new Bundle();
			args.putString("linkmarket", newapp.getLinkMarket());
			args.putString("nameApp", newapp.getNameApp());
			args.putString("name", newapp.getName());
			args.putString("image", newapp.getImage());
			args.putString("organism", newapp.getOrganism());
			args.putString("coments", newapp.getComents());
			args.putString("theme", newapp.getTheme());
			args.putString("elements", newapp.getElement());
			args.putString("type",newapp.getType());
			
				
			frag.setArguments(args);

		} catch (SystemException e) {
			Log.e(TAG, e.toString());
		}
		
		return frag;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.detail_layout, container, false);
		
		// Se obtiene la instancia de GoogleAnalytics.
		tracker = GoogleAnalyticsTracker.getInstance();		
		// A session starts on every onCreateView and is paired with the stopSession call in
		// onDestroyView.
		tracker.startNewSession(AppHelper.getWebPropertyId(getActivity()), getActivity().getBaseContext());
		
		drawMan = new DrawableManager();
		
		image = (ImageView) view.findViewById(R.id.icon);
		text1 = (TextView) view.findViewById(R.id.text1);
		text2 =  (TextView) view.findViewById(R.id.text2);
		text3 = (TextView) view.findViewById(R.id.text3);
		text4 = (TextView) view.findViewById(R.id.text4);
		desc = (TextView) view.findViewById(R.id.desc);

		accessButton = (ImageButton) view.findViewById(R.id.marketButton);
		
		return view;
	}


	@Override
	public void onStart() {
		super.onStart();
		
			// Records this screen's fragment number in AppHelper; SocialFragment records 4 and
			// TimeLineFragment 1.
			AppHelper.setActualFragment(5);
		
		extras = getArguments();
		
		if (extras != null) {
			coments = extras.getString("coments");
			nameApp = extras.getString("nameApp");
			name = extras.getString("name");
			organism = extras.getString("organism");
			element = extras.getString("elements");	
			img = extras.getString("image");
			
			desc.setText(coments);
			text1.setText(nameApp);
			text2.setText(name);
			text3.setText(organism);
			text4.setText(element);
		}	
				
		// Para GoogleAnalytics.
		tracker.trackPageView("/App_" + nameApp);
		tracker.dispatch();
		
		accessButton.setOnClickListener(new View.OnClickListener() {
					
			public void onClick(View v) {
				// The store link is read from the arguments when the button is clicked, not when
				// the view is built. Without arguments there is no link to open.
				if (extras == null)
					return;
				String url_app = extras.getString("linkmarket");
					
				// Para GoogleAnalytics.
				tracker.trackEvent("App", "descarga", "appname", 0);
				tracker.dispatch();
					
				Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url_app));
				startActivity(i);
			}
				
		});
		
		// Shows the default icon first, then passes the stored image string and the ImageView to
		// DrawableManager.fetchDrawableOnThread.
		image.setImageResource(R.drawable.ic_app_admin);
		drawMan.fetchDrawableOnThread(img, image, getActivity().getApplicationContext());

	}
	
	/**
	 * The views are set in onCreateView. The strings are set in onStart and stay null when the
	 * fragment has no arguments.
	 */
	private ImageButton accessButton;
	private TextView text1, text2, text3, text4;
	private String coments, nameApp, name, organism,img, element;

}
