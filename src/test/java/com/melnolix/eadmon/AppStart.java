package com.melnolix.eadmon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.melnolix.eadmon.helpers.AppHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.ReplacementServer;

/** Starts the app as the host does, and waits for its threads and tasks. */
public class AppStart {
	/** Launches the splash and builds the home screen from the intent it starts. */
	public static EAdmonMainActivity home() {
		AppHelper.forceRefreshApps = true;
		AppHelper.forceRefreshTimeLineAdmin140 = true;
		AppHelper.appsBackup = new ArrayList<>();
		AppHelper.timeLineBackup = new ArrayList<>();
		AppHelper.linkPressed = false;
		EAdmonSplashScreen splash = Robolectric.buildActivity(EAdmonSplashScreen.class).setup().get();
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		return follow(splash, EAdmonMainActivity.class);
	}

	/** The controller of the activity that follow built last. */
	public static ActivityController<?> last;

	/** Builds and shows the activity that from started last, which must be a cls. */
	public static <T extends Activity> T follow(Activity from, Class<T> cls) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		ActivityController<T> shown = Robolectric.buildActivity(cls, next).setup();
		last = shown;
		return shown.get();
	}

	/** The fragment the content screen shows. */
	public static Fragment shown(EAdmonContentActivity c) {
		return c.getSupportFragmentManager().findFragmentById(R.id.emptyFragment);
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Runs the main looper, in real time, until the condition holds (30 s at most). */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static List<Runnable> held;

	/** The work of AsyncTasks started from now on waits, until waitHolding runs it. */
	public static void hold() {
		held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
	}

	/** Like waitFor, with the held work run on this thread while the condition fails; then nothing more
	 * is held, and the work held when the condition holds is returned, not yet run. */
	public static List<Runnable> waitHolding(BooleanSupplier condition) {
		waitFor(() -> {
			if (condition.getAsBoolean())
				return true;
			while (!held.isEmpty())
				held.remove(0).run();
			return false;
		});
		ShadowPausedAsyncTask.overrideExecutor(null);
		return held;
	}

	/** The replacement server on the proxy port, for the length of each test; stop() takes it down early. */
	public static class Backend extends ExternalResource {
		private ReplacementServer srv;

		@Override
		protected void before() {
			srv = ReplacementServer.start(Integer.getInteger("http.proxyPort"));
		}

		@Override
		protected void after() {
			srv.stop();
		}

		public void stop() {
			srv.stop();
		}
	}
}
