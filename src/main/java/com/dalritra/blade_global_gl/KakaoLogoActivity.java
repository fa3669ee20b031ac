/*
 * A splash screen that shows a logo, goes full screen and records itself as step 1 in UE3JavaApp.
 * It finishes with RESULT_OK after one second. ImmersiveMode fills nScreenWidth and nScreenHeight,
 * which the logo's top-margin adjustment reads, so it must run first. The margin changes only for
 * near-4:3 landscape screens taller than 760 pixels and for two exact resolutions.
 */
package com.dalritra.blade_global_gl;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class KakaoLogoActivity extends Activity implements View.OnClickListener  {	
	
	/**
	 * Delay in milliseconds before the screen finishes itself.
	 */
	private static final int DELAY_TIME = 1000;

	int nScreenWidth;
	int nScreenHeight;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		setContentView(R.layout.kakaologo);
		
		// Must come before the ratio math, because both screen fields are 0 until it runs.
		ImmersiveMode();
		
		UE3JavaApp.m_nActivityStep = 1;
		UE3JavaApp.CurrentActivity = this;

		//화면 해상도 대응
		// The layout is scaled against a 1280x760 reference.
		float fHeightRatio = nScreenHeight / 760.0f;
		// A 2048x1536 screen gives a ratio of about 1.333, which falls inside the near-4:3 band
		// below.
		float fWHRatio = (1.0f * nScreenWidth) / (1.0f * nScreenHeight);
		UE3JavaApp.LogOut("KakaoLogoActivity nScreenWidth :" + nScreenWidth +" nScreenHeight : " + nScreenHeight);

		
		if(fWHRatio > 1.0f && fWHRatio < 1.34f)
		{
			m_KakaoLogo = (ImageView) findViewById(R.id.splash_activity_iv_symbol);
			
			if(nScreenHeight > 760)
			{
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) m_KakaoLogo.getLayoutParams();
				// Scales the layout margin by height/760, then adds a quarter of how far half the
				// height exceeds 380. For a height of 1536, the ratio is about 2.02 and (768 -
				// 380) / 4 = 97. A 20-pixel margin therefore becomes 40 + 97 = 137.
				lp.topMargin = (int)(lp.topMargin*fHeightRatio + ((nScreenHeight / 2) - 380) / 4);
				m_KakaoLogo.setLayoutParams(lp);

				UE3JavaApp.LogOut("fHeightRatio :" + fHeightRatio + " lp.topMargin : " + lp.topMargin);
			}
		}
		else if(nScreenWidth == 1280 && nScreenHeight == 736)
              {
                      m_KakaoLogo = (ImageView) findViewById(R.id.splash_activity_iv_symbol);
                      ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) m_KakaoLogo.getLayoutParams();
                      // For 1280x736, fHeightRatio is about 0.968 and 736 / 5 = 147 in integer
                      // division. A margin of 20 becomes 19.4 + 147, stored as 166.
                      lp.topMargin = (int)(lp.topMargin*fHeightRatio + nScreenHeight / 5);
                      m_KakaoLogo.setLayoutParams(lp);

                      UE3JavaApp.LogOut("fHeightRatio :" + fHeightRatio + " lp.topMargin : " + lp.topMargin);
              }
              
		else if(nScreenWidth == 2560 && nScreenHeight == 1600)
              {
                      m_KakaoLogo = (ImageView) findViewById(R.id.splash_activity_iv_symbol);
                      ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) m_KakaoLogo.getLayoutParams();
                      // For 2560x1600, the ratio is about 2.105 and (800 - 380) / 3 = 140. A
                      // margin of 20 becomes 42.1 + 140, stored as 182.
                      lp.topMargin = (int)(lp.topMargin*fHeightRatio + (nScreenHeight / 2 - 380)  / 3);
                      m_KakaoLogo.setLayoutParams(lp);

                      UE3JavaApp.LogOut("fHeightRatio :" + fHeightRatio + " lp.topMargin : " + lp.topMargin);
              }



		OnDelayTime(DELAY_TIME);
	}
	private ImageView m_KakaoLogo;

	@Override
	protected void onDestroy() 
	{
    	System.gc();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) 
	{
    }

	public void OnDelayTime(int nDelayTime)
	{
		new Handler().postDelayed(new Runnable() 
		{
			@Override
			   public void run() {
			   // 지연 후 자동으로 실행되는 코드
			    Intent i = new Intent(KakaoLogoActivity.this, UE3JavaApp.class);
		  		// setResult hands RESULT_OK to the caller. The intent is only a result payload,
		  		// and no activity is started here.
		  		setResult(RESULT_OK, i);
		  		finish();						

			}
		}, nDelayTime);
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	public void ImmersiveMode() 
	{
		int currentapiVersion = Build.VERSION.SDK_INT;
		Logger.LogOut("OnCreate__CurrentVersion~===: " + currentapiVersion);

		Display display = getWindowManager().getDefaultDisplay();

		// On KitKat and later, the system bars are hidden in sticky immersive mode and the full
		// physical size comes from getRealSize.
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
			// Before KitKat, the size comes from the deprecated getters, which may leave out the
			// system bars.
			nScreenWidth = display.getWidth();  // deprecated
			nScreenHeight = display.getHeight();  // deprecated
		}

	}

}
