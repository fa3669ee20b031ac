/*
 * Runs the content download screen. onCreate sizes the views, starts a flipping gallery of intro
 * images, holds a dim wake lock and starts a DLCDownloaderWithoutUDW2 task that is given the text
 * views, percent text and bar to show progress. The downloader is a static field, so dlc_download3
 * creates and starts one only when none exists, and the lifecycle callbacks pass pause, stop,
 * resume and destroy on to it. Results arrive as messages at HttpHandlerExtension, which copies
 * server state into UE3JavaApp and then either records a finished download and returns RESULT_OK
 * or finishes the main app activity.
 */
package com.dalritra.blade_global_gl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterViewFlipper;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrovex.blade.DLCDownloaderWithoutUDW2;
import com.dorrovex.blade.SBUtil;

import java.util.ArrayList;
import java.util.List;

public class DownLoadActivity3 extends Activity {
	private String TAG = "UE3";

	/**
	 * Static, so it outlives a single activity instance; onDestroy destroys and nulls it, which
	 * lets the next onCreate start a new download in dlc_download3.
	 */
	private static DLCDownloaderWithoutUDW2 downloader = null;
	// if the function for the downloading was called, you will set this value to
	// false
	// otherwise if the download was finished successfully.. you will set this
	// value to true
	public boolean m_flagFullDownLoad = false;
	public int m_nPlayCount = 0;

	/**
	 * Acquired in onCreate to keep the screen on, dimmed, during the download; onDestroy releases
	 * and nulls it.
	 */
	private PowerManager.WakeLock wakeLock = null;
	
	/**
	 * Receives the downloader's result messages; created in onCreate just before dlc_download3
	 * passes it to the downloader.
	 */
	HttpHandlerExtension m_HttpHandlerExtension;
	public int m_nFileSetNo;
	public int m_nVersion;
	public int m_nPercent = 0;

	// gallery
	AdapterViewFlipper avf;
	List<Integer> galleryIds = new ArrayList<Integer>();
	
	public int m_nRendererType;
	/*
	 * shipping mode가능여부 true : 가능, false : 불가능
	 */
	private boolean m_isShippingMode = false;

	private ImageView m_DownLoadBG;
	private ImageView m_DownLoadBar;
	private TextView  m_DownLoadDisplay;
	private TextView  m_DownLoadDisplay1;
	private TextView  m_DownLoadPercent;
	
	/**
	 * Scaled layout params of the progress bar, kept after OnResizeViewContent so dlc_download3
	 * can hand them to the downloader together with the bar.
	 */
	private ViewGroup.MarginLayoutParams m_lp;
	
	private String APP_NAME = "";
	private String ExitMessage = "";
	
	private int nScreenWidth;
	private int nScreenHeight;
	
	/**
	 * Saves m_flagFullDownLoad under the key download in the SoulBladeLocalData preferences;
	 * commit writes synchronously, so the value is stored before the handler moves to the next
	 * screen or finishes the app.
	 */
	public void OnSaveData() {
		SharedPreferences pref = getSharedPreferences("SoulBladeLocalData", MODE_PRIVATE);

		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();

			edit.putBoolean("download", m_flagFullDownLoad);
			edit.commit();
		}
	}
	
	public void OnResizeViewContent()
	{
		// Scales against a 1280x760 reference. On a 1920x1080 screen fWidthRatio is 1.5 and
		// fHeightRatio is about 1.421, so a view 200 px high becomes (int)284.2 = 284.
		float fWidthRatio  = nScreenWidth / 1280.0f;
		float fHeightRatio = nScreenHeight / 760.0f;
		
		m_DownLoadBG   = (ImageView)findViewById( R.id.downloadbg );

		if( m_DownLoadBG != null ) {
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) m_DownLoadBG.getLayoutParams();				
			lp.width   = (int)(lp.width  * fWidthRatio);
			lp.height  = (int)(lp.height * fHeightRatio);
			lp.leftMargin = (int)(lp.leftMargin * fWidthRatio);
			lp.topMargin = (int)(lp.topMargin * fHeightRatio);
			
			m_DownLoadBG.setLayoutParams( lp );			
		}	
		
		m_DownLoadDisplay  = (TextView)findViewById( R.id.downloadtext );

		if( m_DownLoadDisplay != null ) {
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) m_DownLoadDisplay.getLayoutParams();				
			lp.width   = (int)(lp.width  * fWidthRatio);
			lp.height  = (int)(lp.height * fHeightRatio);
			lp.leftMargin = (int)(lp.leftMargin * fWidthRatio);
			lp.topMargin = (int)(lp.topMargin * fHeightRatio);
		    
		    m_DownLoadDisplay.setLayoutParams( lp );			
		}	
		
		m_DownLoadDisplay1  = (TextView)findViewById( R.id.downloadtext1 );

		if( m_DownLoadDisplay1 != null ) {
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) m_DownLoadDisplay1.getLayoutParams();				
			lp.width   = (int)(lp.width  * fWidthRatio);
			lp.height  = (int)(lp.height * fHeightRatio);
			lp.leftMargin = (int)(lp.leftMargin * fWidthRatio);
			lp.topMargin = (int)(lp.topMargin * fHeightRatio);
		    
			m_DownLoadDisplay1.setLayoutParams( lp );			
		}
		
		m_DownLoadBar  = (ImageView)findViewById( R.id.downloadbar );
		
		if( m_DownLoadBar != null ) {
			// The bar is placed by its bottom margin, so bottomMargin is scaled instead of
			// topMargin; these params stay in m_lp for the downloader.
			m_lp = (ViewGroup.MarginLayoutParams) m_DownLoadBar.getLayoutParams();				
						
			m_lp.width   = (int)(m_lp.width  * fWidthRatio);
			m_lp.height  = (int)(m_lp.height * fHeightRatio);
			m_lp.leftMargin = (int)(m_lp.leftMargin * fWidthRatio);
			m_lp.bottomMargin = (int)(m_lp.bottomMargin * fHeightRatio);
		    
			m_DownLoadBar.setLayoutParams( m_lp );			
		}
		
		m_DownLoadPercent  = (TextView)findViewById( R.id.downloadpercent );

		if( m_DownLoadPercent != null ) {
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) m_DownLoadPercent.getLayoutParams();				
			lp.width   = (int)(lp.width  * fWidthRatio);
			lp.height  = (int)(lp.height * fHeightRatio);
			lp.leftMargin = (int)(lp.leftMargin * fWidthRatio);
			lp.bottomMargin = (int)(lp.bottomMargin * fHeightRatio);		    
		    
			m_DownLoadPercent.setLayoutParams( lp );			
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_activity2);
		
		// Must come before OnResizeViewContent, which reads nScreenWidth and nScreenHeight to
		// build its ratios.
		ImmersiveMode();
		
		
		Resources res = getResources();
		if(res != null)
		{
			APP_NAME = res.getString(R.string.app_name);
			ExitMessage = res.getString(R.string.stop_download);
		}
		
		// Looks up the drawables intro_0 through intro_10, 11 in all, in order for the gallery
		// adapter.
		for (int i = 0; i < 11; i++) {
			galleryIds.add(getResources().getIdentifier("intro_"+ i,"drawable", getPackageName()));
		}
			
		
		avf = (AdapterViewFlipper) findViewById(R.id.testFilter);
		galleryAdapter adapter = new galleryAdapter(this);
		avf.setAdapter(adapter);

		// onPause stops the flipping, and onResume or a NO answer in the exit dialog restarts it.
		avf.startFlipping();
		
		wakeLock = ((PowerManager)this.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,"ScreenUp");
		wakeLock.acquire();

		// Step 10 in the shared step counter; moveToMainActivity advances it to 12 when the
		// download is done.
		UE3JavaApp.m_nActivityStep = 10;
		UE3JavaApp.CurrentActivity = this;

		// Views are found and scaled before dlc_download3, because the downloader receives these
		// view references and m_lp when it is created.
		OnResizeViewContent();
		
		m_HttpHandlerExtension = new HttpHandlerExtension();
		dlc_download3();
	    
	}
	/**
	 * Serves galleryIds to the flipper. The position is both the item and its id. getView reuses
	 * convertView when one is given and otherwise inflates R.layout.item, then sets that
	 * position's image as the background.
	 */
	public class galleryAdapter extends BaseAdapter {
		LayoutInflater inflater;
		
		private final Context mContext;

		public galleryAdapter(Context c) {
			mContext = c;
			inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		}

		@Override
		public int getCount() {
			return galleryIds.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View gridView;
			if (convertView == null) {			    
			    gridView = inflater.inflate(R.layout.item, parent,false);
			} else {
				gridView = convertView;
			}
			ImageView imageView = (ImageView) gridView.findViewById(R.id.imageView1);
			imageView.setBackgroundResource(galleryIds.get(position));
			return gridView;
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		avf.stopFlipping();
		if (downloader != null) {
			downloader.onPause();
		}
	}

	
	

	@Override
	protected void onStop() {
		super.onStop();
		if (downloader != null) {
			downloader.onStop();
		}
	}

	@Override
	protected void onDestroy() {
		Log.w(TAG, "DownLoadActivity3::onDestroy");
		
		// With the static downloader destroyed and nulled, a later onCreate starts a new download
		// instead of skipping dlc_download3's creation.
		if (downloader != null) {
			downloader.onDestroy();
			downloader = null;
		}
		
		if(wakeLock != null)
		{
			wakeLock.release();			
			wakeLock = null;
		}
		
		super.onDestroy();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		ImmersiveMode();

		UE3JavaApp.LogOut("onResume__Downloadactivity3" + downloader);

		// Flipping restarts here only when a downloader exists; for a new instance onCreate has
		// already started it.
		if (downloader != null) {
			UE3JavaApp.LogOut("onResume__Downloadactivity3" + downloader);
			downloader.onResume();
			avf.startFlipping();
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean bUse = false;
		// Back never closes the screen directly; it consumes the key and opens the quit dialog,
		// which offers NO.
		if (keyCode == KeyEvent.KEYCODE_BACK) { // BACK -> exit
			OnExitMessage(ExitMessage, false);
			bUse = true;
		} else {
			bUse = super.onKeyUp(keyCode, event);
		}

		return bUse;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * Free external storage is block size times free blocks, with both cast to long before
	 * multiplying so the product cannot overflow int: 4096-byte blocks times 1,000,000 free blocks
	 * gives 4,096,000,000.
	 */
	public long GetStorageFreeSpaceBytes() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
				.getAbsolutePath());
		stat.restat(Environment.getExternalStorageDirectory()
				.getAbsolutePath());
		long bytesAvailable = (long) stat.getBlockSize()
				* (long) stat.getFreeBlocks();
		return bytesAvailable;
	}

	/**
	 * Pauses the download before the dialog appears. With flagFourceExit the dialog can't be
	 * dismissed and only OK, which finishes the app, is offered. Otherwise NO, or dismissing the
	 * dialog, resumes the download through wakeUp and restarts flipping. The dialog is posted through a Handler bound to the
	 * calling thread's looper.
	 */
	private void OnExitMessage(String szMessage, boolean flagFourceExit) {
		final String message = szMessage;
		final Handler handler = new Handler();

		// The download pauses before the dialog appears. Only NO or cancelling calls wakeUp, and
		// OK finishes the main activity while the download is still paused.
		if( downloader != null )
			downloader.pause();
		
		if (flagFourceExit) {
			final Activity activity = this;

			handler.post(new Runnable() {

				@Override
				public void run() {
					new AlertDialog.Builder(activity)
					.setTitle("블레이드")
					.setMessage(message)
					.setCancelable(false)
					.setPositiveButton("OK",
										new DialogInterface.OnClickListener() {
					
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Finishes UE3JavaApp's activity, not this one.
												UE3JavaApp.UE3JavaAppActivity.finish(); // application finish
											}
										}).setCancelable(false) // 뒤로가기 버튼 클릭시 창 안닫히게 설정
					.show();
					
				}
			});
		} else {
			final Activity activity = this;

			handler.post(new Runnable() {

				@Override
				public void run() {
					new AlertDialog.Builder(activity)
					.setTitle(DownLoadActivity3.this.APP_NAME)
					.setMessage(message)
					.setPositiveButton("OK",
										new DialogInterface.OnClickListener() {
					
											@Override
											public void onClick(DialogInterface dialog, int which) {
												UE3JavaApp.UE3JavaAppActivity.finish(); // application finish
											}
										})
										.setNegativeButton("NO", new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												if( downloader != null )
													downloader.wakeUp();
												
												avf.startFlipping();
												
											}
										})
										// Back or a touch outside dismisses the question as NO does
										.setOnCancelListener(new DialogInterface.OnCancelListener() {
											
											@Override
											public void onCancel(DialogInterface dialog) {
												if( downloader != null )
													downloader.wakeUp();
												
												avf.startFlipping();
											}
										})
										.show();
							
				}
			});
		}
	}	
	/**
	 * Step 12 and RESULT_OK, with an intent naming UE3JavaApp, tell the caller the download
	 * finished; finish then returns control to it.
	 */
	private void moveToMainActivity() {
		Log.i(TAG, "java>> moveToMainActivity() UE3JavaApp.m_nActivityStep=["
				+ UE3JavaApp.m_nActivityStep + "] => STEP_DOWNLOAD_DONE]");

		UE3JavaApp.m_nActivityStep = 12;

		Intent i = new Intent(DownLoadActivity3.this, UE3JavaApp.class);
		setResult(Activity.RESULT_OK, i);
		finish();
	}
	
	private void dlc_download3() {
		// Skips creating a task while the static downloader from an earlier instance is still set,
		// so two downloads never run at once.
		if(downloader == null)
		{
			downloader = new DLCDownloaderWithoutUDW2(this, m_HttpHandlerExtension);
			downloader.SetTextViewInfo(m_DownLoadDisplay, m_DownLoadDisplay1);
			downloader.SetDisplayConfig(m_DownLoadPercent, m_DownLoadBar, m_lp );
				
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// From Honeycomb on, execute runs tasks one at a time on a single thread, so the
				// thread pool executor is used here to let this task run beside others. The three
				// strings are the task's parameters.
				downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {
					"textureFormat", "downloadUrl",	Boolean.toString(m_isShippingMode) 
				});
			} else {
				downloader.execute(new String[] { "textureFormat", "downloadUrl", Boolean.toString(m_isShippingMode) });
			}
		}
	}
	
	
	/**
	 * 다운로드 완료후 결과를 처리한다.
	 */
	private final class HttpHandlerExtension extends Handler {
		@Override
		public void handleMessage(Message msg) {
			
			if( downloader != null )
			{
				// Server state is copied on every message, of whatever kind, as long as the
				// downloader still exists.
				Log.i(TAG, "Not Error >>>>> AUTH_SERVER=[" + downloader.AUTH_SERVER + "] SERVICE_STATE=[" + downloader.SERVICE_STATE + "]");
				UE3JavaApp.AUTH_SERVER   = downloader.AUTH_SERVER;
				UE3JavaApp.SERVICE_STATE = downloader.SERVICE_STATE;
			}
			
			switch (msg.what) {
			//다운로드 완료시....	
			case SBUtil.MSG_ID_DOWNLOAD_DONE:
				// The flag is set before saving, so the stored download value turns true only on
				// this path.
				m_flagFullDownLoad = true;
				OnSaveData();
				moveToMainActivity();
				break;
			case SBUtil.MSG_ID_DOWNLOAD_CANCELLED:
				// Cancelling saves the current flag, which is still false unless a done message
				// set it earlier, and then finishes the main activity.
				OnSaveData();
				if (UE3JavaApp.UE3JavaAppActivity != null)
					UE3JavaApp.UE3JavaAppActivity.finish(); // application															
				break;
			case SBUtil.MSG_ID_DOWNLOAD_FAILED:
				// Failure and lack of space finish the main activity without saving, so the stored
				// download value stays as it was.
				if (UE3JavaApp.UE3JavaAppActivity != null)
					UE3JavaApp.UE3JavaAppActivity.finish(); // application
				break;
			case SBUtil.MSG_ID_DOWNLOAD_NEED_MORE_SPACE:
				if (UE3JavaApp.UE3JavaAppActivity != null)
					UE3JavaApp.UE3JavaAppActivity.finish(); // application															
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Same immersive setup as onCreate uses, repeated from onResume because the system bars can
	 * return while the activity is paused. It also refreshes nScreenWidth and nScreenHeight from
	 * the real size on KitKat and later, or from getWidth and getHeight before that.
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
	        
	        nScreenWidth = size.x;
	        nScreenHeight = size.y;
        }
        else
        {
        	nScreenWidth = display.getWidth();
        	nScreenHeight = display.getHeight();
        }
	}
}
