/*
 * Receives push messages through the GCM base service and posts each one as a status-bar
 * notification. Registration and unregistration both report to UE3JavaApp.GCMRegistered, the
 * latter with an empty ID. onMessage stores the "alert" extra in m_szGCMMessage and takes a title
 * from "fttbar" with a fixed fallback. GET_GCM then builds the notification from that shared field
 * and vibrates the device.
 */
package com.dalritra.blade_global_gl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {
	
	SoundPool m_pSoundPool;
	String m_szGCMMessage = null;
	
	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID"); // GCMIntentService 생성시 수신할 SENDER_ID를 명시해 준다.
	}

	protected void onRegistered(Context context, String registrationId) {
		UE3JavaApp.GCMRegistered(context, registrationId);
	}

	protected void onUnregistered(Context context, String registrationId) {
		UE3JavaApp.GCMRegistered(context, "");
	}

	@Override
	protected void onError(Context context, String errorId) {
	}
	
    @Override
    protected boolean onRecoverableError(Context context, String errorId) 
    {
        return super.onRecoverableError(context, errorId);
    }	

	public void onReceive(Context context, Intent intent) {
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String action = intent.getAction();
		// Only the RECEIVE action is handled; any other action is ignored.
		if (action.equals("com.google.android.c2dm.intent.RECEIVE")) 
		{
			m_szGCMMessage = intent.getExtras().getString("alert");
			String szTitle = intent.getExtras().getString("fttbar");
			
			// An absent or empty title falls back to the fixed Korean default.
			if(szTitle == null || szTitle.isEmpty())
				szTitle = "블레이드 알림";
				
			GET_GCM(context, szTitle);
		}
	}

	void OnPlaySound(Context context) 
	{
	}

	@SuppressWarnings("deprecation")
	public void GET_GCM(Context context, String szTitle) 
	{
		NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		CharSequence from = szTitle;
		CharSequence message = m_szGCMMessage;
		Notification notif = new Notification(R.drawable.icon, from,
				System.currentTimeMillis());
		// Auto-cancel removes the notification once the user taps it, which opens UE3JavaApp
		// through contentIntent.
		notif.flags = notif.flags | Notification.FLAG_AUTO_CANCEL;

		Intent notificationIntent = new Intent(getApplicationContext(),UE3JavaApp.class);
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(),0, notificationIntent, 0);

		notif.setLatestEventInfo(getApplicationContext(), from, message,	contentIntent);
		notif.number = notif.number + 1;
		// Every message uses notification ID 0, so a new message replaces the previous one instead
		// of stacking.
		mNM.notify(0, notif);
		
		//vibrate 추가
		Vibrator vib = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		// Vibrates for 1000 ms, and only on devices that report a vibrator.
		if(vib.hasVibrator())
		{
			vib.vibrate(1000);
		}
		
	}
	

	private Handler m_handler = new Handler() {
		public void handleMessage(Message msg) {
			Context context = getApplicationContext();
			int duration = 2;

			Toast toast = Toast.makeText(context,m_szGCMMessage, duration);
			toast.show();				
		}
	};
}
