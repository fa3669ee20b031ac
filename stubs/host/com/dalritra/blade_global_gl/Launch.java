package com.dalritra.blade_global_gl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

/**
 * The start: UE3JavaApp launched in Robolectric, its host here, with the stand-in content server
 * answering where res/values/settings.xml points. This class does the host's part (time passing,
 * the video's end, the GPU's surface callback) and no more; it prints each screen it reaches and
 * stops at the first that waits for a person.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	/** Opens the screen that the parent last started, as the device would. */
	public static ActivityController<? extends Activity> StartNext(Activity parent) throws ClassNotFoundException {
		ShadowActivity.IntentForResult next = shadowOf(parent).peekNextStartedActivityForResult();
		if (next == null) {
			return null;
		}
		Class<? extends Activity> screen = Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(screen, next.intent).setup();
	}

	/** Hands a finished screen's result back to the parent that started it. */
	public static void ReturnResult(Activity parent, Activity screen) {
		Intent request = shadowOf(parent).getNextStartedActivityForResult().intent;
		shadowOf(parent).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The device's part on each screen: time passing, the video's end, the GPU's surface callback. */
	public static void HostPart(Activity screen, final String glExtensions) {
		if (screen instanceof KakaoLogoActivity) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		} else if (screen instanceof MovieActivity) {
			VideoView video = (VideoView) screen.findViewById(R.id.videoview1);
			shadowOf(video).getOnCompletionListener().onCompletion(null);
		} else if (screen instanceof RenderCheck) {
			GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
					(proxy, method, args) -> (int) args[0] == GL10.GL_EXTENSIONS ? glExtensions : "Robolectric");
			new GraphicChooserRenderer((RenderCheck) screen, 1280, 720).onSurfaceCreated(gl, null);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void start() throws Exception {
		ContentServer server = new ContentServer(new File("stubs/content"), 18471);
		try {
			Activity app = Robolectric.buildActivity(UE3JavaApp.class).setup().get();
			ActivityController<? extends Activity> next;
			while ((next = StartNext(app)) != null) {
				Activity screen = next.get();
				System.out.println("Screen: " + screen.getClass().getSimpleName());
				HostPart(screen, "GL_OES_compressed_ETC1_RGB8_texture");
				if (!screen.isFinishing()) {
					System.out.println(screen.getClass().getSimpleName() + " waits for a person.");
					return;
				}
				ReturnResult(app, screen);
			}
			System.out.println("Game screen, step " + UE3JavaApp.m_nActivityStep);
		} finally {
			server.stop();
		}
	}
}
