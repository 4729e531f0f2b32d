/*
 * Holds static state that screens share (backups of loaded apps and tweets, refresh flags, the
 * current screen code, the tweet page and the last social categories) and turns server JSON into
 * model objects. Every network call goes through request, which opens an HttpURLConnection with 15
 * s timeouts, can post a form and sign with OAuth, and fails on any status other than 200.
 * Failures in categoryApps, appList, detailApp, catList and registerDeviceForNotification are
 * wrapped in SystemException, while getCategorys and getTweets log and return an empty list. JSON
 * text fields are read through str, so a missing or null value becomes an empty string.
 */
package com.melnolix.eadmon.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.melnolix.eadmon.R;
import com.melnolix.eadmon.fragments.TimeLineFragment;
import com.melnolix.eadmon.model.AdminRed;
import com.melnolix.eadmon.model.App;
import com.melnolix.eadmon.model.Article;
import com.melnolix.eadmon.model.Category;
import com.melnolix.eadmon.model.SocialCategory;
import com.melnolix.eadmon.model.SystemException;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Estado compartido entre pantallas y acceso al servidor y a Twitter.
 */
public class AppHelper {
	private static final String TAG = "AppHelper";
	/**
	 * Endpoint names are appended straight to this prefix, e.g. BASE_URL + "listApps".
	 */
	private static final String BASE_URL = "http://server.example/api/proxy/";
	private static final String TWEETS_URL = "http://api.twitter.com/1/lists/statuses.json?slug=administracion";

	/**
	 * These public fields are plain statics that any screen may read or replace directly.
	 */
	public static List<App> appsBackup = new ArrayList<App>();
	public static List<Article> timeLineBackup = new ArrayList<Article>();
	public static boolean forceRefreshApps = true;
	public static boolean forceRefreshTimeLineAdmin140 = true;
	public static boolean linkPressed = false;

	private static int initPos;
	/**
	 * Volatile so a value written on a background thread, as tweets does with twitterResponse, is
	 * seen by the interface thread.
	 */
	private static volatile int actualFragment;
	private static volatile int lastPage = 1;
	private static volatile boolean twitterResponse;
	/**
	 * Replaced as a whole by each getCategorys call, including with an empty list when that call
	 * fails.
	 */
	private static List<SocialCategory> soccat = new ArrayList<SocialCategory>();

	public static void setInitPos(int pos) { initPos = pos; }

	public static int getActualFragment() { return actualFragment; }
	public static void setActualFragment(int fragment) { actualFragment = fragment; }

	public static int getLastPage() { return lastPage; }
	public static void setLastPage(int page) { lastPage = page; }

	/** Si la ultima llamada a getTweets trajo tweets. */
	public static boolean getTwitterResponse() { return twitterResponse; }

	/** Las categorias sociales cargadas por la ultima llamada a getCategorys. */
	public static List<SocialCategory> getSoccat() { return soccat; }

	public static String getWebPropertyId(Context context) {
		return context.getString(R.string.web_property_id);
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager is treated the same as having no active network.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Categorias de apps. */
	public static List<Category> categoryApps() throws SystemException {
		try {
			return categories(new JSONArray(request(BASE_URL + "categoryApps", null, null)));
		} catch (Exception e) {
			// Any failure, from HTTP status to JSON parsing, is wrapped with the name of the call.
			throw new SystemException(e, "categoryApps");
		}
	}

	/** Listado de apps (sin los campos del detalle). */
	public static List<App> appList() throws SystemException {
		try {
			JSONArray array = new JSONArray(request(BASE_URL + "listApps", null, null));
			List<App> list = new ArrayList<App>();
			for (int i = 0; i < array.length(); i++)
				list.add(toApp(array.getJSONObject(i)));
			return list;
		} catch (Exception e) {
			throw new SystemException(e, "appList");
		}
	}

	/** Detalle completo de la app con el id de la dada. */
	public static App detailApp(App app) throws SystemException {
		try {
			// The id is URL-encoded so characters such as spaces or '&' cannot break the query; a
			// null id makes encode throw, which is wrapped below.
			String url = BASE_URL + "detailApp?id=" + URLEncoder.encode(app.getId(), "UTF-8");
			// Returns a new App built from the detail response; the argument only supplies the id.
			return toApp(new JSONObject(request(url, null, null)));
		} catch (Exception e) {
			throw new SystemException(e, "detailApp");
		}
	}

	/** Perfiles sociales de la url dada (listNet). */
	public static List<AdminRed> catList(String url) throws SystemException {
		try {
			// Unlike the other fetchers, the caller passes the full url.
			JSONArray array = new JSONArray(request(url, null, null));
			List<AdminRed> list = new ArrayList<AdminRed>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				AdminRed red = new AdminRed();
				red.setName(str(o, "name"));
				red.setNameNet(str(o, "nameNet"));
				red.setOrganism(str(o, "organism"));
				red.setElement(str(o, "element"));
				red.setTheme(str(o, "theme"));
				red.setLinkuser(str(o, "linkuser"));
				red.setIcon(str(o, "icon"));
				list.add(red);
			}
			return list;
		} catch (Exception e) {
			throw new SystemException(e, "catList " + url);
		}
	}

	/** Carga los proveedores sociales y los guarda para getSoccat; lista vacia si falla. */
	public static List<SocialCategory> getCategorys() {
		List<SocialCategory> list = new ArrayList<SocialCategory>();
		try {
			JSONArray array = new JSONArray(request(BASE_URL + "socialCategories", null, null));
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				SocialCategory sc = new SocialCategory();
				sc.setElementId(str(o, "elementId"));
				sc.setName(str(o, "name"));
				sc.setPicker(str(o, "picker"));
				// optJSONArray gives null when "categories" is absent or not an array; an empty
				// list then keeps getSize at 0.
				JSONArray cats = o.optJSONArray("categories");
				sc.setListCategory(cats == null ? new ArrayList<Category>() : categories(cats));
				list.add(sc);
			}
		} catch (Exception e) {
			Log.e(TAG, "getCategorys: " + e);
			// A partly filled list is discarded so a half-parsed response is never returned or
			// stored.
			list = new ArrayList<SocialCategory>();
		}
		soccat = list;
		return list;
	}

	/** Registra el dispositivo para notificaciones y devuelve el userId. */
	public static String registerDeviceForNotification(String uuid, String token) throws SystemException {
		try {
			// A non-null form makes request send a POST with this url-encoded body.
			String form = "uuid=" + URLEncoder.encode(uuid, "UTF-8") + "&token=" + URLEncoder.encode(token, "UTF-8");
			// getString throws when "userId" is missing, and that error is wrapped like the rest.
			return new JSONObject(request(BASE_URL + "registerDevice", form, null)).getString("userId");
		} catch (Exception e) {
			throw new SystemException(e, "registerDevice");
		}
	}

	/** Tweets de la pagina getLastPage(); lista vacia si falla. */
	public static List<Article> getTweets(Context context) {
		return tweets(null, context);
	}

	/** Tweets anteriores a lastId (max_id = lastId - 1); lista vacia si falla. */
	public static List<Article> getTweets(String lastId, Context context) {
		return tweets(lastId, context);
	}

	private static List<Article> tweets(String lastId, Context context) {
		List<Article> list = new ArrayList<Article>();
		try {
			// The page comes from lastPage, e.g. with lastPage 3 the url ends in PAGE_PARAM
			// followed by "3".
			String url = TWEETS_URL + TimeLineFragment.URL_PARAMS + TimeLineFragment.PAGE_PARAM + getLastPage();
			if (lastId != null)
				url += "&max_id=" + new BigInteger(lastId).subtract(BigInteger.ONE);
			SharedPreferences prefs = context.getSharedPreferences("eadmonPrefs", Context.MODE_PRIVATE);
			OAuthConsumer consumer = new DefaultOAuthConsumer(context.getString(R.string.consumerKey),
					context.getString(R.string.consumerSecret));
			// Token and secret are those saved by TwitterProvider.verifyLogin; both are null when
			// nothing is stored.
			consumer.setTokenWithSecret(prefs.getString("oauth_token", null), prefs.getString("oauth_token_secret", null));
			JSONArray array = new JSONArray(request(url, null, consumer));
			for (int i = 0; i < array.length(); i++) {
				JSONObject s = array.getJSONObject(i);
				JSONObject user = s.getJSONObject("user");
				// userName es el @usuario (screen_name), userScreenName el nombre visible.
				list.add(new Article(s.getString("text"), s.getString("id_str"), s.getString("created_at"),
						user.getString("profile_image_url"), user.getString("screen_name"), user.getString("name")));
			}
		} catch (Exception e) {
			Log.e(TAG, "getTweets: " + e);
			// Discards tweets parsed before the failure.
			list = new ArrayList<Article>();
		}
		// False both after a failure and after an empty page, so callers cannot tell those apart.
		twitterResponse = !list.isEmpty();
		return list;
	}

	private static List<Category> categories(JSONArray array) throws Exception {
		List<Category> list = new ArrayList<Category>();
		for (int i = 0; i < array.length(); i++) {
			Category c = new Category();
			// getJSONObject throws if an element is not an object, and the caller's catch handles
			// it.
			c.setId(str(array.getJSONObject(i), "id"));
			c.setName(str(array.getJSONObject(i), "name"));
			list.add(c);
		}
		return list;
	}

	/**
	 * Listing responses lack the detail keys, so apps from appList hold "" rather than null in
	 * those fields.
	 */
	private static App toApp(JSONObject o) {
		App app = new App();
		app.setId(str(o, "id"));
		app.setNameApp(str(o, "nameApp"));
		app.setName(str(o, "name"));
		app.setImage(str(o, "image"));
		app.setThemeId(str(o, "themeId"));
		app.setTheme(str(o, "theme"));
		app.setOrganism(str(o, "organism"));
		app.setElement(str(o, "element"));
		app.setType(str(o, "type"));
		app.setComents(str(o, "coments"));
		app.setLinkMarket(str(o, "linkMarket"));
		return app;
	}

	/** Valor como texto; "" si falta o es null. */
	private static String str(JSONObject o, String key) {
		// isNull is true for a missing key and for JSON null, and both give ""; other values, such
		// as numbers, come back as their text.
		return o.isNull(key) ? "" : o.optString(key);
	}

	/**
	 * GET (o POST de formulario si form no es null), firmado si hay consumer.
	 * Devuelve el cuerpo; IOException si la respuesta no es 200.
	 */
	private static String request(String url, String form, OAuthConsumer consumer) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Connect and read are limited to 15 s each, so a stalled server fails instead of
			// blocking the calling thread.
			con.setConnectTimeout(15000);
			con.setReadTimeout(15000);
			if (form != null) {
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			}
			// Signing comes after the method is set, since an OAuth signature covers the HTTP
			// method, and before the body is written, while headers can still be added.
			if (consumer != null)
				consumer.sign(con);
			if (form != null) {
				OutputStream out = con.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			// Reading the status sends the request; any other code, even 201 or 204, throws.
			int code = con.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " " + url);
			InputStream in = con.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Copies the body in 4096-byte chunks until read returns -1.
			for (int n; (n = in.read(buf)) != -1;)
				body.write(buf, 0, n);
			in.close();
			// The body is decoded as UTF-8 whatever charset the response declares.
			return body.toString("UTF-8");
		} finally {
			// Disconnecting in finally releases the connection on errors as well as on success.
			con.disconnect();
		}
	}
}
