package com.melnolix.eadmon;

import static org.junit.Assert.*;
import static com.melnolix.eadmon.AppStart.shown;
import static com.melnolix.eadmon.AppStart.text;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.*;

import com.melnolix.eadmon.fragments.*;
import com.melnolix.eadmon.helpers.AppHelper;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppsTest {
	@Rule
	public AppStart.Backend srv = new AppStart.Backend();
	EAdmonContentActivity c;

	AppsFragment openApps() {
		EAdmonMainActivity home = AppStart.home();
		AppStart.hold();
		home.findViewById(R.id.appButton).performClick();
		c = AppStart.follow(home, EAdmonContentActivity.class);
		AppStart.waitHolding(() -> shown(c) instanceof AppsFragment).forEach(Runnable::run);
		return (AppsFragment) shown(c);
	}

	/** The icon is placeholder.png from the server (blue), not ic_app_admin. */
	static boolean fetched(View v) {
		Drawable d = ((ImageView) v.findViewById(R.id.icon)).getDrawable();
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getPixel(0, 0) == 0xff1f6fb4;
	}

	/** Visible rows as "name*|" (* when the icon was fetched). */
	static String rows(ListView lv) {
		String s = "";
		for (int i = 0; i < lv.getChildCount(); i++)
			s += text(lv.getChildAt(i), R.id.name) + (fetched(lv.getChildAt(i)) ? "*|" : "|");
		return s;
	}

	static void expectRows(ListView lv, String want) {
		try {
			AppStart.waitFor(() -> want.equals(rows(lv)));
		} catch (AssertionError e) {
		}
		assertEquals(want, rows(lv));
	}

	/** The first rows of all seven apps, as many as the screen shows; the first has no app name. */
	static final String ALL = "*|Cita Médica*|Farmacias de Guardia*|Renta Móvil*|";

	/** Categories in the spinner, all apps (3) with name, text, icon, then the picked category's (8),
	 * filtered from the kept list; back returns to the kept list, and back again closes. */
	@Test
	public void appsTabListsAppsOfPickedCategory() {
		AppsFragment f = openApps();
		Spinner sp = (Spinner) f.getView().findViewById(R.id.spinner);
		ListView lv = f.getListView();
		assertEquals(0, lv.getAdapter().getCount()); // the loaded list waits for the UI thread
		expectRows(lv, ALL);
		assertEquals(7, lv.getAdapter().getCount());
		assertEquals(3, AppHelper.getActualFragment());
		assertEquals(View.GONE, lv.getChildAt(0).findViewById(R.id.name).getVisibility());
		assertEquals("Pide cita con tu médico de cabecera", text(lv.getChildAt(1), R.id.desc));
		String cats = "";
		for (int i = 0; i < sp.getCount(); i++)
			cats += sp.getItemAtPosition(i) + ",";
		assertEquals("Salud,Hacienda,Empleo,Transporte,", cats);
		assertEquals("Salud", text(sp.getSelectedView(), R.id.text1));

		srv.stop();
		sp.setSelection(3);
		expectRows(lv, "Tráfico|");
		assertEquals(View.VISIBLE, lv.getChildAt(0).findViewById(R.id.name).getVisibility());
		assertEquals("Transporte", text(sp.getSelectedView(), R.id.text1));
		assertEquals(8, AppHelper.getActualFragment());

		c.onBackPressed();
		AppStart.waitFor(() -> shown(c) instanceof AppsFragment && shown(c) != f);
		ListView kept = ((AppsFragment) shown(c)).getListView();
		AppStart.waitFor(() -> kept.getChildCount() > 0);
		assertEquals(3, AppHelper.getActualFragment());
		assertEquals(7, kept.getAdapter().getCount());
		assertEquals("Cita Médica", text(kept.getChildAt(1), R.id.name));
		c.onBackPressed();
		assertTrue(c.isFinishing());
	}

	/** Tapping an app shows DetailFragment (5) with the server's detail; market opens its link, and
	 * without a detail opens nothing. */
	@Test
	public void tappingAppShowsDetailAndMarketLink() {
		ListView lv = openApps().getListView();
		expectRows(lv, ALL);
		lv.getChildAt(2).performClick();
		AppStart.waitFor(() -> shown(c) instanceof DetailFragment);
		View v = shown(c).getView();
		assertEquals(5, AppHelper.getActualFragment());
		assertEquals("Farmacias de Guardia|Farmacias abiertas cerca de ti|Consejería de Sanidad|Android|"
				+ "Mapa de farmacias de guardia con horarios y teléfonos.", text(v, R.id.text1) + "|" + text(v, R.id.text2)
				+ "|" + text(v, R.id.text3) + "|" + text(v, R.id.text4) + "|" + text(v, R.id.desc));
		AppStart.waitFor(() -> fetched(v));
		v.findViewById(R.id.marketButton).performClick();
		Intent i = shadowOf(c).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("market://details?id=es.ex.farmacias", i.getDataString());

		c.onBackPressed();
		srv.stop();
		AppStart.waitFor(() -> shown(c) instanceof AppsFragment && ((AppsFragment) shown(c)).getListView().getChildCount() > 2);
		((AppsFragment) shown(c)).getListView().getChildAt(2).performClick();
		AppStart.waitFor(() -> shown(c) instanceof DetailFragment && shown(c).getView() != v);
		shown(c).getView().findViewById(R.id.marketButton).performClick();
		assertNull(shadowOf(c).getNextStartedActivity());
	}

	/** Server down: the apps tab stays up, with no categories and no apps. */
	@Test
	public void serverDownLeavesAppsTabUpAndEmpty() {
		srv.stop();
		AppsFragment f = openApps();
		long end = System.currentTimeMillis() + 1500;
		AppStart.waitFor(() -> System.currentTimeMillis() > end);
		assertSame(f, shown(c));
		assertFalse(c.isFinishing());
		assertEquals(3, AppHelper.getActualFragment());
		assertEquals(0, f.getListView().getAdapter().getCount());
		assertEquals(0, ((Spinner) f.getView().findViewById(R.id.spinner)).getCount());
		assertEquals(View.GONE, c.getLoadLayout().getVisibility());
	}
}
