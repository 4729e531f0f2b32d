/*
 * Shows a fixed catalogue page in a WebView and keeps every followed link inside that same view.
 * Each start records screen state 2 and initial position 120 in AppHelper, reloads the catalogue
 * and unblocks the host's interface, which must be an EAdmonContentActivity or the cast fails;
 * following any link switches the state to 7.
 */
package com.melnolix.eadmon.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melnolix.eadmon.EAdmonContentActivity;
import com.melnolix.eadmon.R;
import com.melnolix.eadmon.helpers.AppHelper;

/**
 * Fragmento con el catálogo de webs móviles. Seguir un enlace del catálogo pasa al estado 7.
 */
public class WebsFragment extends Fragment {
	public static final String URL_WEBS = "http://server.example/webs/index.html";
	private WebView webView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.web_fragment, container, false);
		webView = (WebView) view.findViewById(R.id.webview);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				AppHelper.setActualFragment(7);
				// Returning true after loading the url here keeps navigation inside the fragment
				// instead of handing the link to another app.
				return true;
			}
		});
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		AppHelper.setActualFragment(2);
		AppHelper.setInitPos(120);
		// Loaded on every start, so coming back to this fragment shows the catalogue again rather
		// than the last page followed.
		webView.loadUrl(URL_WEBS);
		((EAdmonContentActivity) getActivity()).unblockUI();
	}
}
