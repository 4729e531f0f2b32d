/*
 * Exercises the admin tab's timeline against the backend: sign-in, first load, links, paging at
 * the end of the list, the kept list and pull-to-refresh. AppStart.hold and waitHolding collect
 * pending work as runnables that the test runs itself, so it can inspect the screen before a
 * loaded list is applied. The field c holds the content activity that pull, list and opened use,
 * so it must be set before any of them runs.
 */
package com.melnolix.eadmon;

import static org.junit.Assert.*;
import static com.melnolix.eadmon.AppStart.text;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melnolix.eadmon.helpers.AppHelper;
import com.melnolix.eadmon.helpers.TwitterProvider;

import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimelineTest {
	@Rule
	public AppStart.Backend srv = new AppStart.Backend();
	EAdmonContentActivity c;

	/** Signed in, the admin tab lists the statuses; links, rows and names open in the browser; the end
	 * of the list loads the next batch until there is none; the kept list comes back; a pull reloads, also
	 * when the screen closes before the list comes. */
	@Test
	public void timelineListsOpensPagesKeepsAndRefreshes() throws Exception {
		EAdmonMainActivity home = AppStart.home();
		// Signing in first lets the admin button open the timeline instead of the dialog.
		signIn(home);
		AppStart.hold();
		home.findViewById(R.id.admButton).performClick();
		c = AppStart.follow(home, EAdmonContentActivity.class);
		// Once the list view exists, the held work is run so the loaded list can arrive.
		AppStart.waitHolding(() -> c.findViewById(R.id.list) != null).forEach(Runnable::run);
		ListView first = ((PullToRefreshListView) c.findViewById(R.id.list)).getRefreshableView();
		assertEquals(2, first.getAdapter().getCount()); // the loaded list waits for the UI thread
		// Passing null accepts any list that is shown with rows laid out.
		ListView lv = list(null);
		assertEquals(52, lv.getCount()); // 50 statuses, the pull header and footer
		// Child 0 is the pull header, so statuses start at child 1.
		View r = lv.getChildAt(1);
		assertEquals("@AdmonDigital", text(r, R.id.name));
		assertEquals("Nueva versión de la app Cita Médica disponible #salud", text(r, R.id.content));
		ImageView avatar = r.findViewById(R.id.image);
		// The avatar is compared pixel by pixel with the placeholder image file in the test data
		// folder.
		AppStart.waitFor(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap()
				.sameAs(BitmapFactory.decodeFile("stubs/server/data/placeholder.png")));
		// The hashtag link opens a search page, and the text's own click that follows must not
		// open a second page.
		tapLink(r.findViewById(R.id.content));
		assertEquals("https://twitter.com/search?q=%23salud", opened());
		assertNull(shadowOf(c).getNextStartedActivity());
		// A plain click on the text opens the status page, while the name and the avatar open the
		// profile.
		r.findViewById(R.id.content).performClick();
		assertEquals("https://twitter.com/AdmonDigital/status/3055", opened());
		r.findViewById(R.id.name).performClick();
		assertEquals("https://twitter.com/AdmonDigital", opened());
		avatar.performClick();
		assertEquals("https://twitter.com/AdmonDigital", opened());
		r = lv.getChildAt(2);
		// Relative dates change wording by unit: singular una hora and un día, plural minutos and
		// horas.
		assertEquals("Hace 36 minutos", text(r, R.id.date));
		tapLink(r.findViewById(R.id.content));
		assertEquals("http://server.example/webs/tramites.html", opened());
		assertEquals("Hace una hora", text(lv.getChildAt(3), R.id.date));
		// Rows far down may be off screen, so their views are built directly from the adapter.
		r = lv.getAdapter().getView(4, null, lv);
		assertEquals("Hace 2 horas", text(r, R.id.date));
		tapLink(r.findViewById(R.id.content));
		assertEquals("https://twitter.com/SedeElectronica", opened());
		assertEquals("Hace 23 horas", text(lv.getAdapter().getView(42, null, lv), R.id.date));
		assertEquals("Hace un día", text(lv.getAdapter().getView(43, null, lv), R.id.date));

		// Switching to webs removes the list. Coming back, list(lv) demands a different view, and
		// the unchanged count of 52 shows the statuses were kept.
		c.findViewById(R.id.webButton).performClick();
		AppStart.waitFor(() -> c.findViewById(R.id.list) == null);
		c.findViewById(R.id.admButton).performClick();
		ListView kept = list(lv);
		assertEquals(52, kept.getCount());

		View load = c.getLoadLayout();
		// Reaching the end loads five more entries, 57 in all, and the overlay hides afterwards.
		toEnd(kept);
		AppStart.waitFor(() -> kept.getCount() == 57 && load.getVisibility() == View.GONE);
		assertEquals("Primer tuit de la cuenta de la Sede", text(kept.getAdapter().getView(55, null, kept), R.id.content));
		// Scrolling back before each toEnd makes the end be reached anew.
		kept.scrollListBy(-300);
		toEnd(kept);
		// After the second load getTwitterResponse is false, and a third reach of the end shows no
		// overlay and adds nothing.
		AppStart.waitFor(() -> load.getVisibility() == View.GONE && !AppHelper.getTwitterResponse());
		kept.scrollListBy(-300);
		toEnd(kept);
		assertEquals(View.GONE, load.getVisibility());
		assertEquals(57, kept.getCount());

		// A pull resets the list to the first 52 entries.
		pull(kept);
		AppStart.waitFor(() -> kept.getCount() == 52 && load.getVisibility() == View.GONE);

		AppStart.hold();
		pull(kept);
		// Exactly one task is held for the refresh. It runs as the activity is backed out and
		// destroyed, and destruction must still complete.
		List<Runnable> held = AppStart.waitHolding(() -> load.getVisibility() == View.VISIBLE);
		assertEquals(1, held.size());
		held.get(0).run(); // the list comes as the screen closes
		c.onBackPressed();
		AppStart.last.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(c.isDestroyed());
	}

	/** Pulls the list down from the top and lets go. */
	private void pull(ListView lv) {
		View ptr = c.findViewById(R.id.list);
		AppStart.waitFor(() -> {
			// Scrolls up 3000 pixels per poll until the first row's top and the pull view's scroll
			// are both at 0.
			lv.scrollListBy(-3000);
			return lv.getChildAt(0).getTop() >= 0 && lv.getFirstVisiblePosition() == 0 && ptr.getScrollY() == 0;
		});
		// Down at y 0, then moves to 40, 100 and 800 before the release drag the header open.
		ptr.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 0, 0));
		for (float y : new float[] { 40, 100, 800 })
			ptr.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, y, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 800, 0));
	}

	private void signIn(EAdmonMainActivity home) throws Exception {
		// Runs the sign-in without UI: it reads the authorize page that launchAuth opened, takes
		// oauth_verifier from its body and passes it to verifyLogin.
		TwitterProvider tp = new TwitterProvider(home);
		tp.launchAuth(home);
		URL authorize = new URL(shadowOf(home).getNextStartedActivity().getDataString());
		Matcher m = Pattern.compile("oauth_verifier=(\\w+)").matcher(new String(authorize.openStream().readAllBytes()));
		assertTrue(m.find());
		tp.verifyLogin(m.group(1), home);
	}

	/** Waits for the tab's list (another than old) to be shown with rows laid out. */
	private ListView list(ListView old) {
		AppStart.waitFor(() -> {
			View v = c.findViewById(R.id.list);
			return v != null && v.getVisibility() == View.VISIBLE
					&& ((PullToRefreshListView) v).getRefreshableView() != old
					&& ((PullToRefreshListView) v).getRefreshableView().getChildCount() > 2;
		});
		return ((PullToRefreshListView) c.findViewById(R.id.list)).getRefreshableView();
	}

	private void toEnd(ListView lv) {
		AppStart.waitFor(() -> {
			// Scrolls 300 pixels per poll until the last adapter position is visible.
			lv.scrollListBy(300);
			return lv.getLastVisiblePosition() == lv.getCount() - 1;
		});
	}

	/** Taps the text's only link: its span, then the text's own click, as one tap does. */
	private static void tapLink(TextView t) {
		ClickableSpan[] s = ((Spanned) t.getText()).getSpans(0, t.length(), ClickableSpan.class);
		assertEquals(1, s.length);
		s[0].onClick(t);
		t.performClick();
	}

	private String opened() {
		Intent i = shadowOf(c).getNextStartedActivity();
		// Every link must open in the app's browser activity.
		assertEquals(EAdmonWebActivity.class.getName(), i.getComponent().getClassName());
		return i.getDataString();
	}
}
