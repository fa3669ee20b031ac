/*
 * Four separate pieces are checked with no shared fixture: the texture type RenderCheck returns
 * for a GL extension string, which key events on the game's text field hide the keyboard, when a
 * finished UE3JavaAsyncTask runs its callback, and that Logger stays silent once suppressed.
 * Logging flags are restored after each test by reflection.
 */
package com.dalritra.blade_global_gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

/** The texture-format probe, the game's text field, game-thread callbacks and logging. */
@RunWith(RobolectricTestRunner.class)
public class GameGlueTest {

	/**
	 * Launch.HostPart is given the extension string. The probe must then have finished at step 9,
	 * as launchGraphics does, with its type under nRendererType, read here with 0 as the fallback.
	 */
	private static int ProbedType(String extensions) {
		RenderCheck render = Robolectric.buildActivity(RenderCheck.class).setup().get();
		Launch.HostPart(render, extensions);
		assertTrue(render.isFinishing());
		assertEquals(9, UE3JavaApp.m_nActivityStep);
		return shadowOf(render).getResultIntent().getIntExtra("nRendererType", 0);
	}

	@Test
	public void extensionStringGivesTheTextureType() {
		// PVRTC wins over S3TC, and either ATC name also wins over S3TC. S3TC alone gives 4, and
		// ETC1 gives 3.
		assertEquals(1, ProbedType("GL_IMG_texture_compression_pvrtc GL_EXT_texture_compression_s3tc"));
		assertEquals(2, ProbedType("GL_OES_depth24 GL_ATI_texture_compression_atitc GL_EXT_texture_compression_s3tc"));
		assertEquals(2, ProbedType("GL_OES_depth24 GL_AMD_compressed_ATC_texture"));
		assertEquals(4, ProbedType("GL_EXT_texture_compression_s3tc"));
		assertEquals(3, ProbedType("GL_OES_compressed_ETC1_RGB8_texture"));
	}

	@Test
	public void enterKeyDownAndBackKeyUpHideTheKeyboard() {
		UE3JavaApp app = Robolectric.buildActivity(UE3JavaApp.class).setup().get();
		// The EditTextEx is the focused view inside the FrameLayout that UE3JavaApp set as its
		// content.
		EditTextEx edit = (EditTextEx) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0).findFocus();
		ShadowLog.clear();

		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		edit.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Enter on key up and Back on key down are ignored, so no HideKeyBoard line appears.
		assertEquals(0, HideKeyBoardLogs());

		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertTrue(LastLog().endsWith("bFromBack:false"));
		edit.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(LastLog().endsWith("bFromBack:true"));
		assertEquals(2, HideKeyBoardLogs());
	}

	private static long HideKeyBoardLogs() {
		return ShadowLog.getLogsForTag("UE3").stream().filter(l -> l.msg.startsWith("HideKeyBoard")).count();
	}

	private static String LastLog() {
		// Takes the last matching message, and get throws if none was logged.
		return ShadowLog.getLogsForTag("UE3").stream().filter(l -> l.msg.startsWith("HideKeyBoard")).reduce((a, b) -> b).get().msg;
	}

	@Test
	public void finishedTaskRunsItsCallbackOnceAtTheNextTick() {
		AtomicInteger runs = new AtomicInteger();
		UE3JavaAsyncTask task = new UE3JavaAsyncTask();
		task.GameThreadCallback = runs::incrementAndGet;

		UE3JavaAsyncTask.TickAsyncTasks();
		assertEquals(0, runs.get());
		task.FinishedTask();
		// FinishedTask alone does not run the callback; it waits for the next TickAsyncTasks.
		assertEquals(0, runs.get());
		UE3JavaAsyncTask.TickAsyncTasks();
		assertEquals(1, runs.get());
		task.FinishedTask();
		UE3JavaAsyncTask.TickAsyncTasks();
		// A second FinishedTask after the callback ran does not queue it again.
		assertEquals(1, runs.get());
	}

	@Test
	public void suppressedLoggingStaysSilent() throws Exception {
		ShadowLog.clear();
		Logger.LogOut("before");
		Logger.SuppressLogs();
		Logger.LogOut("after");
		Logger.ReportException("after", new Exception("x"));
		assertEquals(1, ShadowLog.getLogsForTag("UE3").size());
		assertEquals("before", ShadowLog.getLogsForTag("UE3").get(0).msg);
	}

	/** SuppressLogs is one-way, and the other tests read the log. */
	@After
	public void allowLogging() throws Exception {
		for (String flag : new String[] { "bAllowLogging", "bAllowExceptionLogging" }) {
			Field field = Logger.class.getDeclaredField(flag);
			// Both fields are static, so setBoolean takes null as the target.
			field.setAccessible(true);
			field.setBoolean(null, true);
		}
	}
}
