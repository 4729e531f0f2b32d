/*
 * Drives the app's screens under Robolectric and checks that home buttons, content tabs, Back and
 * web links reach the expected fragment, and that AppHelper.getActualFragment reports the matching
 * state number. Each test starts from AppStart.home, clicks a view, takes the started activity
 * with AppStart.follow and polls with AppStart.waitFor until the fragment appears. The shows
 * helper keeps the last fragment it returned in the field last, so each call waits for a newer
 * fragment instead of accepting the one already on screen; tests call it once per expected
 * transition, in order.
 */
package com.melnolix.eadmon;

import static org.junit.Assert.*;
import static com.melnolix.eadmon.AppStart.shown;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Matrix;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.internal.view.menu.MenuView;
import com.melnolix.eadmon.fragments.*;
import com.melnolix.eadmon.helpers.AppHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	/**
	 * Catalogue address that the webs tab must load each time it is shown; the test compares it
	 * with the web view's last loaded url.
	 */
	static final String WEBS = "http://server.example/webs/index.html";
	/**
	 * JUnit applies this rule around each test, and each test gets its own instance of the class,
	 * so every test has its own backend.
	 */
	@Rule
	public AppStart.Backend srv = new AppStart.Backend();
	/**
	 * The fragment that shows last returned. It is null when a test starts, because JUnit creates
	 * a fresh instance for each test.
	 */
	Fragment last;

	/**
	 * The click comes first because follow reads the activity that this click started.
	 */
	static EAdmonContentActivity tap(Activity a, int button) {
		click(a, button);
		return AppStart.follow(a, EAdmonContentActivity.class);
	}

	/** Waits for a newly shown fragment of cls; the bar must stand in the tab's quarter. */
	<T> T shows(EAdmonContentActivity c, Class<T> cls, int quarter) {
		// Requiring an instance other than last stops a stale fragment of the same class from
		// passing the wait, such as the AppsFragment that was showing before a reload.
		AppStart.waitFor(() -> cls.isInstance(shown(c)) && shown(c) != last);
		Animation a = c.findViewById(R.id.scrollBar).getAnimation();
		Transformation t = new Transformation();
		// Sampling at a time far past the animation's end gives its final transformation, so the
		// matrix holds the bar's resting translation.
		a.getTransformation(Long.MAX_VALUE / 2, t);
		float[] v = new float[9];
		t.getMatrix().getValues(v);
		// Integer division comes first. On a 480-pixel display, quarter 2 expects 480/4*2 = 240
		// pixels of x translation, with half a pixel of slack for float rounding.
		assertEquals(c.getWindowManager().getDefaultDisplay().getWidth() / 4 * quarter, v[Matrix.MTRANS_X], 0.5);
		last = shown(c);
		return cls.cast(last);
	}

	static void click(Activity c, int id) {
		c.findViewById(id).performClick();
	}

	/**
	 * Polls AppHelper's global state until it equals s. The tests use 1 to 4 for the home tabs, 5
	 * for app detail, 6 for a category list, 7 for a followed web link and 8 after a spinner
	 * choice in apps.
	 */
	static void state(int s) {
		AppStart.waitFor(() -> AppHelper.getActualFragment() == s);
	}

	/** Home buttons open their tab (signed out admin asks to sign in), info, the menu. */
	@Test
	public void homeSectionsOpenTheirTabs() {
		EAdmonMainActivity home = AppStart.home();
		int[] buttons = { R.id.admButton, R.id.webButton, R.id.appButton, R.id.socialButton };
		Class<?>[] tabs = { TimeLineFragment.class, WebsFragment.class, AppsFragment.class, SocialFragment.class };
		// While signed out, the admin button only raises the sign-in dialog. Declining it must
		// start no activity.
		click(home, R.id.admButton);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.twitter_login), shadowOf(ask).getMessage());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppStart.waitFor(() -> !ask.isShowing());
		assertNull(shadowOf(home).getNextStartedActivity());
		// Writing the flag straight into the app's preferences marks the user as signed in, so the
		// loop's first click opens the admin tab instead of the dialog.
		RuntimeEnvironment.getApplication().getSharedPreferences("eadmonPrefs", 0).edit()
				.putBoolean("twitter_authenticated", true).commit();
		// Button i opens state i+1 with the bar in quarter i: admin 1/0, webs 2/1, apps 3/2,
		// social 4/3.
		for (int i = 0; i < 4; i++) {
			click(home, buttons[i]);
			// The state is already set when the click returns, before the content activity is
			// followed.
			assertEquals(i + 1, AppHelper.getActualFragment());
			EAdmonContentActivity c = AppStart.follow(home, EAdmonContentActivity.class);
			assertTrue(c.findViewById(R.id.admButton).isEnabled());
			shows(c, tabs[i], i);
		}
		click(home, R.id.infoButton);
		AppStart.follow(home, EAdmonInfoActivity.class);
		// The popup menu opens as a new window. Counting the window views before the click lets
		// the wait detect the popup and find it at index n.
		ShadowWindowManagerImpl wm = Shadow.extract(home.getWindowManager());
		int n = wm.getViews().size();
		click(home, R.id.settingsButton);
		AppStart.waitFor(() -> wm.getViews().size() > n);
		// The popup's first child holds the item views: login first, then logout.
		ViewGroup menu = (ViewGroup) ((ViewGroup) wm.getViews().get(n)).getChildAt(0);
		MenuItem login = ((MenuView.ItemView) menu.getChildAt(0)).getItemData();
		MenuItem logout = ((MenuView.ItemView) menu.getChildAt(1)).getItemData();
		assertEquals(home.getString(R.string.login), login.getTitle());
		assertFalse(login.isEnabled());
		assertEquals(home.getString(R.string.logout), logout.getTitle());
		assertTrue(logout.isEnabled());
	}

	/** Tabs load after the bar moves; admin disabled signed out; overlay; info; banner. */
	@Test
	public void contentTabsMoveTheBarAndLoadTheirFragments() {
		EAdmonContentActivity c = tap(AppStart.home(), R.id.webButton);
		shows(c, WebsFragment.class, 1);
		// This test never signed in, so the admin button is disabled, unlike in
		// homeSectionsOpenTheirTabs.
		assertFalse(c.findViewById(R.id.admButton).isEnabled());
		click(c, R.id.appButton);
		shows(c, AppsFragment.class, 2);
		click(c, R.id.socialButton);
		shows(c, SocialFragment.class, 3);
		// blockUI shows the loading overlay, and switching tabs must hide it again once the webs
		// fragment is shown.
		c.blockUI();
		AppStart.waitFor(() -> c.getLoadLayout().getVisibility() == View.VISIBLE);
		click(c, R.id.webButton);
		shows(c, WebsFragment.class, 1);
		AppStart.waitFor(() -> c.getLoadLayout().getVisibility() == View.GONE);
		click(c, R.id.infoButton);
		AppStart.follow(c, EAdmonInfoActivity.class);
		click(c, R.id.bannerButton);
		// The banner button finishes the content activity.
		assertTrue(c.isFinishing());
	}

	/** Back from 8 reloads apps, from 5 and 6 pops to the tab, from a tab closes. */
	@Test
	public void backRules() {
		EAdmonContentActivity c = tap(AppStart.home(), R.id.appButton);
		((Spinner) shows(c, AppsFragment.class, 2).getView().findViewById(R.id.spinner)).setSelection(1);
		// Picking spinner entry 1 puts the apps tab in state 8. Back from there shows a new
		// AppsFragment instead of closing.
		state(8);
		c.onBackPressed();
		ListView list = shows(c, AppsFragment.class, 2).getListView();
		AppStart.waitFor(() -> list.getChildCount() > 0);
		// The first app row opens its detail in the same bar quarter, state 5.
		list.getChildAt(0).performClick();
		shows(c, DetailFragment.class, 2);
		state(5);
		c.onBackPressed();
		shows(c, AppsFragment.class, 2);
		click(c, R.id.socialButton);
		shows(c, SocialFragment.class, 3).getView().findViewById(R.id.accessButton).performClick();
		shows(c, CategoryFragment.class, 3);
		state(6);
		c.onBackPressed();
		shows(c, SocialFragment.class, 3);
		// On the social tab itself, state 4, Back finishes the activity.
		state(4);
		c.onBackPressed();
		assertTrue(c.isFinishing());
	}

	/** The catalogue; a link enters 7; back, then the webs tab, return to the catalogue. */
	@Test
	public void websTabShowsTheCatalogue() {
		EAdmonContentActivity c = tap(AppStart.home(), R.id.webButton);
		String link = "http://server.example/webs/sede.html";
		// The loop makes three passes. Pass 0 leaves state 7 with Back and pass 1 with the webs
		// button; pass 2 only checks that the catalogue came back.
		for (int way = 0; way < 3; way++) {
			WebView w = (WebView) shows(c, WebsFragment.class, 1).getView().findViewById(R.id.webview);
			assertEquals(2, AppHelper.getActualFragment());
			assertEquals(WEBS, shadowOf(w).getLastLoadedUrl());
			if (way == 2)
				return;
			// A true result means the client handled the link itself: it loaded the link in the
			// same view and entered state 7.
			assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, link));
			assertEquals(link, shadowOf(w).getLastLoadedUrl());
			assertEquals(7, AppHelper.getActualFragment());
			if (way == 0)
				c.onBackPressed();
			else
				click(c, R.id.webButton);
		}
	}

	/** The info screen shows the page shipped in the assets. */
	@Test
	public void infoScreenShowsTheShippedPage() throws Exception {
		EAdmonMainActivity home = AppStart.home();
		click(home, R.id.infoButton);
		EAdmonInfoActivity info = AppStart.follow(home, EAdmonInfoActivity.class);
		WebView w = (WebView) info.findViewById(R.id.infoWeb);
		assertEquals("file:///android_asset/info.html", shadowOf(w).getLastLoadedUrl());
		// Reads the asset directly to confirm that the shipped page exists and names the app.
		String page = new String(info.getAssets().open("info.html").readAllBytes(), "UTF-8");
		assertTrue(page.contains("eAdmon"));
	}
}
