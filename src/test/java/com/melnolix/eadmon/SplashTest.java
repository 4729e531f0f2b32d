/*
 * Starts the splash activity and polls for the activity it starts next. Every 50 ms it sleeps and
 * idles the main looper, for up to 30 seconds, so wall-clock time passes between checks. The gap
 * of about one second is checked with a 900 ms lower bound, measured from before setup. Home is
 * then built from the very intent the splash sent, showing that this intent is enough to lay out
 * the home screen.
 */
package com.melnolix.eadmon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
	/** The splash shows its layout, and about a second later opens the home screen. */
	@Test
	public void splashOpensHomeAfterASecond() throws Exception {
		long start = System.currentTimeMillis();
		ActivityController<EAdmonSplashScreen> c = Robolectric.buildActivity(EAdmonSplashScreen.class).setup();
		EAdmonSplashScreen splash = c.get();
		assertNotNull(splash.findViewById(android.R.id.content));
		assertTrue(((android.view.ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0)
				instanceof android.widget.LinearLayout);
		Intent next = null;
		long deadline = System.currentTimeMillis() + 30000;
		while (next == null && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
			shadowOf(android.os.Looper.getMainLooper()).idle();
			next = shadowOf(splash).getNextStartedActivity();
		}
		assertNotNull(next);
		assertTrue(System.currentTimeMillis() - start >= 900);
		assertEquals(EAdmonMainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		EAdmonMainActivity home = Robolectric.buildActivity(EAdmonMainActivity.class, next).setup().get();
		assertNotNull(home.findViewById(R.id.admButton));
		assertNotNull(home.findViewById(R.id.socialButton));
	}
}
