/*
 * Checks the social tab's two wheels, provider and category, and the list of profiles they open.
 * social reaches the tab from home, while rows, touch and dragToNext read and drive a WheelView
 * through touch events. list waits for the CategoryFragment's rows and their icons and then
 * returns the header. Each visit from the tab starts from the wheels' initial choice, Twitter with
 * Sanidad, which the second test checks on every visit.
 */
package com.melnolix.eadmon;

import static org.junit.Assert.*;
import static com.melnolix.eadmon.AppStart.shown;
import static com.melnolix.eadmon.AppStart.text;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnolix.eadmon.fragments.CategoryFragment;
import com.melnolix.eadmon.fragments.SocialFragment;
import com.melnolix.eadmon.helpers.AppHelper;

import kankan.wheel.widget.WheelView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {
	@Rule
	public AppStart.Backend srv = new AppStart.Backend();

	static EAdmonContentActivity social() {
		EAdmonMainActivity home = AppStart.home();
		home.findViewById(R.id.socialButton).performClick();
		EAdmonContentActivity c = AppStart.follow(home, EAdmonContentActivity.class);
		// Waits until the social fragment is the one shown.
		AppStart.waitFor(() -> shown(c) instanceof SocialFragment);
		return c;
	}

	/** The texts of the wheel's visible rows, or the picker image of each provider row. */
	static String rows(WheelView w) {
		String s = "";
		for (int i = 0; i < w.getChildCount(); i++) {
			// Provider rows carry a flag view and are recorded by their background resource id;
			// other rows are text. Each entry ends with a bar, so three provider rows give
			// id|id|id|.
			View r = w.getChildAt(i), f = r.findViewById(R.id.flag);
			s += (f == null ? ((TextView) r).getText() : "" + shadowOf(f.getBackground()).getCreatedFromResId()) + "|";
		}
		return s;
	}

	static void touch(View v, int action, int y) {
		// Down time, event time and meta state are all 0, and x stays at 10; only y varies.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
	}

	/** Presses the wheel and drags it up until it turns to the next item. */
	static void dragToNext(WheelView p) {
		int from = p.getCurrentItem();
		touch(p, MotionEvent.ACTION_DOWN, 500);
		// Moves up one pixel per event from y 500 until the current item changes or y reaches 1,
		// so at most 499 moves are sent. The finger stays down for the caller to release.
		for (int y = 499; p.getCurrentItem() == from && y > 0; y--)
			touch(p, MotionEvent.ACTION_MOVE, y);
	}

	/** Waits for the list's rows, each with its fetched icon, and gives the header. */
	static String list(CategoryFragment f, int n) {
		ListView l = f.getView().findViewById(android.R.id.list);
		AppStart.waitFor(() -> {
			if (l.getChildCount() != n)
				return false;
			// A row that still shows ic_app_admin has not received its fetched icon, so the wait
			// goes on.
			for (int i = 0; i < n; i++)
				if (shadowOf(((ImageView) l.getChildAt(i).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId() == R.drawable.ic_app_admin)
					return false;
			return true;
		});
		// The two header texts are joined with no separator; the tests expect results such as
		// Facebook, Todas las categorías.
		return text(f.getView(), R.id.providerText) + text(f.getView(), R.id.categoryText);
	}

	/** Provider wheel with images on the 2nd provider, its categories after "all", dragged and set, access. */
	@Test
	public void socialTabWheelsOpenTheChosenList() {
		EAdmonContentActivity c = social();
		// State 4 is the social tab.
		assertEquals(4, AppHelper.getActualFragment());
		View v = shown(c).getView();
		WheelView p = v.findViewById(R.id.provider), k = v.findViewById(R.id.category);
		// The provider wheel shows three image rows. The category wheel shows five text rows, with
		// the first and last both reading Todas las categorías.
		assertEquals(R.drawable.picker_facebook + "|" + R.drawable.picker_twitter + "|" + R.drawable.picker_youtube + "|", rows(p));
		assertEquals("Todas las categorías|Empleo|Sanidad|Seguridad|Todas las categorías|", rows(k));

		// Drags the provider from item 1 to item 2. While the finger is still down, the category
		// wheel keeps Sanidad; only the release reloads it with the new provider's categories.
		dragToNext(p);
		assertEquals(2, p.getCurrentItem());
		assertEquals("Sanidad", ((TextView) k.getChildAt(2)).getText());
		touch(p, MotionEvent.ACTION_UP, 0);
		assertEquals("Educación|Todas las categorías|Turismo|Educación|Todas las categorías|", rows(k));

		// setCurrentItem reloads the category wheel at once, without any touch.
		p.setCurrentItem(0);
		assertEquals("Cultura|Todas las categorías|Turismo|Cultura|Todas las categorías|", rows(k));
		k.setCurrentItem(0);
		v.findViewById(R.id.accessButton).performClick();
		AppStart.waitFor(() -> shown(c) instanceof CategoryFragment);
		// The first provider with all categories gives three profile rows.
		assertEquals("Facebook, Todas las categorías", list((CategoryFragment) shown(c), 3));
	}

	/** Profiles of the choice, the header's wheel panel (access, empty choice, cancel), profile tap, back; the panel on later
	 * visits; no list when the server is down. */
	@Test
	public void socialListReloadsFromPanelAndOpensProfiles() {
		EAdmonContentActivity c = social();
		shown(c).getView().findViewById(R.id.accessButton).performClick();
		AppStart.waitFor(() -> shown(c) instanceof CategoryFragment);
		CategoryFragment f = (CategoryFragment) shown(c);
		// State 6 is the category list.
		assertEquals(6, AppHelper.getActualFragment());
		assertEquals("Twitter, Sanidad", list(f, 2));
		ListView l = f.getView().findViewById(android.R.id.list);
		assertEquals("@SanidadGob", text(l.getChildAt(0), R.id.name));
		assertEquals("Ministerio de Sanidad", text(l.getChildAt(0), R.id.desc));

		View header = f.getView().findViewById(R.id.admRed);
		// Tapping the header opens the activity's wheel panel, preset to the current choice with
		// Sanidad in the centre row.
		header.performClick();
		assertEquals(View.VISIBLE, c.getWheelLayout().getVisibility());
		assertEquals("Sanidad", ((TextView) c.getCategory().getChildAt(2)).getText());
		// Category item 3 has no profiles, so the list empties and the header starts with No hay
		// datos.
		c.getCategory().setCurrentItem(3);
		c.getAccessButton().performClick();
		assertEquals(View.GONE, c.getWheelLayout().getVisibility());
		assertTrue(list(f, 0).startsWith("No hay datos"));

		header.performClick();
		c.getProvider().setCurrentItem(2);
		c.getCategory().setCurrentItem(2);
		c.getAccessButton().performClick();
		// Item 2 on both wheels gives YouTube, Educación, with one profile.
		assertEquals("YouTube, Educación", list(f, 1));
		header.performClick();
		// Cancel hides the panel and leaves the list as it was.
		c.getCancelButton().performClick();
		assertEquals(View.GONE, c.getWheelLayout().getVisibility());

		// A profile row opens its url in the app's browser activity.
		l.getChildAt(0).performClick();
		Intent web = shadowOf(c).getNextStartedActivity();
		assertEquals(EAdmonWebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://www.youtube.com/user/educaciongob", web.getDataString());

		// On visits 2 and 3, Back returns to the tab in state 4, and accessing again reopens the
		// list with the initial choice. The panel's provider wheel then answers a drag as the
		// tab's wheel did.
		for (int visit = 2; visit <= 3; visit++) {
			c.onBackPressed();
			AppStart.waitFor(() -> shown(c) instanceof SocialFragment && shown(c).getView() != null);
			assertEquals(4, AppHelper.getActualFragment());
			shown(c).getView().findViewById(R.id.accessButton).performClick();
			AppStart.waitFor(() -> shown(c) instanceof CategoryFragment);
			CategoryFragment g = (CategoryFragment) shown(c);
			assertEquals("Twitter, Sanidad", list(g, 2));
			g.getView().findViewById(R.id.admRed).performClick();
			WheelView p = c.getProvider();
			dragToNext(p);
			touch(p, MotionEvent.ACTION_UP, 0);
			assertEquals("Educación|Todas las categorías|Turismo|Educación|Todas las categorías|", rows(c.getCategory()));
			c.getCategory().setCurrentItem(2);
			c.getAccessButton().performClick();
			assertEquals("YouTube, Educación", list(g, 1));
		}

		srv.stop(); // a reload from the panel with the server down: no list, and the header says so
		CategoryFragment g = (CategoryFragment) shown(c);
		g.getView().findViewById(R.id.admRed).performClick();
		c.getAccessButton().performClick();
		assertTrue(list(g, 0).startsWith("No hay datos"));
	}
}
