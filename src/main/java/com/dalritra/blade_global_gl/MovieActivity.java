/*
 * Plays a bundled intro video full screen and finishes with RESULT_OK when the video ends or on
 * the first touch. Either path sends message 0 to HandlerExtension, which calls
 * moveToMainActivity. m_flagChangeActivity makes sure only the first of the two paths does so.
 * ImmersiveMode runs before OnViewVideo because the video's top margin is computed from the screen
 * size it stores.
 */
package com.dalritra.blade_global_gl;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

public class MovieActivity extends Activity implements View.OnClickListener  {

	private VideoView m_videovw;
	private HandlerExtension m_Handler;
	
	private boolean m_flagChangeActivity = false;
	private boolean m_flagTouched = false;
	
	private int nScreenWidth;
	private int nScreenHeight;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.movie);

		m_flagChangeActivity = false;
		
		ImmersiveMode();
		
		m_Handler = new HandlerExtension();

		OnViewVideo();

		UE3JavaApp.m_nActivityStep = 3;
		UE3JavaApp.CurrentActivity = this;
	}
	
	
	@Override
	protected void onDestroy() 
	{
    	System.gc();
		super.onDestroy();
	}

	
	public void OnViewVideo() 
	{
		m_videovw = (VideoView) findViewById(R.id.videoview1);

		// 동영상 주소를 설정합니다. 
		String szUri = "video1";

		// Builds a resource URI for the raw resource named video1 in this package.
		Uri uri = Uri.parse("android.resource://" + getPackageName() + "/raw/" + szUri);
        
		//화면 해상도 대응
		float fHeightRatio = nScreenHeight / 760.0f;
		float fWHRatio = (1.0f * nScreenWidth) / (1.0f * nScreenHeight);
		UE3JavaApp.LogOut("MovieActivity nScreenWidth :" + nScreenWidth +" nScreenHeight : "+nScreenHeight);
		
		// On screens no wider than about 4:3, including portrait ones, the video is pushed down so
		// that a 760-high area sits centred. A 2048x1536 screen gives 768 - 380 = 388 pixels. If
		// half the height is 380 or less, the margin is left as it is.
		if(fWHRatio < 1.34f)
		{
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) m_videovw.getLayoutParams();
			int nTopMargin = (nScreenHeight / 2) - 380;
			if(nTopMargin > 0)
			{
				lp.topMargin = nTopMargin; 
				
				m_videovw.setLayoutParams(lp);		
			}
			UE3JavaApp.LogOut("fHeightRatio :"+fHeightRatio+" lp.topMargin : "+lp.topMargin);
		}
		
		m_videovw.setVisibility(View.VISIBLE);
		m_videovw.measure(nScreenWidth, nScreenHeight);
		
		m_videovw.setVideoURI(uri);
		// 비디오를 재생합니다. 
		m_videovw.start();
		
		// The listener is attached after start. Completion sends the switch message only if a
		// touch has not already done so.
		m_videovw.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
		{
			  public void onCompletion(MediaPlayer mp) 
			  {
				  UE3JavaApp.LogOut("movie onCompletion");
				  if(!m_flagChangeActivity)
				  {
					  m_flagChangeActivity = true;
					  m_Handler.sendEmptyMessage(0);
				  }
			  }
		});
		 
	}

	@Override
	public void onClick(View v) 
	{
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		boolean ret = super.onTouchEvent(event);
		// m_flagTouched limits this to the first touch event; later touches only reach the
		// superclass.
		if(!this.m_flagTouched)
		{
			m_flagTouched = true;
			
			if(!m_flagChangeActivity)
			{
				// Pauses playback so the video stops while the activity finishes.
				if(m_videovw != null)
					m_videovw.pause();
				m_Handler.sendEmptyMessage(0);
				m_flagChangeActivity = true;
				UE3JavaApp.LogOut("Touch~ movie Stop");
			}
		}
		
		return ret;
	}	
	
	private final class HandlerExtension extends Handler 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			// Message 0 is the only one acted on. The handler was created in onCreate, so
			// moveToMainActivity runs from the main thread's queue.
			switch (msg.what) 
			{
				case 0:
					moveToMainActivity();
					break;
				default :
					break;
			} 
		}
	}
	
	
	private void moveToMainActivity()
	{
		Intent i = new Intent(this, UE3JavaApp.class);
		// Returns RESULT_OK to the caller; no activity is started here.
		setResult(RESULT_OK, i);
		finish();						
	}	


	/**
	 * Fills nScreenWidth and nScreenHeight. On KitKat and later it hides the system bars in sticky
	 * immersive mode and reads the real size. Earlier versions use the deprecated display getters.
	 */
	public void ImmersiveMode() 
	{
		int currentapiVersion = Build.VERSION.SDK_INT;
		Logger.LogOut("OnCreate__CurrentVersion~===: " + currentapiVersion);

		Display display = getWindowManager().getDefaultDisplay();

		if( currentapiVersion >= Build.VERSION_CODES.KITKAT ) 
		{
			int newUiOptions = (0
			| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_IMMERSIVE
			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_FULLSCREEN
			);

			getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
		 
			Point size = new Point();
			display.getRealSize(size);
			nScreenWidth = size.x;
			nScreenHeight = size.y;
		} 
		else 
		{
			nScreenWidth = display.getWidth();  // deprecated
			nScreenHeight = display.getHeight();  // deprecated
		}

	}

}
