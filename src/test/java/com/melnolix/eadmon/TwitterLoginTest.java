/*
 * Tests the Twitter OAuth sign-in against the backend. The admin dialog or the menu starts it,
 * EAdmonWebActivity shows the authorize page, and the callback link returns to home as an activity
 * result. openAuthorize waits for the request and follows the started browser, allowLink reads the
 * approval link from the page's HTML, and deliver passes a result to home through its shadow. menu
 * builds a fresh options menu on every call, so its enabled items reflect the current preferences.
 */
package com.melnolix.eadmon;

import static com.melnolix.eadmon.AppStart.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melnolix.eadmon.fragments.TimeLineFragment;
import com.melnolix.eadmon.helpers.TwitterProvider;

import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TwitterLoginTest {
	@Rule
	public AppStart.Backend srv = new AppStart.Backend();
	EAdmonMainActivity home;
	SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		home = home();
		prefs = home.getSharedPreferences("eadmonPrefs", 0);
	}

	/** Admin while signed out asks to sign in; "register" runs the whole sign-in; then admin opens the timeline. */
	@Test
	public void registerSignsInThroughTwitter() throws Exception {
		home.findViewById(R.id.admButton).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(home.getString(R.string.twitter_login), shadowOf(d).getMessage());
		// No closes the dialog without signing in.
		tap(d, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(d.isShowing());
		home.findViewById(R.id.admButton).performClick();
		// The dialog's positive button starts the authorization request.
		EAdmonWebActivity web = openAuthorize(() -> tap(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE));
		approve(web);
		// Approval stores the flag, the token and the secret; afterwards the menu disables login
		// and enables logout.
		assertTrue(prefs.getBoolean("twitter_authenticated", false));
		assertNotNull(prefs.getString("oauth_token", null));
		assertNotNull(prefs.getString("oauth_token_secret", null));
		Menu m = menu();
		assertFalse(m.findItem(R.id.login).isEnabled());
		assertTrue(m.findItem(R.id.logout).isEnabled());

		home.findViewById(R.id.admButton).performClick();
		EAdmonContentActivity content = follow(home, EAdmonContentActivity.class);
		waitFor(() -> AppStart.shown(content) instanceof TimeLineFragment);
		PullToRefreshListView list = content.findViewById(R.id.list);
		// Waits until the timeline adapter holds more than one entry.
		waitFor(() -> list.getRefreshableView().getAdapter().getCount() > 1);
	}

	/** Signed in from the menu's login item, logout from the menu clears it and says so. */
	@Test
	public void menuLoginThenLogout() throws Exception {
		EAdmonWebActivity web = openAuthorize(() -> home.onOptionsItemSelected(menu().findItem(R.id.login)));
		approve(web);
		assertTrue(prefs.getBoolean("twitter_authenticated", false));
		home.onOptionsItemSelected(menu().findItem(R.id.logout));
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(home.getString(R.string.msg_logout), ShadowToast.getTextOfLatestToast());
		// Logout clears the flag and the token, and login becomes enabled again.
		assertFalse(prefs.getBoolean("twitter_authenticated", false));
		assertNull(prefs.getString("oauth_token", null));
		assertTrue(menu().findItem(R.id.login).isEnabled());
	}

	/** Leaving the page, a callback without verifier or with one the server refuses keep the user signed out. */
	@Test
	public void failedCallbacksLeaveSignedOut() throws Exception {
		EAdmonWebActivity web = openAuthorize(() -> home.onOptionsItemSelected(menu().findItem(R.id.login)));
		String ok = allowLink(web);
		// Back on the authorize page finishes it, and delivering its result must not sign in.
		back(web);
		assertTrue(web.isFinishing());
		deliver(web, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
		// Two bad callbacks follow: one with oauth_verifier removed, and one with verifier x,
		// which the backend refuses.
		for (String bad : new String[] { ok.replaceAll("&oauth_verifier=[^&]*", ""), ok.replaceAll("verifier=[^&]*", "verifier=x") }) {
			assertFalse(prefs.getBoolean("twitter_authenticated", false));
			assertNull(prefs.getString("oauth_token", null));
			deliver(web, Activity.RESULT_OK, new Intent().setData(Uri.parse(bad)));
		}
		assertFalse(prefs.getBoolean("twitter_authenticated", false));
		// The valid link from the same page still signs in afterwards.
		deliver(web, Activity.RESULT_OK, new Intent().setData(Uri.parse(ok)));
		assertTrue(prefs.getBoolean("twitter_authenticated", false));
	}

	/** The browser shows the intent's url; Back steps back through the pages, then closes. */
	@Test
	public void browserBackStepsBackThenCloses() throws Exception {
		String start = "http://server.example/webs/index.html";
		EAdmonWebActivity web = Robolectric.buildActivity(EAdmonWebActivity.class,
				new Intent(home, EAdmonWebActivity.class).setData(Uri.parse(start))).setup().get();
		WebView wv = web.findViewById(R.id.pagewebView);
		assertEquals(start, shadowOf(wv).getLastLoadedUrl());
		// Robolectric's web view keeps no history of its own, so entries are pushed by hand for
		// Back to step through.
		shadowOf(wv).pushEntryToHistory(start);
		String link = "http://server.example" + firstLink(start, "href=\"(/webs/[^\"]+)\"");
		// A false result means ordinary links load in the web view itself.
		assertFalse(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, link));
		wv.loadUrl(link);
		shadowOf(wv).pushEntryToHistory(link);
		back(web);
		// The first Back returns to start without closing; the second finishes, without RESULT_OK.
		assertEquals(start, wv.getOriginalUrl());
		assertFalse(web.isFinishing());
		back(web);
		assertTrue(web.isFinishing());
		assertNotEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
	}

	Menu menu() {
		Menu m = new RoboMenu(home);
		home.onCreateOptionsMenu(m);
		home.onPrepareOptionsMenu(m);
		return m;
	}

	EAdmonWebActivity openAuthorize(Runnable tap) {
		tap.run();
		View load = home.findViewById(R.id.loadLayout);
		// The loading overlay must be visible right after the tap and hidden before the browser is
		// taken.
		assertEquals(View.VISIBLE, load.getVisibility());
		waitFor(() -> load.getVisibility() == View.GONE);
		// Peeking leaves the intent in place for follow to take.
		Intent i = shadowOf(home).peekNextStartedActivityForResult().intent;
		assertTrue(i.getDataString().startsWith("http://api.twitter.com/oauth/authorize?oauth_token="));
		EAdmonWebActivity web = follow(home, EAdmonWebActivity.class);
		assertEquals(i.getDataString(), shadowOf((WebView) web.findViewById(R.id.pagewebView)).getLastLoadedUrl());
		return web;
	}

	/** The person taps "Autorizar" on the authorize page; the browser hands the link to the web view's client. */
	void approve(EAdmonWebActivity web) throws Exception {
		String url = allowLink(web);
		WebView wv = web.findViewById(R.id.pagewebView);
		// Passing the callback url to the client finishes the browser with RESULT_OK and the url
		// as data.
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url));
		assertTrue(web.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
		assertEquals(url, shadowOf(web).getResultIntent().getDataString());
		deliver(web, Activity.RESULT_OK, shadowOf(web).getResultIntent());
	}

	String allowLink(EAdmonWebActivity web) throws Exception {
		String url = firstLink(web.getIntent().getDataString(), "id=\"allow\" href=\"([^\"]+)\"");
		// The approval link must start with the app's callback url and carry oauth_token.
		assertTrue(url.startsWith(TwitterProvider.CALLBACK_URL + "?oauth_token="));
		return url;
	}

	void deliver(EAdmonWebActivity web, int code, Intent data) {
		shadowOf(home).receiveResult(web.getIntent(), code, data);
	}

	static String firstLink(String page, String re) throws Exception {
		try (Scanner s = new Scanner(new URL(page).openStream(), "UTF-8")) {
			// The delimiter that matches only at the start makes next return the whole stream. The
			// &amp; in HTML hrefs is turned back into a plain ampersand.
			Matcher m = Pattern.compile(re).matcher(s.useDelimiter("\\A").next());
			assertTrue(m.find());
			return m.group(1).replace("&amp;", "&");
		}
	}

	static void tap(AlertDialog d, int button) {
		// Idling first runs any pending work on the main looper; after the click, one looper task
		// is run.
		shadowOf(Looper.getMainLooper()).idle();
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).runOneTask();
	}

	static void back(Activity a) {
		// Only the key-down event is sent.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}
}
