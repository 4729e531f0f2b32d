package com.melnolix.eadmon;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melnolix.eadmon.helpers.TwitterProvider;

/**
 * Navegador interno: muestra la url del intent. La url de callback de Twitter se devuelve como
 * resultado RESULT_OK a quien abrió la actividad.
 */
public class EAdmonWebActivity extends BaseActivity {
	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);

		webView = (WebView) findViewById(R.id.pagewebView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(TwitterProvider.CALLBACK_URL)) {
					setResult(RESULT_OK, new Intent().setData(Uri.parse(url)));
					finish();
					return true;
				}
				return false;
			}
		});
		webView.loadUrl(getIntent().getDataString());
	}

	/**
	 * Retrocede en el historial de la página, o cierra la actividad en su inicio.
	 */
	@Override
	protected void backButtonPressed() {
		if (webView.canGoBack())
			webView.goBack();
		else
			finish();
	}
}
