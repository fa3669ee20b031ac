/*
 * Shows two scrolling texts read from raw resources and requires the user to tick a check for each
 * before OK closes the screen. onCreate first takes the screen size in ImmersiveMode and then
 * rescales each view's layout params from a 1280x720 reference. It then loads the texts, sends
 * every button to onClick and paints the initial images. onClick flips one of two consent flags
 * and repaints through SetupImages. OK proceeds only when both flags are set: it moves the shared
 * step counter UE3JavaApp.m_nActivityStep to 5 and returns RESULT_OK.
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ConformActivity extends Activity implements View.OnClickListener {

	/**
	 * Full display size in pixels, filled by ImmersiveMode; each scaled layout value in onCreate
	 * is multiplied by one of these and divided by 1280 or 720.
	 */
	int ScreenWidth;
	int ScreenHeight;	
	
	private ScrollView[] m_Scroll;
	private LinearLayout m_linearLayout;
	private Button[] m_ImageButton;
	private Button[] m_OkButton;
	/**
	 * Consent state: index 0 belongs to the left text and its check, index 1 to the right; both
	 * start false.
	 */
	private boolean[] m_flagButtonCheck;
	
	private static final int DELAY_TIME = 1000;
	private boolean m_flagTouch = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conform);
		// Must run before any scaling below, because it sets ScreenWidth and ScreenHeight; left at
		// 0 they would turn every scaled size and margin into 0.
		ImmersiveMode();
		
		// Marks this screen as the current activity and step 4 in the shared step counter; the OK
		// path in onClick advances it to 5.
		UE3JavaApp.m_nActivityStep = 4;
		UE3JavaApp.CurrentActivity = this;		
		
		m_ImageButton = new Button[2];
		m_OkButton = new Button[3];
		m_flagButtonCheck = new boolean[3];
		
		m_flagButtonCheck[0] = false;
		m_flagButtonCheck[1] = false;
		m_flagButtonCheck[2] = false;
		
		
		UE3JavaApp.LogOut("ScreenWidth :"+ScreenWidth+" ScreenHeight : "+ScreenHeight);
		
		m_Scroll = new ScrollView[2];
		m_Scroll[0]    = (ScrollView)findViewById( R.id.conform_sv_left );
		m_Scroll[1]    = (ScrollView)findViewById( R.id.conform_sv_right );
		
		if( m_Scroll[0] != null ) {
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) m_Scroll[0].getLayoutParams();				
			// Integer math multiplies before dividing to keep precision: on a 1920x1080 screen a
			// width of 400 becomes 400*1920/1280 = 600 and a height of 300 becomes 300*1080/720 =
			// 450.
			lp.leftMargin = lp.leftMargin*ScreenWidth/1280;	
			lp.topMargin = lp.topMargin*ScreenHeight/720;
		    lp.width   = lp.width*ScreenWidth/1280;
		    lp.height  = lp.height*ScreenHeight/720;
			
		    m_Scroll[0].setLayoutParams( lp );			
		}
		
		if( m_Scroll[1] != null ) {
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) m_Scroll[1].getLayoutParams();				
			lp.leftMargin = lp.leftMargin*ScreenWidth/1280;	
			lp.topMargin = lp.topMargin*ScreenHeight/720;
		    lp.width   = lp.width*ScreenWidth/1280;
		    lp.height  = lp.height*ScreenHeight/720;
			
		    m_Scroll[1].setLayoutParams( lp );			
		}	
		
		OnLoadTextData();
		
		m_linearLayout    = (LinearLayout)findViewById( R.id.conform_layout_check );
		if( m_linearLayout != null ) {
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) m_linearLayout.getLayoutParams();
			// Only the vertical values of the check row are scaled, so its horizontal layout stays
			// as the layout file defines it.
			lp.topMargin = lp.topMargin*ScreenHeight/720;		
			lp.height  = lp.height*ScreenHeight/720;				    	
		    m_linearLayout.setLayoutParams( lp );
		}
		
		m_ImageButton[0] = (Button)findViewById( R.id.conform_check_left );
		m_ImageButton[1] = (Button)findViewById( R.id.conform_check_right );
		
		m_OkButton[0] = (Button)findViewById( R.id.conform_btn_left );
		m_OkButton[1] = (Button)findViewById( R.id.conform_btn_right );
		m_OkButton[2] = (Button)findViewById( R.id.conform_btn_ok );
				
		//VIEW 에 따른 버튼 처리 ( 좌 , 우 , Ok )
		if( m_ImageButton[0] != null ) {
			// The check image and the text button beside it (conform_btn_left) both reach onClick,
			// which treats them as the same toggle.
			m_ImageButton[0].setOnClickListener(this);
			
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) m_ImageButton[0].getLayoutParams();
			lp.leftMargin = lp.leftMargin*ScreenWidth/1280;	
			lp.bottomMargin = lp.bottomMargin*ScreenHeight/720;
		    lp.width   = lp.width*ScreenWidth/1280;
		    lp.height  = lp.height*ScreenHeight/720;
			
		    m_ImageButton[0].setLayoutParams( lp );			
		}
		
		if( m_ImageButton[1] != null ) {
			m_ImageButton[1].setOnClickListener(this);
			
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) m_ImageButton[1].getLayoutParams();
			lp.leftMargin = lp.leftMargin*ScreenWidth/1280;	
			lp.bottomMargin = lp.bottomMargin*ScreenHeight/720;
		    lp.width   = lp.width*ScreenWidth/1280;
		    lp.height  = lp.height*ScreenHeight/720;
			
		    m_ImageButton[1].setLayoutParams( lp );			
		}
		
		if( m_OkButton[0] != null ) {
			m_OkButton[0].setOnClickListener(this);			
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) m_OkButton[0].getLayoutParams();
			lp.leftMargin = lp.leftMargin*ScreenWidth/1280;	
			lp.bottomMargin = lp.bottomMargin*ScreenHeight/720;
		    lp.width   = lp.width*ScreenWidth/1280;
		    lp.height  = lp.height*ScreenHeight/720;
			
		    m_OkButton[0].setLayoutParams( lp );			
		}
		
		if( m_OkButton[1] != null ) {
			m_OkButton[1].setOnClickListener(this);
			
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) m_OkButton[1].getLayoutParams();
			lp.leftMargin = lp.leftMargin*ScreenWidth/1280;	
			lp.bottomMargin = lp.bottomMargin*ScreenHeight/720;
		    lp.width   = lp.width*ScreenWidth/1280;
		    lp.height  = lp.height*ScreenHeight/720;
			
		    m_OkButton[1].setLayoutParams( lp );			
		}
		
		if( m_OkButton[2] != null ) {
			m_OkButton[2].setOnClickListener(this);
			
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) m_OkButton[2].getLayoutParams();				
			// Unlike the other buttons, the OK button keeps its left margin from the layout; only
			// its bottom margin and size follow the screen.
			lp.bottomMargin = lp.bottomMargin*ScreenHeight/720;				
		    lp.width   = lp.width*ScreenWidth/1280;
		    lp.height  = lp.height*ScreenHeight/720;
			
		    m_OkButton[2].setLayoutParams( lp );			
		}
		
		
		// These calls sit outside the null checks above, so both side buttons must exist in the
		// layout.
		m_OkButton[0].setBackgroundResource( R.drawable.ok_btn );
		m_OkButton[1].setBackgroundResource( R.drawable.ok_btn );
		
		
		// Paints the starting state: both checks unticked and OK inactive, because every flag
		// begins false.
		SetupImages();
				
		UE3JavaApp.LogOut("ConformActivity onstart~");
	}

	@Override
	protected void onDestroy() {
		System.gc();
		super.onDestroy();
	}
	
	/**
	 * Redraws the three images from the flags: each check shows ok_check or no_check, and OK shows
	 * its active image only when both flags are true. onCreate and every toggle in onClick call
	 * it, so the images always match the flags.
	 */
	public void SetupImages()
	{   
	    if ( m_flagButtonCheck[0] ) m_ImageButton[0].setBackgroundResource(R.drawable.ok_check);
	    else														m_ImageButton[0].setBackgroundResource(R.drawable.no_check);
	    
	    if ( m_flagButtonCheck[1] ) m_ImageButton[1].setBackgroundResource(R.drawable.ok_check);
	    else														m_ImageButton[1].setBackgroundResource(R.drawable.no_check);
	    
	    if ( m_flagButtonCheck[0] && m_flagButtonCheck[1] ) 
	    	m_OkButton[2].setBackgroundResource(R.drawable.ok);
	    else
	    	m_OkButton[2].setBackgroundResource(R.drawable.ok_inactive);
	}
	
	//TEXT를 읽어들인다.
	public void OnLoadTextData()
	{   	
			// Each text is read whole: a buffer sized by available() is filled with readFully and
			// decoded with the platform default charset. On IOException the stack trace is printed
			// and that TextView keeps the text from the layout.
			TextView pTextview = (TextView) findViewById(R.id.sc_text_left);
		
		    try {   
	        	InputStream fres = getResources().openRawResource(R.raw.agreement);       
	        
	        	byte[] data = new byte[fres.available()];   
	        
	        	new DataInputStream(fres).readFully(data);   
	        
	        	fres.close();   
	        
	        	pTextview.setText(new String(data));   
	        }   
	      
	        catch (IOException e) {   
	        	e.printStackTrace();   
	        }   
	        
		
	        pTextview = (TextView) findViewById(R.id.sc_text_right);
	        
	        try {   
	        	InputStream fres = getResources().openRawResource(R.raw.personaltreat);       
	        
	        	byte[] data = new byte[fres.available()];   
	        
	        	new DataInputStream(fres).readFully(data);   
	        
	        	fres.close();   
	        
	        	pTextview.setText(new String(data));   
	        }   
	      
	        catch (IOException e) {   
	        	e.printStackTrace();   
	        }   
	        
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return super.onTouchEvent(event);
	}
	
	@Override
	public void onClick(View view)
	{
		// A check image and its paired button share one case, so tapping either flips the same
		// flag, and a second tap unticks it.
		switch( view.getId() )
		{
			case R.id.conform_check_left:			
			case R.id.conform_btn_left:
				m_flagButtonCheck[0] = !m_flagButtonCheck[0]; 
				SetupImages();
				break;
			case R.id.conform_check_right:			
			case R.id.conform_btn_right:
				m_flagButtonCheck[1] = !m_flagButtonCheck[1]; 
				SetupImages();
				break;
			case R.id.conform_btn_ok:
				// OK does nothing until both texts are accepted. Then step 5 and RESULT_OK, with
				// an intent naming UE3JavaApp, go back to the caller, and finish closes this
				// screen.
				if ( m_flagButtonCheck[0] && m_flagButtonCheck[1] )
				{
					UE3JavaApp.m_nActivityStep = 5;
					Intent i = new Intent(ConformActivity.this,  UE3JavaApp.class);
					setResult( Activity.RESULT_OK , i );
					finish();
				}
				break;
			default:
				break;	
		}
	}
	 
	
	/**
	 * On KitKat and later, hides the status and navigation bars with sticky immersive flags and
	 * takes the display's real size, which includes the area the bars cover. Older versions use
	 * getWidth and getHeight.
	 */
	public void ImmersiveMode()
	{
		int nCurrentVersion = Build.VERSION.SDK_INT;     
		
		Logger.LogOut("OnCreate__CurrentVersion~===: "+nCurrentVersion);
		
		Display display = getWindowManager().getDefaultDisplay();	
		
       if( nCurrentVersion >= Build.VERSION_CODES.KITKAT )
        {        
            // Full-screen immersive layout with hidden navigation and status bars
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);	                  
            
            Point size = new Point();
            display.getRealSize(size);
            
            ScreenWidth = size.x;
            ScreenHeight = size.y;  
        }
        else
        {
        	 ScreenWidth = display.getWidth();
        	 ScreenHeight = display.getHeight();
        	
        }
	}
}
