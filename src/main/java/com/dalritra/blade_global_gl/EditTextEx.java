/*
 * A text field that passes keyboard dismissal to the UE3JavaApp given through SetUE3JavaApp. An
 * Enter key-down hides the keyboard with false, and a Back release seen before the IME hides it
 * with true.
 */
package com.dalritra.blade_global_gl;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

class EditTextEx extends EditText{

	private UE3JavaApp m_pUE3JavaApp = null;
	
	public EditTextEx(Context context) {
		super(context);
	}

	/**
	 * Stores the app and installs the Enter listener. Until this is called, neither Enter nor Back
	 * hides the keyboard.
	 */
	public void SetUE3JavaApp(UE3JavaApp pUE3JavaApp)
	{
		m_pUE3JavaApp = pUE3JavaApp;
		
		//OnPreIme 로 처리되지 않는 엔터키 처리 용.
		this.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean flagResult = false;
				
		           if(event.getAction() == KeyEvent.ACTION_DOWN)
		           {
		        	   Logger.LogOut("KeyboardText keyCode:"+keyCode + " event:"+event);
		        	   // Enter is consumed by returning true. Other keys and key-up events return
		        	   // false and pass on.
		        	   if(keyCode == KeyEvent.KEYCODE_ENTER)
		        	   {
		        		   m_pUE3JavaApp.HideKeyBoard(false);		        		   
		        		   flagResult = true;
		        	   }
		           }
		           return flagResult;
			}});
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		
		Logger.LogOut("onKeyPreIme "+keyCode +":"+event);
	    // Only the release of Back acts here, and the event still goes on to the superclass.
	    if (keyCode == KeyEvent.KEYCODE_BACK  && event.getAction() == KeyEvent.ACTION_UP) {
			if(m_pUE3JavaApp != null)
			{
				m_pUE3JavaApp.HideKeyBoard(true);
			}
	    }   

	    return super.onKeyPreIme(keyCode, event);
	}
	
}
