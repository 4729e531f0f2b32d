package com.melnolix.eadmon.helpers;

import android.app.Activity;
import android.content.Context;

import com.melnolix.eadmon.EAdmonMainActivity;
import com.melnolix.eadmon.R;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.exception.OAuthExpectationFailedException;

/**
 * Login OAuth 1.0a con Twitter. El consumer guarda el request token entre launchAuth y
 * verifyLogin, así que ambos deben llamarse sobre la misma instancia.
 */
public class TwitterProvider {

	public static final String CALLBACK_URL = "eadmon://twitter-callback";

	private OAuthConsumer consumer;
	private OAuthProvider provider;

	public TwitterProvider(Context context) {
		consumer = new DefaultOAuthConsumer(context.getString(R.string.consumerKey), context.getString(R.string.consumerSecret));
		provider = new DefaultOAuthProvider("http://api.twitter.com/oauth/request_token",
				"http://api.twitter.com/oauth/access_token", "http://api.twitter.com/oauth/authorize");
	}

	/**
	 * Pide un request token y abre la página de autorización; la respuesta vuelve a CALLBACK_URL.
	 */
	public void launchAuth(Activity activity) throws Exception {
		String authUrl = provider.retrieveRequestToken(consumer, CALLBACK_URL);
		EAdmonMainActivity.openWebAuth(authUrl);
	}

	/**
	 * Cambia el verifier por el access token y lo guarda; si falla lanza la excepción y no guarda nada.
	 */
	public void verifyLogin(String verifier, Context context) throws Exception {
		if (verifier == null)
			throw new OAuthExpectationFailedException("Falta oauth_verifier");
		provider.retrieveAccessToken(consumer, verifier);
		context.getSharedPreferences("eadmonPrefs", Context.MODE_PRIVATE).edit()
				.putString("oauth_token", consumer.getToken())
				.putString("oauth_token_secret", consumer.getTokenSecret())
				.putBoolean("twitter_authenticated", true)
				.commit();
	}

	/**
	 * Borra el token guardado.
	 */
	public void logout(Context context) {
		context.getSharedPreferences("eadmonPrefs", Context.MODE_PRIVATE).edit()
				.remove("oauth_token").remove("oauth_token_secret").remove("twitter_authenticated")
				.commit();
	}
}
