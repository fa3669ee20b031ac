/*
 * UE3JavaApp's chain is driven screen by screen. Launch.StartNext takes the activity the app last
 * started, the test lets that screen act, and Launch.ReturnResult hands its result back to
 * onActivityResult, which picks the next screen from m_nActivityStep. The second test shows that a
 * cancelled result ends the app.
 */
package com.dalritra.blade_global_gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.dorrovex.blade.SBUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** UE3JavaApp's whole launch: every screen in turn, then the download, then the game screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchFlowTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void launchRunsEveryScreenThroughTheDownloadToTheGame() throws Exception {
		TestHost.UdwContent(tmp.getRoot(), "2002", "4", "0");
		File storage = TestHost.Storage(100L << 20);
		// The download screen here gets its URLs from DownLoadIntent's resource strings, not from
		// test extras, and the server listens on a fixed port.
		ContentServer server = new ContentServer(tmp.getRoot(), 18471);
		try {
			UE3JavaApp app = Robolectric.buildActivity(UE3JavaApp.class).setup().get();

			Activity logo = Launch.StartNext(app).get();
			Launch.HostPart(logo, "");
			Launch.ReturnResult(app, logo);

			Activity movie = Launch.StartNext(app).get();
			Launch.HostPart(movie, "");
			Launch.ReturnResult(app, movie);

			Activity conform = Launch.StartNext(app).get();
			// Both checkboxes are ticked before OK is pressed.
			conform.findViewById(R.id.conform_check_left).performClick();
			conform.findViewById(R.id.conform_check_right).performClick();
			conform.findViewById(R.id.conform_btn_ok).performClick();
			Launch.ReturnResult(app, conform);

			Activity login = Launch.StartNext(app).get();
			// The Facebook login returns flatform 2, which step 7 stores and DownLoadIntent later
			// passes as szPlatform.
			login.findViewById(R.id.login_activity_btn_login_facebook).performClick();
			Launch.ReturnResult(app, login);

			Activity render = Launch.StartNext(app).get();
			assertTrue(render instanceof RenderCheck);
			// S3TC is the only compression extension listed, so the probe returns 4, which is
			// passed on as szType.
			Launch.HostPart(render, "GL_OES_rgb8_rgba8 GL_EXT_texture_compression_s3tc");
			Launch.ReturnResult(app, render);

			ActivityController<? extends Activity> download = Launch.StartNext(app);
			Intent extras = download.get().getIntent();
			assertEquals("4", extras.getStringExtra("szType"));
			assertEquals("2", extras.getStringExtra("szPlatform"));
			// The app's id and the library's id for wifi_disabled must match, compared as their
			// decimal text.
			assertEquals(String.valueOf(R.string.wifi_disabled), String.valueOf(com.dorrovex.blade.R.string.wifi_disabled));
			TestHost.Answer(AlertDialog.BUTTON_POSITIVE);
			TestHost.Await(() -> download.get().isFinishing());

			assertTrue(new File(storage, "Blade/DLC/Game/A/a.txt").isFile());
			assertTrue(new File(storage, "Blade/DLC/Game/B/b.txt").isFile());
			assertEquals(2002, SBUtil.ReadFgid(app));
			assertTrue(app.getSharedPreferences("SoulBladeLocalData", Context.MODE_PRIVATE).getBoolean("download", false));
			// Returning the download's result at step 12 makes onActivityResult log the game start
			// and start no further screen.
			Launch.ReturnResult(app, download.get());
			download.destroy();

			assertEquals(12, UE3JavaApp.m_nActivityStep);
			// AUTH_SERVER and SERVICE_STATE hold what the download stored in them.
			assertEquals("game.test/auth", UE3JavaApp.AUTH_SERVER);
			assertEquals("0", UE3JavaApp.SERVICE_STATE);
			assertFalse(app.isFinishing());
			// Null means no screen was started after step 12.
			assertNull(Launch.StartNext(app));
		} finally {
			server.stop();
		}
	}

	@Test
	public void aScreenBackedOutOfEndsTheApp() throws Exception {
		UE3JavaApp app = Robolectric.buildActivity(UE3JavaApp.class).setup().get();
		Activity logo = Launch.StartNext(app).get();
		assertNotNull(logo);
		logo.finish(); // Back before the logo's second is up: RESULT_CANCELED
		// onActivityResult finishes the app on any result other than RESULT_OK, before it looks at
		// the step.
		Launch.ReturnResult(app, logo);
		assertTrue(app.isFinishing());
	}
}
