/*
 * Hosts a purchase flow that another activity starts. On creation it takes a PendingIntent from
 * the launching intent's "BUY_INTENT" extra and starts it for a result under
 * UE3JavaMicroTransaction.RC_REQUEST. When that result arrives, it passes the data back to its own
 * caller, turns any non-OK code into RESULT_CANCELED, and finishes. The other lifecycle callbacks
 * log to the "UE3" tag, and onStop also finishes the child started with RC_REQUEST.
 */
package com.dalritra.blade_global_gl.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.dalritra.blade_global_gl.UE3JavaMicroTransaction;

// ------------------------------------------------------------------------
// IabActivity
// ------------------------------------------------------------------------
public class IabActivity extends Activity
{
	// ====================================================================
	// PROTECTED AREA
	// ====================================================================
	protected void onCreate(Bundle savedInstanceState)
	{
		
		Log.d("UE3", "IabActivity::onCreate");
		
		super.onCreate(savedInstanceState);
		
		try
		{
			// The launching intent must carry extras holding a PendingIntent under "BUY_INTENT".
			PendingIntent pendingIntent = (PendingIntent)getIntent().getExtras().getParcelable("BUY_INTENT");
			// The empty fill-in Intent and the zero flag arguments start the sender unchanged.
			startIntentSenderForResult(pendingIntent.getIntentSender(),
					UE3JavaMicroTransaction.RC_REQUEST,
					new Intent(), 
					0, 
					0,
					0);
					
		}
		catch (IntentSender.SendIntentException e)
		{
			// Only send failures are caught, and in that case no result is set and finish is not
			// called here.
			Log.d("UE3", "SendIntentException while launching purchase flow for sku");
			e.printStackTrace();
		}		
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d("UE3", "IabActivity::onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);

		// Pass the purchase result back to the caller
		if(resultCode == Activity.RESULT_OK)
		{
			setResult(RESULT_OK, data);
		}
		else // we have a problem, return to the game
		{
			// Any code other than RESULT_OK becomes RESULT_CANCELED, but data is still forwarded
			// for the caller to inspect.
			setResult(RESULT_CANCELED, data);
		}
		
		finish();
	}
	
	/** Called when the activity is becoming visible to the user. */
    @Override
    protected void onStart()
    {
		super.onStart();
		Log.d("UE3", "IabActivity::onStart");
		
    }
	
	@Override
    protected void onRestart()
    {
		super.onRestart();
		Log.d("UE3", "IabActivity::onRestart");
    }
	
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d("UE3", "IabActivity::onResume");
    }
	
	@Override
	protected void onPause()
    {
		super.onPause();
		Log.d("UE3", "IabActivity::onPause");
    }
	
    @Override
    protected void onStop()
    {
		// Finishes the child started with RC_REQUEST whenever this activity stops, before calling
		// super.onStop().
		finishActivity(UE3JavaMicroTransaction.RC_REQUEST);
		super.onStop();
		Log.d("UE3", "IabActivity::onStop");
    }

    @Override
    protected void onDestroy()
    {
		super.onDestroy();
		// isFinishing is true after finish() and false for a destroy the system starts on its own.
		if (isFinishing())
			Log.d("UE3", "IabActivity::onDestroy isFinishing true");
		else
			Log.d("UE3", "IabActivity::onDestroy isFinishing false");
    }
	
	@Override
    public void onLowMemory()
    {
		Log.d("UE3", "IabActivity::onLowMemory");
		super.onLowMemory();
    }

}

//eof
