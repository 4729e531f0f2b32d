/*
 * Covers the push path: the start-up checks on the home screen, registration answers and incoming
 * messages. Broadcasts built from the C2DM action prefix are sent to the application and the main
 * looper is idled so receivers run. The service they start is recorded by the shadow, then built
 * and started by hand with Robolectric. The eadmonPrefs preferences carry state between steps:
 * tests clear or set keys and then poll until the handling writes them.
 */
package com.melnolix.eadmon;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * Action prefix shared by the register request and by the registration and receive broadcasts.
	 */
	static final String C2DM = "com.google.android.c2dm.intent.";
	@Rule
	public AppStart.Backend srv = new AppStart.Backend();
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = app.getSharedPreferences("eadmonPrefs", 0);

	@Before
	public void start() {
		// Fixes the device id, so the registration test can expect dev42 to be stored as uuid.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev42");
	}

	AlertDialog homeDialog(boolean net, boolean notif) {
		// Resetting the shadow first makes getLatestAlertDialog return null when this start shows
		// no dialog.
		ShadowAlertDialog.reset();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(net ? ShadowNetworkInfo.newInstance(null, 1, 0, true, true) : null);
		prefs.edit().putBoolean("notifications_on", notif).commit();
		AppStart.home();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A returned dialog must already be showing.
		assertTrue(d == null || d.isShowing());
		return d;
	}

	/** No network -> dialog, enable opens the wireless settings; notifications unset -> dialog,
	 * accept sends REGISTER, cancel dismisses; both set -> no dialog. Exit (System.exit) is not run. */
	@Test
	public void homeChecks() {
		AlertDialog d = homeDialog(false, true);
		assertEquals(app.getString(R.string.network_disable), shadowOf(d).getMessage().toString());
		// Enable opens the wireless settings screen as the next activity started on the
		// application.
		d.getButton(BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		assertFalse(d.isShowing());

		d = homeDialog(true, false);
		assertEquals(app.getString(R.string.notif_msg), shadowOf(d).getMessage().toString());
		// Accepting notifications sends a REGISTER service request to the push host package, with
		// the app's sender string as an extra.
		d.getButton(BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent reg = shadowOf(app).getNextStartedService();
		assertEquals(C2DM + "REGISTER", reg.getAction());
		assertEquals("com.google.android.gsf", reg.getPackage());
		assertEquals(app.getString(R.string.c2dm_reg_email), reg.getStringExtra("sender"));
		assertFalse(d.isShowing());

		d = homeDialog(true, false);
		// Cancel dismisses the dialog and starts no service.
		d.getButton(BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());
		assertNull(shadowOf(app).getNextStartedService());

		// With network and notifications both on, home shows no dialog.
		assertNull(homeDialog(true, true));
	}

	/** Sends the push service's broadcast as the host would and runs the service it starts. */
	void push(Intent i) {
		// The category is set to the package name so the broadcast is addressed to this app.
		app.sendBroadcast(i.addCategory(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		// The shadow records the service start without running it, so the service is built and
		// started here to run the handling.
		Intent s = shadowOf(app).getNextStartedService();
		assertEquals(C2DMReceiver.class.getName(), s.getComponent().getClassName());
		Robolectric.buildService(C2DMReceiver.class, s).create().startCommand(0, 1);
	}

	/** Registration id stored, device registered, user id stored; backend down; error answer. */
	@Test
	public void registration() {
		push(new Intent(C2DM + "REGISTRATION").putExtra("registration_id", "tok1"));
		// Polls because the values appear only after push returns.
		AppStart.waitFor(() -> prefs.contains("token_notif"));
		assertEquals("tok1", prefs.getString("token_notif", null));
		assertEquals("dev42", prefs.getString("uuid", null));
		// userid and notifications_on are set only when the backend is up; the next block shows
		// they stay absent without it.
		assertEquals("1", prefs.getString("userid", null));
		assertTrue(prefs.getBoolean("notifications_on", false));

		prefs.edit().clear().commit();
		// With the backend stopped, the token and uuid are still stored.
		srv.stop();
		push(new Intent(C2DM + "REGISTRATION").putExtra("registration_id", "tok2"));
		AppStart.waitFor(() -> prefs.contains("token_notif"));
		assertEquals("tok2", prefs.getString("token_notif", null));
		assertEquals("dev42", prefs.getString("uuid", null));
		assertFalse(prefs.contains("notifications_on") || prefs.contains("userid"));

		// An error answer logs an error under tag C2DM and leaves tok2 stored.
		push(new Intent(C2DM + "REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		AppStart.waitFor(() -> ShadowLog.getLogsForTag("C2DM").stream().anyMatch(l -> l.type == Log.ERROR));
		assertEquals("tok2", prefs.getString("token_notif", null));
	}

	/** A message posts notification 1; tap opens the url, else home; a second message replaces the first. */
	@Test
	public void message() throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		push(new Intent(C2DM + "RECEIVE").putExtra("payload", "Nueva sede").putExtra("url", "http://server.example/sede"));
		// The message is posted under notification id 1.
		AppStart.waitFor(() -> shadowOf(nm).getNotification(1) != null);
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals("eAdmon", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Nueva sede", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Sending the content intent starts a VIEW activity on the message's url.
		n.contentIntent.send();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tap.getAction());
		assertEquals("http://server.example/sede", tap.getDataString());

		// A message with no url opens the home activity when tapped. It reuses id 1, so only one
		// notification remains.
		push(new Intent(C2DM + "RECEIVE").putExtra("payload", "Hola"));
		AppStart.waitFor(() -> shadowOf(nm).getNotification(1) != n);
		assertEquals(1, shadowOf(nm).size());
		Notification m = shadowOf(nm).getNotification(1);
		assertEquals("Hola", m.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		m.contentIntent.send();
		assertEquals(EAdmonMainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
