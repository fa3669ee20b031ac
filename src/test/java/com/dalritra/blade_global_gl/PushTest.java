/*
 * Push sends a broadcast in the app's package category and idles the main looper so the manifest's
 * receiver runs. It then takes the service that receiver started and handles that intent in
 * GCMIntentService. Results are read from the SoulBladeLocalData preferences and from
 * Robolectric's shadow notification manager and vibrator.
 */
package com.dalritra.blade_global_gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** A push broadcast goes through the manifest's GCM receiver to GCMIntentService, as on a device. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private void Push(Intent broadcast) {
		app.sendBroadcast(broadcast.addCategory(app.getPackageName()));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		// handleIntent runs the service's intent handling synchronously on the test thread.
		Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
	}

	private String RegistrationId() {
		// Reads the same key GCMRegistered writes, with null as the fallback so an empty id is
		// told apart from a missing one.
		return app.getSharedPreferences("SoulBladeLocalData", Context.MODE_PRIVATE).getString("GCMRegistrationId", null);
	}

	@Test
	public void registrationReachesTheGameAndUnregistrationClearsIt() {
		Push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-42"));
		assertEquals("reg-42", RegistrationId());
		Push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "reg-42"));
		// Unregistration stores an empty id, not null.
		assertEquals("", RegistrationId());
	}

	private List<Notification> Notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void messageShowsOneNotificationAndVibrates() {
		Push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", "Raid opens now").putExtra("fttbar", "Blade"));
		// The title comes from fttbar and the text from alert.
		assertEquals(1, Notifications().size());
		Notification shown = Notifications().get(0);
		assertEquals("Blade", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals("Raid opens now", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
		// FLAG_AUTO_CANCEL makes a tap on the notification dismiss it.
		assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		// The vibrator ran for 1000 ms.
		assertEquals(1000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		// no title: the default one; the same id replaces the earlier notification
		Push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", "Gift arrived"));
		assertEquals(1, Notifications().size());
		assertEquals("블레이드 알림", String.valueOf(Notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE)));
	}

	@Test
	public void otherMessagesPostNothing() {
		GCMIntentService service = Robolectric.buildIntentService(GCMIntentService.class).create().get();
		// onMessage is called directly, bypassing the receiver, with an action other than RECEIVE.
		service.onMessage(app, new Intent("com.google.android.c2dm.intent.OTHER").putExtra("alert", "x"));
		assertEquals(0, Notifications().size());
	}
}
