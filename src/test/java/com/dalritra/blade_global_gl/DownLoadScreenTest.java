/*
 * Each test serves prepared DLC content from a local HTTP server, sets up DownLoadActivity3 with
 * extras pointing at it, and drives its dialogs until the screen finishes. One test checks the
 * finished state: progress display, unpacked files, removed archive, saved versions and step 12.
 * The other walks the Back-to-exit dialog, once declined and once cancelled.
 */
package com.dalritra.blade_global_gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.dorrovex.blade.SBUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/** The DLC download screen with its DLCDownloaderWithoutUDW2, given the extras UE3JavaApp passes. */
@RunWith(RobolectricTestRunner.class)
public class DownLoadScreenTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ContentServer server;
	private ActivityController<DownLoadActivity3> screen;
	private File storage;

	@Before
	public void serve() throws Exception {
		TestHost.UdwContent(tmp.getRoot(), "2002", "0", "3");
		// Port 0 is passed here, and the real port is read back from getPort when building the
		// base URL.
		server = new ContentServer(tmp.getRoot(), 0);
		// Storage is given 100L << 20, that is 104,857,600 bytes.
		storage = TestHost.Storage(100L << 20);
		// A real UE3JavaApp goes into the static so the Back test can check, through isFinishing,
		// that declining to exit leaves it running.
		UE3JavaApp.UE3JavaAppActivity = Robolectric.buildActivity(UE3JavaApp.class).setup().get();
		String base = "http://127.0.0.1:" + server.getPort();
		Intent extras = TestHost.UdwExtras(base, "3");
		screen = Robolectric.buildActivity(DownLoadActivity3.class, extras).setup();
	}

	@After
	public void stop() {
		screen.destroy();
		server.stop();
	}

	@Test
	public void downloadsUnpacksAndSavesThenReturnsStep12() throws Exception {
		DownLoadActivity3 activity = screen.get();
		// Step 10 is already set once setup returns, before any dialog is answered.
		assertEquals(10, UE3JavaApp.m_nActivityStep);
		TextView percent = (TextView) activity.findViewById(R.id.downloadpercent);
		int fullWidth = activity.findViewById(R.id.downloadbar).getLayoutParams().width;

		// Answer returns the shown dialog's message. The first dialog is the Wi-Fi one, and
		// accepting it lets the screen go on until it finishes.
		assertEquals(activity.getString(R.string.wifi_disabled), TestHost.Answer(AlertDialog.BUTTON_POSITIVE));
		TestHost.Await(activity::isFinishing);

		assertEquals("100%", percent.getText().toString());
		// A finished bar is back at the full width read from its layout before the download.
		assertEquals(fullWidth, activity.findViewById(R.id.downloadbar).getLayoutParams().width);
		assertFalse(((TextView) activity.findViewById(R.id.downloadtext)).getText().toString().isEmpty());
		assertTrue(new File(storage, "Blade/DLC/Game/A/a.txt").isFile());
		assertTrue(new File(storage, "Blade/DLC/Game/B/b.txt").isFile());
		// The downloaded archive is gone once its contents are unpacked.
		assertFalse(new File(storage, "Blade/Download/DLC_A.zip").exists());
		SharedPreferences local = activity.getSharedPreferences("SoulBladeLocalData", Context.MODE_PRIVATE);
		// Each archive name maps to the content version 2002 given to UdwContent.
		assertEquals("2002", local.getString("DLC_A.zip", ""));
		assertEquals("2002", local.getString("DLC_B.zip", ""));
		assertTrue(local.getBoolean("download", false));
		assertEquals(2002, SBUtil.ReadFgid(activity));
		assertEquals(12, UE3JavaApp.m_nActivityStep);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void backAsksToExitAndNoGoesOn() throws Exception {
		DownLoadActivity3 activity = screen.get();
		// Waits for the first dialog so that Back comes while it is up.
		TestHost.Await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertEquals(activity.getString(R.string.stop_download), TestHost.Answer(AlertDialog.BUTTON_NEGATIVE));
		// Choosing No on the stop_download dialog keeps the game activity alive.
		assertFalse(UE3JavaApp.UE3JavaAppActivity.isFinishing());

		// asked again and dismissed with Back: the paused download is woken as after NO
		ShadowLog.clear();
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// The expected message keeps its leading space, because this check reads raw messages
		// rather than trimmed ones.
		assertTrue(ShadowLog.getLogsForTag("UE3").stream().anyMatch(log -> log.msg.equals(" bPaused=[true]")));

		assertEquals(activity.getString(R.string.wifi_disabled), TestHost.Answer(AlertDialog.BUTTON_POSITIVE));
		TestHost.Await(activity::isFinishing);
		assertEquals(12, UE3JavaApp.m_nActivityStep);
		assertFalse(UE3JavaApp.UE3JavaAppActivity.isFinishing());
	}
}
