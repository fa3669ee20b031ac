/*
 * Robolectric tests that build each screen shown before the download, then move the main looper
 * clock or click views, and check two things: the step the screen writes into
 * UE3JavaApp.m_nActivityStep and the result it finishes with. The logo screen is timed by the
 * looper clock. The movie screen ends either through Launch.HostPart or through a touch. The
 * consent screen finishes only once both of its flags are set. The login screen returns a numbered
 * extra for each button. m_nActivityStep is a static shared by every screen, so each assertion
 * reads it right after the setup or click that is expected to set it.
 */
package com.dalritra.blade_global_gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The screens UE3JavaApp starts before the download, each as a person and the device use it. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void logoReturnsOkAfterOneSecond() {
		KakaoLogoActivity logo = Robolectric.buildActivity(KakaoLogoActivity.class).setup().get();
		// Setup runs onCreate, which must already have set the shared step to 1 before any looper
		// time has passed.
		assertEquals(1, UE3JavaApp.m_nActivityStep);

		// idleFor moves the main looper clock ahead by exactly 900 ms and runs what falls due; the
		// screen must still be open, and the next 100 ms brings the total to 1000 ms, by which the
		// delayed finish has to have run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertFalse(logo.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(logo.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(logo).getResultCode());
	}

	@Test
	public void movieEndsOnceByItsEndOrTheFirstTouch() {
		MovieActivity movie = Robolectric.buildActivity(MovieActivity.class).setup().get();
		assertEquals(3, UE3JavaApp.m_nActivityStep);
		// The VideoView must point at the raw resource video1; checking only the URI's ending
		// keeps the package part of the URI out of the test.
		assertTrue(shadowOf((android.widget.VideoView) movie.findViewById(R.id.videoview1)).getVideoURIString().endsWith("/raw/video1"));
		assertTrue(movie.getResources().openRawResource(R.raw.video1) != null);

		// Calling Launch.HostPart with this activity and an empty string must finish it with
		// RESULT_OK at once, with no looper step in between.
		Launch.HostPart(movie, "");
		assertTrue(movie.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(movie).getResultCode());

		// A fresh instance tests the touch path on its own, since the first one is already
		// finishing.
		MovieActivity touched = Robolectric.buildActivity(MovieActivity.class).setup().get();
		// The arguments are downTime 0, eventTime 0, ACTION_DOWN, x 1, y 1 and metaState 0, a
		// single press; idle() then runs whatever the touch queued before the finish is checked.
		touched.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(touched.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(touched).getResultCode());
		// the video's end after the touch posts nothing more
		shadowOf((android.widget.VideoView) touched.findViewById(R.id.videoview1)).getOnCompletionListener().onCompletion(null);
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
	}

	@Test
	public void consentFinishesOnlyWithBothSidesChecked() {
		ConformActivity conform = Robolectric.buildActivity(ConformActivity.class).setup().get();
		// Both side labels are checked by their first word only, so the rest of their text can
		// change freely.
		assertTrue(((TextView) conform.findViewById(R.id.sc_text_left)).getText().toString().startsWith("Terms"));
		assertTrue(((TextView) conform.findViewById(R.id.sc_text_right)).getText().toString().startsWith("Personal"));

		conform.findViewById(R.id.conform_check_left).performClick();
		// With only the left flag set, OK must neither finish the screen nor change its background
		// away from ok_inactive.
		conform.findViewById(R.id.conform_btn_ok).performClick();
		assertFalse(conform.isFinishing());
		assertEquals(R.drawable.ok_inactive, shadowOf(conform.findViewById(R.id.conform_btn_ok).getBackground()).getCreatedFromResId());

		// the side button toggles the same flag as the check: off, then on again
		conform.findViewById(R.id.conform_btn_left).performClick();
		// The first click on the left side button clears the flag the check click had set, so the
		// check shows no_check again.
		assertEquals(R.drawable.no_check, shadowOf(conform.findViewById(R.id.conform_check_left).getBackground()).getCreatedFromResId());
		conform.findViewById(R.id.conform_btn_left).performClick();
		conform.findViewById(R.id.conform_btn_right).performClick();
		// After the left flag is set again and the right button sets the right flag, OK shows the
		// ok drawable, the visible sign that both flags are now set.
		assertEquals(R.drawable.ok, shadowOf(conform.findViewById(R.id.conform_btn_ok).getBackground()).getCreatedFromResId());

		conform.findViewById(R.id.conform_btn_ok).performClick();
		assertTrue(conform.isFinishing());
		// Only the finishing OK click moves the shared step to 5.
		assertEquals(5, UE3JavaApp.m_nActivityStep);
		assertEquals(Activity.RESULT_OK, shadowOf(conform).getResultCode());
	}

	@Test
	public void eachLoginButtonReturnsItsPlatform() {
		// The button order matches the expected extra: index 0 must return 1 and index 1 must
		// return 2 under "flatform"; 0 is the default, so an absent extra fails the check.
		int[] buttons = { R.id.login_activity_btn_login, R.id.login_activity_btn_login_facebook };
		for (int n = 0; n < buttons.length; n++) {
			// Each pass needs a new activity because the click finishes the previous one; setup
			// puts the step at 6 and the click moves it to 7.
			LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
			assertEquals(6, UE3JavaApp.m_nActivityStep);
			login.findViewById(buttons[n]).performClick();
			assertEquals(7, UE3JavaApp.m_nActivityStep);
			assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
			assertEquals(n + 1, shadowOf(login).getResultIntent().getIntExtra("flatform", 0));
		}
	}
}
