package com.dalritra.blade_global_gl;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

/**
 * Texture-format probe (step 8). A GLSurfaceView runs GraphicChooserRenderer, whose
 * launchGraphics hands the type code back to UE3JavaApp under "nRendererType" (step 9).
 */
public class RenderCheck extends Activity {

	private GLSurfaceView m_GLView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UE3JavaApp.m_nActivityStep = 8;
		UE3JavaApp.CurrentActivity = this;

		m_GLView = new GLSurfaceView(this);
		m_GLView.setRenderer(new GraphicChooserRenderer(this, 1, 1));
		setContentView(m_GLView);
	}

	@Override
	protected void onPause() {
		super.onPause();
		m_GLView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		m_GLView.onResume();
	}

	/**
	 * Called on the GL thread, possibly more than once; only the first call returns a result.
	 */
	public void launchGraphics(final int nRendererType, String renderer) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing())
					return;
				UE3JavaApp.m_nActivityStep = 9;
				Intent i = new Intent(RenderCheck.this, UE3JavaApp.class);
				i.putExtra("nRendererType", nRendererType);
				setResult(RESULT_OK, i);
				finish();
			}
		});
	}
}
