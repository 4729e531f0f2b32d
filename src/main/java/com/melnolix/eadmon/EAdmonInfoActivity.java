package com.melnolix.eadmon;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Pantalla de información: la página de información que se distribuye con la aplicación.
 */
public class EAdmonInfoActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_layout);
		((WebView) findViewById(R.id.infoWeb)).loadUrl("file:///android_asset/info.html");
	}
}
