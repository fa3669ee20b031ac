/*
 * A login screen with two buttons that report the chosen sign-in platform back to its caller.
 * onCreate goes full screen and marks step 6 in UE3JavaApp. It then rescales the bottom margins of
 * both buttons and a label from the screen height that ImmersiveMode reads. A click sets step 7
 * and finishes with RESULT_OK and an intent whose "flatform" extra is 1 or 2.
 */
package com.dalritra.blade_global_gl;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class LoginActivity extends Activity implements View.OnClickListener  {

	boolean m_flagTouched;
	int nScreenWidth;
	int nScreenHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login_activity);
		
		// Has to run before the margin scaling, which reads nScreenHeight.
		ImmersiveMode();
		UE3JavaApp.m_nActivityStep = 6;
		UE3JavaApp.CurrentActivity = this;

	    Button btnLogin = (Button) findViewById(R.id.login_activity_btn_login);
	    Button btnLogin_Facebook = (Button) findViewById(R.id.login_activity_btn_login_facebook);
	    
	    if(btnLogin != null)
	    {
	    	ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) btnLogin.getLayoutParams();
	        // Scales the margin against a 720-pixel reference height using integer math. A margin
	        // of 30 on a 1080-high screen gives 30 * 1080 / 720 = 45.
	        lp.bottomMargin = (lp.bottomMargin*nScreenHeight) / 720;
	        btnLogin.setLayoutParams(lp);
	    }	
	    
	    if(btnLogin_Facebook != null)
	    {
	    	ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) btnLogin_Facebook.getLayoutParams();
	    	// The second button scales against 240, which is three times as strong. A margin of 30
	    	// on a 1080-high screen gives 135.
	    	lp.bottomMargin = (lp.bottomMargin*nScreenHeight) / 240;
	    	btnLogin_Facebook.setLayoutParams(lp);
	    }
	    
	    btnLogin.setOnClickListener(this);
	    btnLogin_Facebook.setOnClickListener(this);
	    
	    
	    TextView textLogin = (TextView) findViewById(R.id.login_activity_text_login);
	    if (textLogin != null)
	    {
	    	ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) textLogin.getLayoutParams();
	        lp.bottomMargin = (lp.bottomMargin*nScreenHeight) / 720;
	        textLogin.setLayoutParams(lp);
	    }
	}

	@Override
	protected void onDestroy() 
	{
    	System.gc();
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) 
	{
		int id = v.getId();
		
		if ( id == R.id.login_activity_btn_login)
		{
			UE3JavaApp.m_nActivityStep = 7;
			Intent i = new Intent(this, UE3JavaApp.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The "flatform" extra tells the caller which button was chosen: 1 here, 2 for the
			// second button.
			i.putExtra("flatform", 1);
	    	setResult(RESULT_OK, i);
	        finish();	  
		}
		
		// A separate if rather than else, but the two ids differ, so at most one branch runs.
		if( id == R.id.login_activity_btn_login_facebook)
		{
			UE3JavaApp.m_nActivityStep = 7;
			Intent i = new Intent(this, UE3JavaApp.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("flatform", 2);
	    	setResult(RESULT_OK, i);
	        finish();	 
		}
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		return super.onTouchEvent(event);
	}	
	
	/**
	 * Fills nScreenWidth and nScreenHeight. On KitKat and later it hides the system bars in sticky
	 * immersive mode and reads the real full size. Earlier versions use the deprecated display
	 * getters.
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
