/*
 * Runs an update pass for downloadable content on a background thread. It fetches a JSON update
 * list from a base URL and keeps the entries whose version is newer than the file-set number saved
 * in shared preferences. After checking free space and Wi-Fi, it applies the entries in a fixed
 * order: command files, full and partial obb archives, then full and partial DLC archives.
 * Downloads resume from a partial file through an HTTP Range header, zip archives are unpacked
 * into local folders, and progress goes through publishProgress to optional views. Outcomes reach
 * a parent Handler as SBUtil message ids, and the lifecycle methods pause, resume or cancel the
 * work.
 */
package com.dorrovex.blade;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each progress report is a pair: a step id followed by a percentage from 0 to 100. The Integer
 * result is not used to report the outcome; the outcome goes to the Handler instead.
 */
public class DLCDownloaderWithUDW extends AsyncTask< String, Integer, Integer > {

	final String TAG		= "SB";

	private String APP_NAME         = "";
	private String FILES_JSON		= "UpdateInfo";
	/**
	 * Only downloaded files whose path ends with this suffix are unpacked. The same suffix is also
	 * stripped from names before they are shown.
	 */
	private String DLC_FILE_EXT		= ".zip";
	private String DOWNLOAD_BASE_URL ="";	
	private String textureFormat	= "etc";


	class FileInfo{
		public String dlcname;
		public String fileVersion;
		public String cdnurl;
		public String fileSize;
		public String opt;

		public FileInfo(String _path, String _fileVersion, String _url, String _fileSize, String _opt){
			dlcname	= _path;
			fileVersion	= _fileVersion;
			cdnurl	= _url;
			this.fileSize = _fileSize;
			opt = _opt;
		}
	}

	/**
	 * Filled by parseUpdateInfo with the entries newer than the saved set number.
	 * checkDownloadInfo later sorts copies of them into the lists below.
	 */
	public List<FileInfo> fileInfos = new ArrayList<FileInfo>();
	/**
	 * The opt value decides the list: "0" goes to the full list, other unmatched values go to the
	 * partial list, "obb" goes to the full obb list, "obb_1" goes to the partial obb list, and
	 * "cmd" goes to the command-file list.
	 */
	private List<FileInfo> downloadList_full	= new ArrayList<FileInfo>();
	private List<FileInfo> downloadList_partial	= new ArrayList<FileInfo>();

	private List<FileInfo> downloadList_obbFull	= new ArrayList<FileInfo>();
	private List<FileInfo> downloadList_obbPartial	= new ArrayList<FileInfo>();
	private List<FileInfo> downloadList_cmdFiles	= new ArrayList<FileInfo>();

	private Activity context;
	Handler m_ParentCallBackHandler;

	/**
	 * pause and wakeUp set this from the UI thread while checkPaused polls it on the worker
	 * thread. It is volatile so the worker sees each change.
	 */
	private volatile boolean bPaused	= false;
	private boolean bDestroying		= false;
	private int downloadedFiles;
	private boolean isShippingMode	= false;
	private boolean bSkipDLCDownload= false;
	/**
	 * Set only by downloadEx. In patch it separates a download error, which shows an alert and
	 * sends FAILED, from other stops, which send CANCELLED.
	 */
	private boolean bDownloadFailed = false;
	private boolean bWifiEnabled	= false;
	/**
	 * Written by a dialog button on the UI thread. It is read on the worker thread only after the
	 * latch in CheckWifiStatus releases.
	 */
	private boolean bContinue		= false;
	// a cancel, failure or low-space message went to the parent: no "done" follows it
	private boolean bParentNotified	= false;

	/**
	 * These values are the first element of each publishProgress pair, and onProgressUpdate
	 * switches on them.
	 */
	private int	STEP_DOWNLOAD		=1;
	private int	STEP_UNZIP			=2;
	private int	STEP_DOWNLOAD_DONE	=3;
	private String curDLCName		="";

	String dlc_downloading				="";
	String dlc_download_done			="";
	String dlc_unzipping				="";
	String dlc_waitfor_seconds			="";
	String dlc_percentage_info			="";
	String dlc_download_failed			="";

	/**
	 * Counts every entry visited, including entries skipped by the version check. onProgressUpdate
	 * shows it as "[index/total]".
	 */
	int dlc_cur_index = 0;
	int dlc_total_count = 0;


	int _lSavedFileSetNo = 0;
	int _lNewFileSetNo = 0;


	public DLCDownloaderWithUDW(Activity _context, Handler p_Handler) {
		context	= _context;
		m_ParentCallBackHandler = p_Handler;
	}

	/**
	 * Runs on the UI thread before doInBackground. The percentage texts load only if the array has
	 * at least two items; otherwise they stay empty. The skip flag is looked up by name, so a
	 * missing resource gives id 0 and leaves the flag false.
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Resources res = context.getResources(); 
		if( res != null ){
			dlc_downloading = res.getString(R.string.dlc_downloading);
			dlc_download_done = res.getString(R.string.dlc_download_done);			
			dlc_unzipping = res.getString(R.string.dlc_unzipping);			
			dlc_download_failed = res.getString(R.string.dlc_download_failed);			
		
			
			String[] array = res.getStringArray(R.array.dlc_downloading_percentage_info); 
			if( array.length >= 2 ){
				dlc_waitfor_seconds = array[0];
				dlc_percentage_info = array[1];
			}
			
			int option = res.getIdentifier("dlc_skip_download", "bool", context.getPackageName()); 
			if( option != 0 )
				bSkipDLCDownload = res.getBoolean(option);
		}
	}

	@Override
	protected Integer doInBackground( String... params ) {
		textureFormat 		= params[0];
		DOWNLOAD_BASE_URL 	= params[1];
		isShippingMode 	= Boolean.parseBoolean(params[2]);

		bDestroying = false;
		bDownloadFailed = false;

		patch();			

		return 1;
	}

	/**
	 * Computes the bar width with integer arithmetic. For example, with a full width of 600 and a
	 * percent of 45, the width is 600*45/100 = 270.
	 */
	@Override
	protected void onProgressUpdate(Integer... progress) {

		int nItem = progress[0];
		int percent  = progress[1];


		// These are whole megabytes set by downloadEx, which never lets either value fall below 1.
		String szDescription1 = " ["+lCurrentDownloadSize+"MB/"+lTotalFileSize+"MB]";
		String szDescption2 = " ["+ dlc_cur_index + "/" + dlc_total_count +"]";



		String szInfo2 ;
		if( nItem == STEP_DOWNLOAD ){
			szInfo2 = dlc_waitfor_seconds + szDescription1;
		}
		else {
			if( !isShippingMode )
				szInfo2 = dlc_waitfor_seconds + " ("+ curDLCName + ")";		
			else 
				szInfo2 = dlc_waitfor_seconds;		
		}

		String szInfo1;
		if( nItem == STEP_DOWNLOAD ){

			String szInfo3;
			if( bWifiEnabled )
				szInfo3 = " [WiFi]";
			else 
				szInfo3 = " [NON-WiFi]";

			if( !isShippingMode )
				szInfo1 = dlc_downloading + 	szDescption2 +" [" + _lSavedFileSetNo + "]->[" + _lNewFileSetNo+"]" + szInfo3;
			else
				szInfo1 = dlc_downloading + 	szDescption2 + szInfo3;

			SetDownloadStatusText(szInfo1, szInfo2);
		}
		else if( nItem == STEP_UNZIP ){      
			if( !isShippingMode )
				szInfo1 = dlc_unzipping +  szDescption2 +" [" + _lSavedFileSetNo + "]->["+ _lNewFileSetNo+"]" ;     	
			else 
				szInfo1 = dlc_unzipping +  szDescption2;     

			SetDownloadStatusText(szInfo1, szInfo2);
		}
		else if( nItem == STEP_DOWNLOAD_DONE )
			SetDownloadStatusText(dlc_download_done, "");

		// The bar and percent text change only after SetDisplayConfig has supplied all three
		// views.
		if( m_DownLoadBar != null && m_lp != null && m_DownLoadPercent != null){
			m_lp.width = m_nWidth*percent/100;
			m_DownLoadBar.setLayoutParams(m_lp); 

			String szPercent = percent+"%";
			m_DownLoadPercent.setText(szPercent);
		} 
	}

	@Override
	protected void onPostExecute( Integer result ) {
		Log.i(TAG, "onPostExecute : result=["+result+"]");
		// Sends DONE only when no cancel, failure or low-space message has already been sent.
		if( !bParentNotified )
			m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_DONE);

	}

	@Override
	protected void onCancelled() {
		Log.i(TAG, "onCancelled : context=["+context+"]");
		m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
	}

	public void wakeUp() {
		Log.w(TAG, " bPaused=["+bPaused+"]");
		this.bPaused = false;
	}
	public void pause(){
		this.bPaused = true;
	}

	/**
	 * Blocks the worker thread, polling every 500 ms, while paused. It returns false only when a
	 * cancel is seen during the wait, and the read loops then stop. An interrupt from cancel(true)
	 * ends the sleep through the catch and returns true; callers then check isCancelled
	 * themselves.
	 */
	private boolean checkPaused() {
		if( bPaused ){
			try{
				while (bPaused){
					Log.e(TAG,"waiting for bPaused...");
					Thread.sleep(500);

					if(isCancelled()){
						Log.e(TAG,"CANCEL detected...");
						
						return false;
					}


				}
			}catch(Exception e){
				e.printStackTrace();
			}
			Log.e(TAG,"unlocked bPaused...");
		}
		return true;
	}

	public void onResume() {
		wakeUp();
	}

	public void onPause(){
		pause();
	}

	/**
	 * Stopping is treated the same as pausing, so the worker waits until onResume.
	 */
	public void onStop() {
		pause();
	}

	/**
	 * cancel(true) also interrupts the worker thread. That cuts short any sleep in checkPaused or
	 * any latch wait.
	 */
	public void onDestroy() {
		bDestroying = true;

		cancel(true);
	}

	TextView m_DownLoadDisplay;
	TextView m_DownLoadDisplay1;
	TextView m_DownLoadPercent;
	ImageView m_DownLoadBar;

	ViewGroup.MarginLayoutParams m_lp;
	int m_nWidth;


	/**
	 * Either view may be null. SetDownloadStatusText skips a null view.
	 */
	public void SetTextViewInfo(TextView textview, TextView textview1 ) {
		m_DownLoadDisplay 	= textview;
		m_DownLoadDisplay1 	= textview1;
	}

	/**
	 * ip must be non-null. Its width at the time of this call becomes the 100% width of the bar.
	 */
	public void SetDisplayConfig(TextView tvPercent, ImageView iv, ViewGroup.MarginLayoutParams ip) {
		m_DownLoadPercent  = tvPercent;
		m_DownLoadBar	= iv;
		m_lp			= ip;
		m_nWidth 	= m_lp.width;
	}

	private void SetDownloadStatusText(String szDisplay, String szDisplay1){
		if( m_DownLoadDisplay != null )
			m_DownLoadDisplay.setText(szDisplay);
		if( m_DownLoadDisplay1 != null )
			m_DownLoadDisplay1.setText(szDisplay1);
	}

	//show all
	private void debugPrint_SharedPreferenceAll(){

		SharedPreferences sp = context.getSharedPreferences("SoulBladeLocalData", Context.MODE_PRIVATE);
		Map<String, ?> keys = sp.getAll();

		for(Map.Entry<String, ?> entry: keys.entrySet()){
			Log.d("SharedPreferences", entry.getKey() + " : " + entry.getValue().toString());
		}

	}

	private boolean  isEnabledWifiConnection(Context context){
		ConnectivityManager cm =( ConnectivityManager ) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Returns true only when the Wi-Fi network exists and is connected. Any other network
		// counts as non-Wi-Fi.
		if (wifiNetwork != null && wifiNetwork.isConnected()) {
			return true;
		}
		return false;
	}	

	/**
	 * Must run on the worker thread. When Wi-Fi is off, it shows a non-cancelable dialog on the UI
	 * thread and blocks on the latch until a button is pressed. Calling it from the UI thread
	 * would block forever. patch calls it before the pass and after every entry, so the question
	 * repeats while off Wi-Fi. An interrupted wait returns the previous bContinue.
	 */
	private boolean CheckWifiStatus(){
		final CountDownLatch signal = new CountDownLatch(1);

		bWifiEnabled = isEnabledWifiConnection(context);
		if( !bWifiEnabled ){
			context.runOnUiThread(new Runnable() {
				public void run() {


					AlertDialog.Builder alert_confirm = new AlertDialog.Builder(context);
					alert_confirm.setMessage( context.getString(R.string.wifi_disabled))
					.setCancelable(false)
					.setPositiveButton(context.getString(R.string.dlc_download_continue), 
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 'YES'
							Log.e(TAG, "OK");
							bContinue = true;
							signal.countDown();
						}
					}).setNegativeButton(context.getString(R.string.dlc_download_stop),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 'No'
							Log.e(TAG, "No");
							bContinue = false;
							signal.countDown();
						}
					});
					AlertDialog alert = alert_confirm.create();
					alert.show();

				}
			});

			try {
				signal.await();

			} catch (InterruptedException e) {
				Log.e(TAG, e.toString());
			}
		}
		else 
			bContinue = true;

		return bContinue;
	}

	public long GetStorageFreeSpaceBytes() {    

		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());

		stat.restat(Environment.getExternalStorageDirectory().getAbsolutePath());
		// Free space on external storage is block size times free blocks. For example, 4096 *
		// 250000 = 1,024,000,000 bytes.
		long bytesAvailable= (long)stat.getBlockSize() * (long)stat.getFreeBlocks();

		Log.i(TAG, " - bytesAvailable: " + bytesAvailable);
		return bytesAvailable;

	}


	/**
	 * Uses binary units. For example, 1,610,612,736 bytes gives "1.50 GB", and 5,242,880 bytes
	 * gives "5.00 MB". Anything under 1 MB is shown as bytes with two decimals. String.format uses
	 * the default locale, so the decimal mark can vary.
	 */
	private String memoryFormatter(long totalDownloadSize) {
		final long MB = 1024 * 1024;
		final long GB = MB * 1024;

		final double totalBytes = 1.0 * totalDownloadSize;
		final double megabytes = totalBytes / MB;
		final double gigabytes = totalBytes / GB;

		String result;

		if(gigabytes >= 1){
			result = String.format("%.2f GB", gigabytes);
		}else if(megabytes >= 1){
			result = String.format("%.2f MB", megabytes);
		}else{
			result = String.format("%.2f bytes", totalBytes);
		}
		return result;
	}   

	private boolean checkFreeSpace(final long totalDownloadSize){
		boolean bFreeSpaceOK = true;
		final CountDownLatch signal2 = new CountDownLatch(1);

		long lLocalFreeSpace = GetStorageFreeSpaceBytes();
		Log.i(TAG,"lDownloadFileSize:"+ totalDownloadSize+" lLocalFreeSpace:"+lLocalFreeSpace);

		if( totalDownloadSize > lLocalFreeSpace )
		{
			final String szMessage = "\uc124\uce58 \uacf5\uac04\uc774 \ubd80\uc871\ud569\ub2c8\ub2e4...\n";

			context.runOnUiThread(new Runnable() {
				public void run() {
					String szFullMessage2 = "{%SIZE%}  \uc774\uc0c1\uc758 \ub0b4\uc7a5 \uba54\ubaa8\ub9ac \n\uacf5\uac04\uc744 \ud655\ubcf4\ud574\uc8fc\uc138\uc694.";

					// Fills the {%SIZE%} placeholder with the formatted total.
					String szFullMessage1 =  szMessage + szFullMessage2.replace("{%SIZE%}",  memoryFormatter(totalDownloadSize));

					new AlertDialog.Builder(context)
					.setTitle("블레이드")
					.setMessage(szFullMessage1)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface i, int a) {
							m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_NEED_MORE_SPACE);
							signal2.countDown();
						}
					})
					.setCancelable(false).show();
				}
			});

			try {
				signal2.await();
			} catch (InterruptedException e) {
				Log.e("SB", e.toString());
			}

			bFreeSpaceOK = false;
			bParentNotified = true;
		} 

		return bFreeSpaceOK;
	}

	/**
	 * Blocks the worker thread until OK is pressed, which sends FAILED. bParentNotified is set
	 * first, so onPostExecute sends no DONE.
	 */
	private void AlertAndExit(final String szMessage){
		final CountDownLatch signal2 = new CountDownLatch(1);
		bParentNotified = true;

		context.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(context)
				.setTitle("블레이드")
				.setMessage(szMessage)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface i, int a) {
						m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_FAILED);
						signal2.countDown();
					}
				})
				.setCancelable(false).show();
			}
		});

		try {
			signal2.await();
		} catch (InterruptedException e) {
			Log.e(TAG, e.toString());
		}

	}
	/**
	 * The base URL is the address of the update list itself. Each entry carries its own download
	 * URL.
	 */
	String getDownloadUrl() {  	
		return DOWNLOAD_BASE_URL;
	}


	/**
	 * Outside shipping mode, the folder is on external storage; in shipping mode, it is in the
	 * app's private files directory. This is the same folder getLocalObbFolder returns.
	 * Command-file paths are resolved against it.
	 */
	String getLocalFolder() {
		if(!isShippingMode){
			return Environment.getExternalStorageDirectory().getAbsolutePath() +"/Blade/";
		}
		else{
			return context.getFilesDir().getPath() + "/Blade/";
		}             
	}

	/**
	 * Temp downloads always go to external storage, whatever the mode.
	 */
	String getDownloadFolder() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() +"/Blade/Download/";
	}



	String getLocalDlcFolder() {
		if(!isShippingMode){
			return Environment.getExternalStorageDirectory().getAbsolutePath() +"/Blade/DLC/";
		}
		else{
			return context.getFilesDir().getPath() + "/Blade/DLC/";
		}             
	}

	String getLocalObbFolder() {
		if(!isShippingMode){
			return Environment.getExternalStorageDirectory().getAbsolutePath() +"/Blade/";
		}
		else{
			return context.getFilesDir().getPath() + "/Blade/";
		}             
	}


	/**
	 * mkdirs also creates missing parents. An existing folder is only logged.
	 */
	void createFolderRecursively(File _dir){


		if (!_dir.exists()){ 
			_dir.mkdirs();
		}
		else{
			Log.i("SB", "Folder is exist : " + _dir.getPath());
		}

	}

	void patch(){
		downloadedFiles = 0;

		File file = new File(getLocalDlcFolder());
		createFolderRecursively(file);
		createFolderRecursively(new File(getDownloadFolder()));

		String url = getDownloadUrl();    		
		// Returns "-1" when any exception occurs, so that value marks a failed fetch.
		final String jsonData = downloadJsonFromUrl(url); 


		if(jsonData.compareToIgnoreCase("-1") == 0){
			Log.e(TAG, "downloadJsonFromUrl() failed. url : " + url);
			AlertAndExit(dlc_download_failed);
		}
		else{
			// Besides the byte total, this sets both set numbers and fills fileInfos.
			// checkDownloadInfo depends on that.
			long totalDownloadSize = parseUpdateInfo(jsonData);

			if(  checkFreeSpace(totalDownloadSize) ){
				checkDownloadInfo();				

				// The total counts every listed entry and is shown as the denominator of
				// "[index/total]".
				dlc_total_count = downloadList_cmdFiles.size() + downloadList_obbFull.size() + downloadList_obbPartial.size() + downloadList_partial.size() + downloadList_full.size(); 
				boolean bContinue = true;
				// The Wi-Fi question is asked only when something is listed. With empty lists the
				// pass goes straight to saving the set number.
				if( dlc_total_count > 0 ){

					publishProgress(STEP_DOWNLOAD, 0);
					bContinue = CheckWifiStatus();
				}

				if( !bContinue){
					bParentNotified = true;
					m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
					return;
				}

				Log.i(TAG,"downloadList_cmdFiles.size=["+downloadList_cmdFiles.size()+"]");
				Log.i(TAG,"downloadList_obb.size=["+downloadList_obbFull.size()+"]");
				Log.i(TAG,"downloadList_obbPartial.size=["+downloadList_obbPartial.size()+"]");
				Log.i(TAG,"downloadList_full.size=["+downloadList_full.size()+"]");
				Log.i(TAG,"downloadList_partial.size=["+downloadList_partial.size()+"]");

				SharedPreferences sp = context.getSharedPreferences("SoulBladeLocalData", Context.MODE_PRIVATE);

				long lCheckTime = System.currentTimeMillis();

				boolean bSuccessed = true;

				// Clears any pause requested before the pass so the first download does not wait.
				bPaused= false;

				dlc_cur_index = 0;
				if( !bSkipDLCDownload ){
					for(FileInfo fi : downloadList_cmdFiles){
						dlc_cur_index++;

						// Each entry's version is stored under its file name only after it
						// succeeds. A failed entry keeps its old stored version, so
						// checkDownloadInfo lists it again on the next pass.
						if( _lSavedFileSetNo < Integer.valueOf(fi.fileVersion) ){
							bSuccessed = downloadAndProcessCmdFile(fi);

							if( isCancelled() || !bSuccessed ){
								break;
							}
							else{
								SharedPreferences.Editor edit = sp.edit();

								edit.putString(fi.dlcname, fi.fileVersion   );
								edit.commit();
							}
						}
						if( !CheckWifiStatus() ){
							bParentNotified = true;
							m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
							return;
						}
					}

					for(FileInfo fi : downloadList_obbFull){
						// A failed command file leaves bSuccessed false, so this loop exits at
						// once and the failure branch at the end of the chain reports it.
						if( isCancelled() || !bSuccessed )
							break;
						dlc_cur_index++;
						if( _lSavedFileSetNo < Integer.valueOf(fi.fileVersion) ){
							bSuccessed = downloadObbFile(fi);
							if( isCancelled() || !bSuccessed ){
								break;
							}
							else{
								SharedPreferences.Editor edit = sp.edit();
								edit.putString(fi.dlcname, fi.fileVersion   );
								edit.commit();
							}
						}
						if( !CheckWifiStatus() ){
							bParentNotified = true;
							m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
							return;
						}
					}


					// Each later list runs only if every earlier one succeeded and no cancel came.
					// Each else branch sends one failure or cancel message and returns before the
					// set number is saved.
					if(bSuccessed && !isCancelled()){
						for(FileInfo fi : downloadList_obbPartial){
							dlc_cur_index++;
							if( _lSavedFileSetNo < Integer.valueOf(fi.fileVersion) ){
								bSuccessed = downloadObbFile(fi);
								if( isCancelled() || !bSuccessed ){
									break;
								}
								else{
									SharedPreferences.Editor edit = sp.edit();

									edit.putString(fi.dlcname, fi.fileVersion   ); 
									edit.commit();
								}
							}
							if( !CheckWifiStatus() ){
								bParentNotified = true;
								m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
								return;
							}
						}

						if(bSuccessed&& !isCancelled()){
							for(FileInfo fi : downloadList_full){
								dlc_cur_index++;
								if( _lSavedFileSetNo < Integer.valueOf(fi.fileVersion) ){
									bSuccessed = downloadDLCFile(fi);
									if( isCancelled() || !bSuccessed ){
										break;
									}
									else{
										SharedPreferences.Editor edit = sp.edit();

										edit.putString(fi.dlcname, fi.fileVersion   ); 
										edit.commit();
									}
								}
								if( !CheckWifiStatus() ){
									bParentNotified = true;
									m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
									return;
								}

							}

							if(bSuccessed&&!isCancelled()){
								for(FileInfo fi : downloadList_partial){
									dlc_cur_index++;
									if( _lSavedFileSetNo < Integer.valueOf(fi.fileVersion) ){
										bSuccessed = downloadDLCFile(fi);
										if( isCancelled() || !bSuccessed ){
											break;
										}
										else{
											SharedPreferences.Editor edit = sp.edit();

											edit.putString(fi.dlcname, fi.fileVersion   ); 
											edit.commit();
										}

									}
									if( !CheckWifiStatus() ){
										bParentNotified = true;
										m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
										return;
									}
								}

								// Empty on purpose: success falls through to saving the set
								// number.
								if(bSuccessed && !isCancelled()){

								}
								else{
									// bDownloadFailed is set only by downloadEx. An unzip or
									// command-file error without a download error is therefore
									// reported as CANCELLED.
									if( bDownloadFailed ){
										AlertAndExit(dlc_download_failed);
										return;
									}
									bParentNotified = true;
									m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
									return;
								}
							}
							else{
								if( bDownloadFailed  ){
									AlertAndExit(dlc_download_failed);
									return;
								}

								bParentNotified = true;
								m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
								return;
							}
						}
						else{
							if( bDownloadFailed  ){
								AlertAndExit(dlc_download_failed);
								return;
							}

							bParentNotified = true;
							m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
							return;
						}
					}
					else{
						if( bDownloadFailed  ){
							AlertAndExit(dlc_download_failed);
							return;
						}

						bParentNotified = true;
						m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
						return;
					}
				}

				// Also reached when bSkipDLCDownload skips the loops. The next parseUpdateInfo
				// then ignores versions at or below this number.
				SharedPreferences.Editor edit = sp.edit();
				edit.putInt("FileSetNo", _lNewFileSetNo);
				edit.commit();


				long lElapsedTime = System.currentTimeMillis() - lCheckTime;
				// When the pass took under a second, for example because nothing was listed, the
				// done text stays visible for two seconds.
				if( lElapsedTime < 1000L ){	
					publishProgress(STEP_DOWNLOAD_DONE,100);
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					}
				}

			}
		}
	}

	
	/**
	 * Reads the whole body with the platform charset and joins lines without separators. Any
	 * exception returns "-1".
	 */
	String downloadJsonFromUrl(String szUrl){
		StringBuilder html = new StringBuilder();
		
		curDLCName = FILES_JSON;
		
		try {
		    URL url = new URL(szUrl);
			URLConnection conn = url.openConnection();
			
			conn.connect();			
			
	        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	        while(true){
	            String line = br.readLine();
	            if(line == null)break;
	            html.append(line);
	        }
	        br.close();
	    } catch(Exception e){
	        Log.e(TAG, "error : " + e.toString());
	        return "-1";
	    }

	    html.toString().trim();
		return html.toString();
	}

	long parseUpdateInfo(String page){
		long totalDownloadSize=0;
		try{
			JSONObject json = new JSONObject(page) ;
			
			
			JSONObject ftt = json.getJSONObject("FTT");
			
			final String _szNewFileSetNo = ftt.getString("@FileSetNo");
			_lNewFileSetNo = Integer.valueOf(_szNewFileSetNo);
			
			SharedPreferences sp = context.getSharedPreferences("SoulBladeLocalData", Context.MODE_PRIVATE);
			_lSavedFileSetNo = sp.getInt("FileSetNo", 0);
								
		 	JSONArray dlclist = ftt.getJSONArray("Update");
		 	
			if(dlclist != null) {
				
								 	
				for (int i=0;i<dlclist.length(); i++){
					JSONObject dlc = dlclist.getJSONObject(i);
					
	            	if( dlc != null){
						final String fileName		= dlc.getString("@FileName");
						final String fileSize		= dlc.getString("@FileSize");
						final String fileVersion	= dlc.getString("@FileVersion");
						final String targetFilePath	= dlc.getString("@TargetFilePath");
						final String opt			= dlc.getString("@Opt");
	 					
						if(_lSavedFileSetNo < Integer.valueOf(fileVersion) ){
							fileInfos.add( new FileInfo(fileName,  fileVersion, targetFilePath, fileSize, opt) );	
							totalDownloadSize += Long.parseLong( fileSize );						
						}
																								
	            	}
				}			
			}
		}
		catch (Exception ex){
			Log.e("SB", "parseUpdateInfo : Error - " + ex.toString());
			// the entries after the bad one are missing: keep the saved set number so the next run fetches them
			_lNewFileSetNo = _lSavedFileSetNo;
		}
		return totalDownloadSize;
	}

	/**
	 * Keeps an entry when no version is stored under its file name or the stored version differs,
	 * compared case-insensitively. Each kept entry goes to its list as a copy. Any exception is
	 * swallowed, so the lists keep whatever was added before it.
	 */
	void checkDownloadInfo(){
		try{						
			downloadList_obbFull.clear();
			downloadList_obbPartial.clear();
			downloadList_full.clear();
			downloadList_partial.clear();

			SharedPreferences sp = context.getSharedPreferences("SoulBladeLocalData", Context.MODE_PRIVATE);


			for(FileInfo fi : fileInfos){

				String fileVersion = sp.getString(fi.dlcname,  "");

				if( fileVersion =="" || fi.fileVersion.compareToIgnoreCase(fileVersion)!=0 ){

					if( fi.opt.compareToIgnoreCase("obb") == 0  ){
						downloadList_obbFull.add(new FileInfo(fi.dlcname, fi.fileVersion, fi.cdnurl, fi.fileSize, fi.opt));
					}
					else if( fi.opt.compareToIgnoreCase("obb_1") == 0  ){
						downloadList_obbPartial.add(new FileInfo(fi.dlcname, fi.fileVersion, fi.cdnurl, fi.fileSize, fi.opt));
	 
					}
					else if( fi.opt.compareToIgnoreCase("cmd") == 0  ){
						downloadList_cmdFiles.add(new FileInfo(fi.dlcname, fi.fileVersion, fi.cdnurl,fi.fileSize, fi.opt));
					}
					else{
						if( fi.opt.compareToIgnoreCase("0") == 0  )
							downloadList_full.add(new FileInfo(fi.dlcname, fi.fileVersion, fi.cdnurl, fi.fileSize, fi.opt));
						else
							downloadList_partial.add(new FileInfo(fi.dlcname, fi.fileVersion, fi.cdnurl, fi.fileSize, fi.opt));

					}
				}

			}

		}catch (Exception ignore) {	
			
		}	
		

	}	

	public boolean downloadAndProcessCmdFile(FileInfo fi){
		boolean bDownloadSuccessed = true;
		File destTempFile = new File(getDownloadFolder()+fi.dlcname);
		String srcUrl 			=  fi.cdnurl;
		if( destTempFile.exists() )
			destTempFile.delete();

		createFolderRecursively(destTempFile.getParentFile());
		bDownloadSuccessed = downloadEx(srcUrl, destTempFile);

		Log.i(TAG, "Path : "+destTempFile.getPath()+": download_success = ["+ bDownloadSuccessed+ "]");

		if( bDownloadSuccessed ){					
			try {
				BufferedReader br = new BufferedReader( new FileReader(destTempFile) );
				String line = null;
				while( ( line = br.readLine() ) != null ) {
					Log.d(TAG, "line : " + line);
					if(line.startsWith(";") || line.startsWith("#")|| line.isEmpty()) {
						continue;
					}
					else{
						// The line splits on single spaces and only the second token is used, so a
						// path cannot contain spaces. For example, "@d Textures" empties
						// <local>/Textures and then removes that folder, while "@f ../x" is
						// rejected.
						String params[] = line.split(" ");
						if(params.length >= 2) {

							// @d : delete a folder, @f : delete a file
							if(params[0].startsWith("@d")) {								
								String dir = getLocalFolder() + params[1];
								if( !isInsideFolder(getLocalFolder(), new File(dir)) ){
									Log.e(TAG, "cmd path outside local folder : " + line);
									continue;
								}
								deleteFiles( dir );
								File file = new File(dir);
								if(file.isDirectory()){
									file.delete();
								}                               
							}
							else if(params[0].startsWith("@f")) {
								String path = getLocalFolder()  + params[1];
								File file = new File(path);
								if( !isInsideFolder(getLocalFolder(), file) ){
									Log.e(TAG, "cmd path outside local folder : " + line);
									continue;
								}
								file.delete();
							}
							else{
								Log.d(TAG, "cmd : " + line);					
								continue;
							}
						}

					}
				}
				br.close();
			} catch (IOException e) {
				bDownloadSuccessed = false;
				destTempFile.delete();
			}
			finally{
				// The temp file is removed whether reading succeeded or not.
				destTempFile.delete();
			}

			++downloadedFiles;
		}

		return bDownloadSuccessed;
	}

	/**
	 * Reuses a temp file only when its length equals the listed size. Otherwise downloadEx appends
	 * to the existing partial file. For example, "DLC_Map01.zip" is shown as "Map01". With opt
	 * "obb", folders listed in the archive are emptied before extraction; with "obb_1", files are
	 * laid over what is there.
	 */
	public boolean downloadObbFile(FileInfo fi){
		boolean bDownloadSuccessed = true;
		File destTempFile = new File(getDownloadFolder()+fi.dlcname);
		String srcUrl 			=  fi.cdnurl;
		
		curDLCName  = fi.dlcname.replace(DLC_FILE_EXT,"").replace("DLC_","");
		
		bDownloadSuccessed = false;

		if( destTempFile.exists() ){
			long lSize = destTempFile.length();
			if( Long.valueOf(fi.fileSize)  == lSize)
				bDownloadSuccessed = true;			
		}

		if( !bDownloadSuccessed ){
			createFolderRecursively(destTempFile.getParentFile());
			bDownloadSuccessed = downloadEx(srcUrl, destTempFile);
		}

		Log.i(TAG, "Path : "+destTempFile.getPath()+": download_success = ["+ bDownloadSuccessed+ "]");

		if( bDownloadSuccessed ){
			String fromPath = destTempFile.getPath();

			if( bDownloadSuccessed && fromPath.toLowerCase().endsWith(DLC_FILE_EXT) ){
				String toDir =  getLocalObbFolder();

				String szFilePath = destTempFile.getName();

				boolean bNeedFolderClear;

				if( fi.opt.compareToIgnoreCase("obb") == 0 )
					bNeedFolderClear = true;
				else
					bNeedFolderClear = false;


				if( !unpackZip( toDir, fromPath, bNeedFolderClear ) ){
					bDownloadSuccessed = false;
					Log.e(TAG, "unzip failed : " + fromPath);
				}
			}

			// After a cancel, the temp file is kept so the next pass can resume it.
			if( !isCancelled() )
				destTempFile.delete();

			++downloadedFiles;

		}

		return bDownloadSuccessed;
	}

	/**
	 * Works like downloadObbFile, but unpacks into the DLC folder and empties folders only when
	 * opt is "0". It relies on patch having already created the download folder.
	 */
	public boolean downloadDLCFile(FileInfo fi) {
		boolean bDownloadSuccessed = true;

		File destTempFile = new File(getDownloadFolder()+fi.dlcname);
		String srcUrl 			=  fi.cdnurl;

		curDLCName  = fi.dlcname.replace(DLC_FILE_EXT,"").replace("DLC_","");

		bDownloadSuccessed = false;

		if( destTempFile.exists() ){
			long lSize = destTempFile.length();
			if( Long.valueOf(fi.fileSize)  == lSize)
				bDownloadSuccessed = true;			
		}

		if( !bDownloadSuccessed )
			bDownloadSuccessed = downloadEx(srcUrl, destTempFile);

		Log.i(TAG, "Path : "+destTempFile.getPath()+": download_success = ["+ bDownloadSuccessed+ "]");

		if( bDownloadSuccessed ){

			String fromPath = destTempFile.getPath();

			if( bDownloadSuccessed && fromPath.toLowerCase().endsWith( DLC_FILE_EXT ) ){
				String toDir =  getLocalDlcFolder();

				String szFilePath = destTempFile.getName();

				boolean bNeedFolderClear;

				if( fi.opt.compareToIgnoreCase("0") == 0 )
					bNeedFolderClear = true;
				else
					bNeedFolderClear = false;


				if( !unpackZip( toDir, fromPath, bNeedFolderClear ) ){
					bDownloadSuccessed = false;
					Log.e(TAG, "unzip failed : " + fromPath);
				}
			}

			if( !isCancelled() )
				destTempFile.delete();

			++downloadedFiles;

		}

		return bDownloadSuccessed;
	}

	private long lTotalFileSize =0;
	private long lCurrentDownloadSize =0;

	/**
	 * Opens the file, seeks to its end, and asks for the bytes from that offset onward, so the
	 * server's content length is the remaining size. For example, with 3,145,728 bytes on disk and
	 * 7,340,032 remaining, the total is 10,485,760, shown as "[3MB/10MB]". A length of zero or
	 * less (unknown or empty) counts as a failure.
	 */
	public boolean downloadEx(String downloadUrl,File downloadFile) {
		Log.i("downloadEx", "downloadFile: " + downloadFile);

	 
		try {
			if (!downloadFile.exists()){
				downloadFile.createNewFile();
			}
			
		    RandomAccessFile output = new RandomAccessFile(downloadFile.getAbsolutePath(),"rw");
		    
		    long fileSize = output.length();

		    output.seek(fileSize);
			publishProgress(STEP_DOWNLOAD, 0);
						
			URL url = new URL(downloadUrl);
		    URLConnection conn = url.openConnection();
		    conn.setUseCaches(false);
		    // resume from the end of the partially downloaded file
		    conn.setRequestProperty("Range", "bytes=" + String.valueOf(fileSize) + "-");
		     
		    
		    conn.connect();
		    
			conn.setConnectTimeout(2000);
			conn.setReadTimeout(2000);
			
	     	int nRemainDataSize = conn.getContentLength();
	     	
			double lenghtOfFile = (int)fileSize + nRemainDataSize;

			Log.i("downloadEx", "nRemainDataSize:" + nRemainDataSize + " CurFileSize:"+fileSize +" totalfilesize:"+lenghtOfFile);
			
			//byte to MB
			lTotalFileSize = (nRemainDataSize + fileSize)/1024/1024;
			// Whole-megabyte division can give 0 for files under 1 MB. The text then shows 1
			// instead.
			if( lTotalFileSize < 1 )
				lTotalFileSize = 1;
			
			lCurrentDownloadSize = fileSize/1024/1024;
			if( lCurrentDownloadSize < 1 )
				lCurrentDownloadSize = 1;
			
			if( nRemainDataSize > 0  ){
			  
				byte data[] = new byte[1024 * 32];
			    InputStream input = conn.getInputStream();
				    
			    int nCount = 0;
			    double currentDownSize = fileSize;
			    int progressValue = 0;
			    
			    while (true)
			    {
			        int count = input.read(data);
			        if (count == -1) {
			            break;
			        }
			        
			        currentDownSize += count;

			        // Progress and the pause check happen only when the whole percent changes.
			        // That means at most about 100 times per file, not once per 32 KB read.
			        int curValue = (int) (currentDownSize/lenghtOfFile * 100);
			        if( progressValue != curValue ){
			        	
			        	lCurrentDownloadSize = (long)(currentDownSize/1024/1024.);
			        	if( lCurrentDownloadSize < 1 )
			        		lCurrentDownloadSize = 1;
			        	
			        	progressValue =  curValue;
			        	publishProgress(STEP_DOWNLOAD, progressValue);
			        	Log.i(TAG, "downloading... percentage=["+curValue+"]");
			        	
			            if(!checkPaused()){
			                break;
			            }			        	
			        }
			        
			        output.write(data, 0, count);
			        
					++nCount; 				
					// A cancel leaves the written bytes on disk for a later resume.
					if(isCancelled())  
						break;
		        
				}
				if (input != null)
					input.close();                
				if (output != null)
					output.close();
				
				// A cancel returns false without setting bDownloadFailed, so patch reports it as
				// cancelled.
				if(isCancelled()){
					return false;
				}	
			    
				publishProgress(STEP_DOWNLOAD, 100);
			}
			else {				
				publishProgress(STEP_DOWNLOAD, 100);
				bDownloadFailed = true;
				return false;
			}
								
		} catch (Exception e) {
			Log.e("SB", e.toString(), e);
			bDownloadFailed = true;
			return false;
		} 

		return true;
	}

	/**
	 * Logs each line of a UTF-8 file with its line number. Errors are ignored.
	 */
	public void catDownloadedInfos(String filepath){
		try{
			FileInputStream fs =  new FileInputStream (filepath);
			BufferedReader br = new BufferedReader(new InputStreamReader(fs, Charset.forName("utf-8")));

			int i = 0;
			while(true)
			{
				String line = br.readLine();
				if(line == null) break;
				Log.i(TAG, ++i + " : " + line);
			}
			br.close();
		}catch(Exception ignore){

		}
	}

	/**
	 * Recursively logs every file path under root. A missing or non-directory root gives a null
	 * listing and returns.
	 */
	private void dumpDirFiles(String root) 
	{
		File dir = new File(root);
		File[] fileList = dir.listFiles();
		if(fileList == null){
			return;
		}
		try { 
			for(int i=0;i<fileList.length;i++) 
			{ 
				File file = fileList[i]; 
				if(file == null) {
					break;
				}
				if(file.isFile()){
					Log.i(TAG, "dumpDirfiles : " + file.getPath());
				}else if(file.isDirectory()){
					dumpDirFiles(file.getCanonicalPath().toString()); 
				} 
			} 
		} catch(IOException e) {
			;
		}
	}

	/**
	 * Deletes everything under root, depth first, but not root itself. A missing or non-directory
	 * root gives a null listing and returns at once.
	 */
	private void deleteFiles(String root) 
	{
		File dir = new File(root);
		File[] fileList = dir.listFiles();
		if(fileList == null){
			return;
		}

		try { 
			for(int i=0;i<fileList.length;i++) 
			{ 
				File file = fileList[i]; 
				if(file == null) {
					break;
				}

				if(file.isFile()){
					Log.i(TAG, "deleted file : " + file.getPath());
					file.delete();
				}else if(file.isDirectory()){
					deleteFiles(file.getCanonicalPath().toString()); 
					file.delete();
				} 
			} 
		} catch(IOException e) {
			;
		}
	}

	/**
	 * Returns 0 when the archive cannot be opened.
	 */
	private int getZipEntryCount(String zipfilepath) {
		int count;
		count = 0;
		try {
			ZipFile zipfile = new ZipFile(zipfilepath);
			count = zipfile.size();
			zipfile.close();
		}
		catch (Exception ignore){

		}
		return count;	
	}

	/**
	 * Sums the uncompressed sizes of all entries for unzip progress. An entry with an unknown size
	 * adds -1, and any error returns 0.
	 */
	private long getUncompressedSize(String zipfilepath) {

		long lTotalSize = 0;
		try {
			ZipFile file = new ZipFile(zipfilepath);
			Enumeration<? extends ZipEntry> entries = file.entries();
			while (entries.hasMoreElements()){
				ZipEntry entry = entries.nextElement();
				lTotalSize += entry.getSize();

			}
			file.close();
		} catch (Exception ignore) {

		}
		return  lTotalSize;
	}

	/**
	 * Canonical paths resolve ".." and links before the prefix test. Adding the separator keeps
	 * "/x/Blade2" from counting as inside "/x/Blade". Canonicalization errors are thrown to the
	 * caller.
	 */
	private boolean isInsideFolder(String baseDir, File target) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String dest = target.getCanonicalPath();
		return dest.equals(base) || dest.startsWith(base + File.separator);
	}

	/**
	 * Streams the entries into toDir. An entry that would land outside toDir throws, which makes
	 * this return false; files extracted before it stay. Progress is measured in uncompressed
	 * bytes across the whole archive. For example, 40 MB written out of 200 MB gives 20.
	 */
	private boolean unpackZip(String toDir, String fromPath, boolean bNeedFolderClear)
	{
		InputStream is;
		ZipInputStream zis;
		try 
		{      
			int entryCount = getZipEntryCount(fromPath);
			double totalUncompressedSize = getUncompressedSize(fromPath);

			String filename;
			is = new FileInputStream(fromPath);
			zis = new ZipInputStream(new BufferedInputStream(is));          
			ZipEntry ze;
			byte[] buffer = new byte[1024 * 100];
			int count;
			String path = toDir;

			publishProgress(STEP_UNZIP, 0);

			int progressbarValue = 0;
			double curReadSize = 0;

			// Cancel is checked between entries as well as inside the copy loop.
			while ((ze = zis.getNextEntry()) != null && !isCancelled()) 
			{
				filename = ze.getName();

				if( !isInsideFolder(path, new File(path + filename)) ){
					throw new IOException("zip entry outside target folder : " + filename);
				}

				// With folder clearing on, every directory entry has its existing contents deleted
				// before it is recreated.
				if( bNeedFolderClear && ze.isDirectory() ){
					String dir = path + filename;
					deleteFiles(dir);
				}

				if (ze.isDirectory()) {
					File fmd = new File(path + filename);
					fmd.mkdirs();
					continue;
				}


				// an archive may list its files without their folders
				new File(path + filename).getParentFile().mkdirs();
				FileOutputStream fout = new FileOutputStream(path + filename);
				BufferedOutputStream bufout = new BufferedOutputStream(fout);

				while ((count = zis.read(buffer)) != -1) {
					bufout.write(buffer, 0, count);
					curReadSize += count;

					int percentage = (int)(curReadSize/totalUncompressedSize*100.);				

					if( progressbarValue != percentage ){	
						progressbarValue = percentage;
						publishProgress(STEP_UNZIP, percentage);

						Log.i(TAG, "filename=["+filename + "] unzip["+percentage+"]");

						if(!checkPaused()){
							// A cancel seen while paused stops this entry part way. The outer loop
							// then ends on isCancelled and the method returns false.
							break;
						}
					}

					if(isCancelled()){
						break;
					}	
				}

				bufout.flush();
				bufout.close();
				fout.flush();
				fout.close();
				zis.closeEntry();
			}
			zis.close();
			if(isCancelled()){
				return false;
			}

			publishProgress(STEP_UNZIP, 100);    	
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			return false;
		}

		return true;
	}
}
