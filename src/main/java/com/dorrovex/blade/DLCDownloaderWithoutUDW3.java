/*
 * Runs one background DLC update pass. It fetches server state and an update list as JSON, picks
 * which archives this device still lacks, downloads each one with resume support into a temporary
 * folder, and unpacks it into the local DLC or OBB folder. Configuration arrives in onPreExecute
 * from the launching Activity's intent, and patch then drives every step on the worker thread.
 * Steps that need the user (Wi-Fi warning, low space, failure alerts) post a dialog to the UI
 * thread and block the worker on a CountDownLatch until a button is pressed. Progress goes through
 * publishProgress as (step, percent) pairs to onProgressUpdate. The outcome reaches the parent
 * only as Handler messages; bParentNotified keeps onPostExecute from adding a done message after a
 * cancel, failure or low-space message.
 */
package com.dorrovex.blade;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The String arguments of execute are ignored, each progress update carries a step code and a
 * percentage, and the Integer result is not used to report success.
 */
public class DLCDownloaderWithoutUDW3 extends AsyncTask<String, Integer, Integer> {

	final String TAG = "UE3";
	private String APP_NAME = "";
	/**
	 * Fetched from the CDN root without a version segment, and only when the platform type selects
	 * the version-info flow.
	 */
	private String VERION_INFO_JSON = "versionInfo.json";
	private String UPDATE_INFO_JSON = "updateInfo.json";
	/**
	 * Only downloaded files ending in this extension are unpacked, and it is also stripped from
	 * the name shown during unpacking.
	 */
	private String DLC_FILE_EXT = ".zip";
	
	/**
	 * Filled by parseUpdateInfo with every candidate entry, then split by classifyDownloadInfo
	 * into the lists below, which patch and downloadAdditionDLCGroup walk in a fixed order.
	 */
	public List<FileInfo> fileInfos = new ArrayList<FileInfo>();
	private List<FileInfo> downloadList_full = new ArrayList<FileInfo>();
	private List<FileInfo> downloadList_partial = new ArrayList<FileInfo>();
	private List<FileInfo> downloadList_obbFull = new ArrayList<FileInfo>();
	private List<FileInfo> downloadList_obbPartial = new ArrayList<FileInfo>();

	private List<FileInfo> downloadList_Optional_full = new ArrayList<FileInfo>();
	private List<FileInfo> downloadList_Optional_partial = new ArrayList<FileInfo>();

	/**
	 * Delete commands from the update list whose fgid is newer than the saved file set; patch runs
	 * them before any download.
	 */
	private List<DLCCommand> downloadList_cmdList = new ArrayList<DLCCommand>();
	/**
	 * Replaced by the intent extra when one is given; it selects which server handshake patch
	 * performs.
	 */
	private int servicePlatformType = SBUtil.SERVICE_PLATFORM_WITH_UDW;
	/**
	 * Volatile because the UI thread sets it through the lifecycle hooks while the worker polls it
	 * in checkPaused.
	 */
	private volatile boolean bPaused = false;	// 일시정지 이벤트
	private boolean bDestroying = false;	// 앱 종료 중
	private int downloadedFiles = 0;		// Download Completed Files.
	private boolean isShippingMode = false;
	private boolean bSkipDLCDownload = false;	// dlc 다운로드 skip 여부

	/**
	 * Set by download and unpackZip; the failure paths read it to choose a failure alert over a
	 * plain cancel.
	 */
	private boolean bDownloadFailed = false;	// 다운로드 실패
	/**
	 * Set when an I/O error message contains ENOSPC; it also stops the retry loop in downloadEx at
	 * once.
	 */
	private boolean bNeedMoreSpace = false;		// 다운로드시 free space 부족
	private boolean bParentNotified = false;	// a cancel, failure or low-space message went to the parent: no "done" follows it
	/**
	 * Recorded by CheckWifiStatus and shown only as the [WiFi]/[NON-WiFi] tag in non-shipping
	 * progress text.
	 */
	private boolean bWifiEnabled = false;

	/**
	 * Written by dialog click handlers on the UI thread and read by the worker after the latch
	 * releases, so its value is the user's last choice.
	 */
	private boolean bContinue = false;

	/**
	 * Step codes passed as the first publishProgress value; onProgressUpdate picks the status text
	 * by them.
	 */
	private int STEP_DOWNLOAD = 1;
	private int STEP_UNZIP = 2;
	private int STEP_DOWNLOAD_DONE = 3;

	String dlc_downloading = "";
	String dlc_download_done = "";
	String dlc_unzipping = "";
	String dlc_waitfor_seconds = "";
	String dlc_percentage_info = "";
	String dlc_download_failed = "";
	String dlc_download_failed_need_more_space = "";
	String dlc_download_failed_alert = "";
	String dlc_download_failed_geturl = "";

	/**
	 * Position and size of the current file list, shown as [index/total]; skipped entries still
	 * advance the index.
	 */
	int dlc_cur_index = 0;
	int dlc_total_count = 0;

	/**
	 * The saved set number comes from the "FileSetNo" preference and the new one from the update
	 * list; entries at or below the saved number count as already installed.
	 */
	int _lSavedFileSetNo = 0;
	int _lNewFileSetNo = 0;
	/**
	 * Both are whole megabytes clamped to at least 1, so a 300 KB file shows as [1MB/1MB].
	 */
	private long lTotalFileSize = 0; // MB
	private long lCurrentDownloadSize = 0; // MB

	public String FGID = "";
	public String JSON_VERSION = "";
	public String SERVICE_STATE = "";
	public String AUTH_SERVER = "";
	public String NOTICE = "";

	private String szTextureFormat = "";
	private String SERVICE_STATE_CHECK_URL = "";
	private String DOWNLOAD_CDN_URL = "";

	private String szBundleId = "";
	private String szVersion = "";
	private String szType = "";
	private String szLang = "";
	private String szFgid = "";
	private String szServiceType = "";
	private String szPlatform = "";
	private String szMarketType = "";
	private String szUid = "";

	private String szUrlForUDW = "";
	private String szUpdateInfoForUDW = "";
	/**
	 * A comma-separated list of name prefixes; when non-empty, patch downloads only the matching
	 * optional entries.
	 */
	private String szAdditionalDownloadTarget = "";	// 추가 다운로드 DLC Target

	/**
	 * Base for every file request: the versioned CDN root plus "/" plus FGID, set in patch before
	 * any download starts.
	 */
	private String DOWNLOAD_URL = "";

	/**
	 * Holds the character code of the first letter of szType; an entry is for this device only if
	 * its type starts with the same character, or with '0', 'n' or 'N'.
	 */
	private int nRendererType = 0;

	private String szInstalledStorageInfo = "";
	private AlertDialog dlg = null;

	private String TAG_SB_LOCAL_DATA = "SoulBladeLocalData";
	private String TAG_INSTALLED_STORAGE_INFO = "SB_InstalledStorage";

	/**
	 * Shown in brackets on the unpack status line in non-shipping mode; it holds the JSON path or
	 * the file name being processed.
	 */
	private String curDLCName = "";
	
	private int TIMEOUT_CONNECTION = 15 * 1000; // 15 sec
	private int TIMEOUT_READ = 15 * 1000; // 15 sec

	private Activity context;
	/**
	 * Root for the temporary download folder, for the free-space check and, outside shipping mode,
	 * for the DLC and OBB folders.
	 */
	private String PREFER_EXTERNAL_PATH = "";

	/**
	 * Set by the storage dialog click handler; -1 means nothing was chosen.
	 */
	private int selectedIndex = -1;

	ImageView m_DownLoadBar;
	TextView m_DownLoadDisplay;
	TextView m_DownLoadDisplay1;
	TextView m_DownLoadPercent;

	ViewGroup.MarginLayoutParams m_lp;
	/**
	 * Full bar width captured once in SetDisplayConfig; each progress update scales m_lp.width
	 * from it.
	 */
	int m_nWidth;

	Handler m_ParentCallBackHandler;

	public DLCDownloaderWithoutUDW3(Activity _context, Handler handler) {
		context = _context;
		m_ParentCallBackHandler = handler;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// Runs on the UI thread before doInBackground, so every field read later by the worker is
		// filled here.
		Intent intent = context.getIntent();
		if (intent != null) {
			APP_NAME = intent.getExtras().getString("app_name");
			servicePlatformType = intent.getExtras().getInt("servicePlatformType", servicePlatformType);
			PREFER_EXTERNAL_PATH = intent.getExtras().getString("preferExternalPath");
			if (PREFER_EXTERNAL_PATH == null || PREFER_EXTERNAL_PATH.isEmpty()) {
				// With no preferred path, primary external storage is used for downloads and,
				// outside shipping mode, for the DLC folder.
				PREFER_EXTERNAL_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
			}
			isShippingMode = intent.getExtras().getBoolean("isShippingMode");
			bSkipDLCDownload = intent.getExtras().getBoolean("dlc_skip_download");
			SERVICE_STATE_CHECK_URL = intent.getExtras().getString("szServiceStateUrl");
			DOWNLOAD_CDN_URL = intent.getExtras().getString("szCDNDownloadUrl");
			szBundleId = intent.getExtras().getString("szBundleId");
			szVersion = intent.getExtras().getString("szVersion");
			szType = intent.getExtras().getString("szType");
			szLang = intent.getExtras().getString("szLang");
			szFgid = intent.getExtras().getString("szFgid");
			szAdditionalDownloadTarget = intent.getExtras().getString("sz@_");	// 추가 DLC 다운로드 지원 용도

			// For example, a szType starting with 'x' keeps only entries whose type starts with
			// 'x', '0', 'n' or 'N'.
			nRendererType = szType.charAt(0);

			szMarketType = intent.getExtras().getString("szMarketType");
			szServiceType = intent.getExtras().getString("szServiceType");

			// Only the AGW query needs platform and uid, and only the UDW flow needs its two URLs.
			if (servicePlatformType == SBUtil.SERVICE_PLATFORM_WITH_AGW) {
				szPlatform = intent.getExtras().getString("szPlatform");
				szUid = intent.getExtras().getString("szUid");
			} else if (servicePlatformType == SBUtil.SERVICE_PLATFORM_WITH_UDW) {
				szUrlForUDW = intent.getExtras().getString("urlForUDW");
				// Null is turned into empty so that patch can test with isEmpty and skip the UDW
				// handshake.
				if (szUrlForUDW == null) szUrlForUDW = "";
				szUpdateInfoForUDW = intent.getExtras().getString("updateInfoForUDW");
				if (szUpdateInfoForUDW == null) szUpdateInfoForUDW = "";
			}
		}

		Resources res = context.getResources();
		if (res != null) {
			dlc_downloading = res.getString(R.string.dlc_downloading );
			dlc_download_done = res.getString(R.string.dlc_download_done );
			dlc_unzipping = res.getString(R.string.dlc_unzipping);
			dlc_download_failed = res.getString(R.string.dlc_download_failed);
			dlc_download_failed_alert = res.getString(R.string.dlc_download_failed_alert);
			dlc_download_failed_geturl = res.getString(R.string.dlc_download_failed_geturl);
			dlc_download_failed_need_more_space = res.getString(R.string.dlc_download_failed_need_more_space);
			// The first element becomes the second status line; a shorter array leaves both
			// strings empty.
			String params[] = (String[])res.getStringArray(R.array.dlc_downloading_percentage_info);

			if (params.length >= 2) {
				dlc_waitfor_seconds = params[0];
				dlc_percentage_info = params[1];
			}
		}
	}

	@Override
	protected Integer doInBackground(String... params) {
		bDestroying = false;
		bDownloadFailed = false;
		bNeedMoreSpace = false;

		patch();

		return 1;
	}

	/**
	 * Blocks the calling thread until the user taps an item, so it must run on a worker thread; if
	 * it ran on the UI thread, the await would stop the dialog from ever showing.
	 */
	private String SelectStorage() {
		// The latch is needed to obtain the result after the item is clicked
		final CountDownLatch signal = new CountDownLatch(1);

		// Labels are built before the dialog so that the click handler and the return value index
		// the same array.
		final CharSequence[] items = SBUtil.SelectStorage(context);

		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (dlg != null) {
					dlg = null;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Select Storage");
				builder.setSingleChoiceItems(items, -1 /* No item selected */,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int item) {

								selectedIndex = item;
								// Dismissing before countDown closes the dialog before the waiting
								// thread goes on.
								dlg.dismiss();
								signal.countDown();
							}
						});
				dlg = builder.create();
				dlg.show();
			}
		});

		try {
			signal.await();
		} catch (InterruptedException e) {
			Log.e(TAG, e.toString());
		}

		// Returns the label text before its first space, or an empty string when no choice was
		// recorded.
		return selectedIndex != -1 ? items[selectedIndex].toString().split(" ")[0] : "";
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		int step = progress[0];
		int percentage = progress[1];
		// Out-of-range values show as a full bar; unpackZip can produce a huge value when an
		// archive reports zero total size.
		if (percentage > 100 || percentage < 0) {
			percentage = 100; // 방어코드
		}
		String strDownloadSizeInfo = " [" + lCurrentDownloadSize + "MB/" + lTotalFileSize + "MB]";
		String strCurrentFileInfo = " [" + dlc_cur_index + "/" + dlc_total_count + "]";
		String strWifiModeInfo = " [WiFi]";
		if (!bWifiEnabled) {
			strWifiModeInfo = " [NON-WiFi]";
		}
		String line1 = "";
		String line2 = "";

		S: {
			if (step == STEP_DOWNLOAD) {
				// The second line shows the MB counters, for example " [12MB/40MB]" after the wait
				// text.
				line2 = dlc_waitfor_seconds + strDownloadSizeInfo;
				if (isShippingMode) {
					line1 = dlc_downloading + strCurrentFileInfo;
				}
				else {
					// The non-shipping text also shows the set transition, for example "[3]->[5]"
					// when moving from saved set 3 to new set 5.
					String strFrom = "[" + _lSavedFileSetNo + "]";
					String strTo = "[" + _lNewFileSetNo + "]";
					line1 = dlc_downloading + strCurrentFileInfo + " " + strFrom + "->" + strTo + strWifiModeInfo;
				}
				SetDownloadStatusText(line1, line2);
				break S;
			}

			// Reached only for the unpack and done steps; the name in parentheses tells which
			// archive or JSON is in work.
			line2 = dlc_waitfor_seconds;
			if (!isShippingMode) {
				line2 += " (" + curDLCName + ")";
			}

			if (step == STEP_UNZIP) {
				if (isShippingMode) {
					line1 = dlc_unzipping + strCurrentFileInfo;
				}
				else {
					String strFrom = "[" + _lSavedFileSetNo + "]";
					String strTo = "[" + _lNewFileSetNo + "]";
					line1 = dlc_unzipping + strCurrentFileInfo + " " + strFrom + "->" + strTo;
				}
				SetDownloadStatusText(line1, line2);
				break S;
			}

			if (step == STEP_DOWNLOAD_DONE) {
				SetDownloadStatusText(dlc_download_done, "");
				break S;
			}
		}

		// The bar is resized only after SetDisplayConfig; for example, a captured width of 600 at
		// 45% gives a width of 270.
		if (m_DownLoadBar != null && m_lp != null && m_DownLoadPercent != null) {
			m_lp.width = m_nWidth * percentage / 100;
			m_DownLoadBar.setLayoutParams(m_lp);

			String szPercent = percentage + "%";
			m_DownLoadPercent.setText(szPercent);
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (isShippingMode == false) {
			Log.i(TAG, "onPostExecute : result=[" + result + "]");
		}
		if (bParentNotified == false) {
			m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_DONE);
		}
	}

	@Override
	protected void onCancelled() {
		if (isShippingMode == false) {
			Log.i(TAG, "onCancelled : context=[" + context + "]");
		}
		m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
	}

	public void wakeUp() {
		if (isShippingMode == false) {
			Log.w(TAG, " bPaused=[" + bPaused + "]");
		}
		bPaused = false;
	}

	public void pause() {
		bPaused = true;
	}

	/**
	 * Spins in 500 ms sleeps while paused. It returns false only when the task is cancelled during
	 * the wait, and the download and unpack loops break on that.
	 */
	private boolean checkPaused() {
		if (bPaused) {
			try {
				while (bPaused) {
					Log.e(TAG, "waiting for bPaused...");
					Thread.sleep(500); // 500 msec

					if (this.isCancelled()) {
						Log.e(TAG, "CANCEL detected...");
						return false;
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			Log.e(TAG, "unlocked bPaused...");
		}

		return true;
	}

	public void onResume() {
		wakeUp();
	}

	public void onPause() {
		pause();
	}

	public void onStop() {
		pause();
	}

	/**
	 * cancel(true) interrupts the worker and makes isCancelled true, which every download and
	 * unpack loop checks.
	 */
	public void onDestroy() {
		bDestroying = true;

		cancel(true);
	}
	
    public void SetTextViewInfo(TextView tv1, TextView tv2) {

    	m_DownLoadDisplay = tv1;
    	m_DownLoadDisplay1 = tv2;
    }
    
    /**
     * Must be called before the first progress update: onProgressUpdate overwrites m_lp.width, so
     * a later call would capture an already shrunk width as the full one.
     */
    public void SetDisplayConfig(TextView pDownLoadPercent, ImageView pDownLoadBar, ViewGroup.MarginLayoutParams pIp) {

    	m_DownLoadPercent = pDownLoadPercent;
		m_DownLoadBar = pDownLoadBar;
		m_lp = pIp;
		m_nWidth = m_lp.width;

    }    
    
    /**
     * Runs only from onProgressUpdate, so the views are touched on the UI thread.
     */
    private void SetDownloadStatusText(final String szDisplay, final String szDisplay1) {

    	if (m_DownLoadDisplay != null) {
			m_DownLoadDisplay.setText(szDisplay);
		}
		
		if (m_DownLoadDisplay1 != null) {
			m_DownLoadDisplay1.setText(szDisplay1);
		}
    }

    /**
     * Logs every stored key and value of the local-data preferences.
     */
    private void debugPrint_SharedPreferenceAll() {
		SharedPreferences sp = context.getSharedPreferences(TAG_SB_LOCAL_DATA, Context.MODE_PRIVATE);
		Map<String, ?> keys = sp.getAll();

		for(Map.Entry<String, ?> entry : keys.entrySet()) {
			Log.d("SharedPreferences", entry.getKey() + " : " + entry.getValue().toString());
		}
	}

	/**
	 * Tests the stored install location. If it is not mounted, the worker waits for the user to
	 * acknowledge a dialog and the method returns false; otherwise it returns true without a
	 * dialog.
	 */
	private boolean checkMounted_ExternalStorage(final String storageName) {

		bContinue = true;
		if (SBUtil.isMounted_SecondaryExternalMemory(szInstalledStorageInfo) == false) {

			final CountDownLatch signal = new CountDownLatch(1);
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder alert_confirm = new AlertDialog.Builder(context);
					alert_confirm.setMessage(context.getString(R.string.external_sdcard_not_mounted))
							.setCancelable(false)
							.setPositiveButton(context.getString(R.string.ok_button),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											bContinue = false;
											signal.countDown();
										}
									}
							);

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
		return bContinue;
	}



	private boolean isEnabledWifiConnection(Context context) {

		ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetwork = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);


		if (wifiNetwork != null && wifiNetwork.isConnected()) {
			return true;
		}

		return false;
	}

	/**
	 * With Wi-Fi connected it returns true at once. Otherwise the worker waits on a continue/stop
	 * dialog whose handlers set bContinue before releasing the latch.
	 */
	private boolean CheckWifiStatus() {

		final CountDownLatch signal = new CountDownLatch(1);
		bWifiEnabled = isEnabledWifiConnection(context);

		if (bWifiEnabled == false) {
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder alert_confirm = new AlertDialog.Builder(context);
					alert_confirm.setMessage(context.getString(R.string.wifi_disabled))
							.setCancelable(false)
							.setPositiveButton(context.getString(R.string.dlc_download_continue),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Log.e(TAG, "OK");
											bContinue = true;
											signal.countDown();
										}
									}
							).setNegativeButton(context.getString(R.string.dlc_download_stop),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Log.e(TAG, "No");
											bContinue = false;
											signal.countDown();
										}
									}
							);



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
		else {
			bContinue = true;
		}
		return bContinue;
	}

	/**
	 * The local bContinue hides the field of the same name. The check compares the required size
	 * against free space under PREFER_EXTERNAL_PATH, and on shortage it shows a dialog whose OK
	 * button sends the low-space message.
	 */
	private boolean checkFreeSpace(final long totalDownloadSize) {
		boolean bContinue = true;

		final CountDownLatch signal = new CountDownLatch(1);
		long lLocalFreeSpace = SBUtil.getFreeSpaceForStorage(PREFER_EXTERNAL_PATH);
		if (!isShippingMode) {
			Log.i(TAG, "lDownloadFileSize:" + totalDownloadSize + " lLocalFreeSpace:" + lLocalFreeSpace);
		}

		if (totalDownloadSize > lLocalFreeSpace ) {

			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					String message = "[Warning] LOW_SPACE!!!";

					Resources res = context.getResources();
					if (res != null) {
						// The second string's {$SIZE$} placeholder is replaced by the formatted
						// required size and appended to the first string; a shorter array keeps
						// the fixed warning text.
						String[] params = res.getStringArray(R.array.dlc_low_space);
						if (params.length >= 2) {
							String szNeedStorage = SBUtil.memoryFormatter(totalDownloadSize);
							String szDLCSpaceMessage = params[1].replace("{$SIZE$}", szNeedStorage);

							message = params[0] + szDLCSpaceMessage;
						}
					}


					new AlertDialog.Builder(context).setTitle(APP_NAME).setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface i, int a) {

							m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_NEED_MORE_SPACE);
							signal.countDown();
						}

					}).setCancelable(false).show();
				}
			});

			try {
				signal.await();
			} catch (InterruptedException e) {
				Log.e(TAG, e.toString());
			}

			// The parent has already been told, so patch must stop without sending anything
			// further.
			bContinue = false;
			bParentNotified = true;
		}

		return bContinue;
	}

	/**
	 * Marks the parent as notified before the dialog is shown, sends the failure message when OK
	 * is pressed, and blocks the worker until then.
	 */
	private void AlertAndExit(final String szMessage) {
		final CountDownLatch signal = new CountDownLatch(1);
		bParentNotified = true;

		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				new AlertDialog.Builder(context).setTitle(APP_NAME).setMessage(szMessage).setPositiveButton("OK", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface i, int a) {

						m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_FAILED);

						signal.countDown();
					}

				}).setCancelable(false).show();
			}
		});

		try {
			signal.await();
		} catch (InterruptedException e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Blocks the worker until the user presses OK and sends nothing to the parent.
	 */
	private void AlertAndContinue(final String szMessage) {
		final CountDownLatch signal = new CountDownLatch(1);

		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				new AlertDialog.Builder(context).setTitle(APP_NAME).setMessage(szMessage).setPositiveButton("OK", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface i, int a) {

						signal.countDown();
					}

				}).setCancelable(false).show();
			}
		});

		try {
			signal.await();
		} catch (InterruptedException e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Joins the CDN root with bundle, service type, market type and an optional version. For
	 * example, root R, bundle B, service S, market M and version V give "R/B/S/M/V", and without a
	 * version "R/B/S/M".
	 */
	String getDownloadUrl(String version) {

		String url = DOWNLOAD_CDN_URL + "/"
				+ szBundleId + "/"
				+ szServiceType + "/"
				+ szMarketType;

		if (version != null && !version.isEmpty()) {
			url += "/" + version;
		}

		if (isShippingMode == false) {
			Log.i(TAG, "url = " + url);
		}
		return url;
	}

	void setPreferExternalPath(String externalPath) {
		PREFER_EXTERNAL_PATH = externalPath;
	}
	String getDownloadFolder() {
		return PREFER_EXTERNAL_PATH + "/" + "Blade" + "/Download/";
	}

	String getLocalDlcFolder() {
		// Shipping builds keep DLC files in the app's internal files folder and other builds keep
		// them on the preferred external path; temporary downloads always go to the external path.
		return isShippingMode ? context.getFilesDir().getPath() + "/" + "Blade" + "/DLC/" : PREFER_EXTERNAL_PATH + "/" + "Blade" + "/DLC/";
	}
	String getLocalDlcFolder(String storageName) {
		return storageName + "/" + "Blade" + "/DLC/";
	}

	String getLocalObbFolder() {
		// The OBB target is the parent of the DLC folder, so OBB archives unpack one level above
		// the DLC files.
		return isShippingMode ? context.getFilesDir().getPath() + "/" + "Blade" + "/" : PREFER_EXTERNAL_PATH + "/" + "Blade" + "/";
	}

	/**
	 * Creates missing folders, including parents, and only logs when the folder is already there.
	 */
	void createFolderRecursively(File _dir) {
		if (!_dir.exists())
		{
			boolean bOk = _dir.mkdirs();	// 폴더가 이미 존재하는 경우 false 반환, 예외 발생하지 않음.
			if (isShippingMode == false) {
				Log.i(TAG, "_dir : " + _dir + "_dir.mkdirs' bOk=[" + bOk + "]");
			}
		}
		else {
			if (isShippingMode == false) {
				Log.i(TAG, "Folder is exist : " + _dir.getPath()); // 이미 동일 폴더가 있는 경우
			}
		}
	}

	/**
	 * Runs the whole update on the worker thread. Each early return leaves the parent message to
	 * whatever step stopped the run, or to onPostExecute when none did. The order matters: the
	 * handshake sets FGID and may replace the CDN root, FGID picks the update list, and the list
	 * sets the size check and the download lists.
	 */
	void patch() {
		downloadedFiles = 0;
		// Starts as a value that none of the state checks accept, so SERVICE_STATE is meaningful
		// only after a handshake has parsed it.
		SERVICE_STATE = "-2";

		String jsonVersionInfo = "";
		boolean bContinue = false;
		String rootUrl = "";
		boolean ret = false;
		boolean needUpdate = false;

		// Created first so that the delete commands and the unpack step resolve paths against an
		// existing folder.
		File dlcDir = new File(getLocalDlcFolder());
		createFolderRecursively(dlcDir);
		
		if (servicePlatformType == SBUtil.SERVICE_PLATFORM_WITH_VERION_INFO_JSON) {
			rootUrl = getDownloadUrl(null);
			// Every JSON helper returns the string "-1" on a network or read error, which the
			// checks below treat as failure.
			jsonVersionInfo = this.downloadJsonFromUrl(rootUrl, "/" + VERION_INFO_JSON);
			if (jsonVersionInfo.compareToIgnoreCase("-1") == 0) {
				Log.d(TAG,"downloadJsonFromUrl() failed. szUrlForUDW : " + szUrlForUDW);
				AlertAndExit(dlc_download_failed_geturl);
				return;
			}
			ret = this.parseVersionInfo(jsonVersionInfo);
			if (!ret) {
				return;
			}
			// Only state "0" lets the run go on; state "1" shows the notice as a failure alert.
			bContinue = this.CheckServiceState(this.SERVICE_STATE, true);
			if (!bContinue) {
				return;
			}
		}
		else if (servicePlatformType == SBUtil.SERVICE_PLATFORM_WITH_UDW) {
			if (isShippingMode == false) {
				Log.d(TAG, "WITH_UDW : szUrlForUDW=[" + szUrlForUDW + "]");
			}
			// An empty UDW URL skips the handshake, so FGID must then come from the intent.
			if (szUrlForUDW == null || szUrlForUDW.isEmpty()) {
				// skip
			}
			else {
				String jsonUDWUpdateInfo = this.downloadJsonFromUrl(szUrlForUDW, "");
				if (jsonUDWUpdateInfo.compareToIgnoreCase("-1") == 0) {
					Log.d(TAG, "downloadJsonFromUrl() failed. szUrlForUDW : " + szUrlForUDW);
					AlertAndExit(dlc_download_failed_geturl);
					return;
				}
				if (isShippingMode == false) {
					Log.d(TAG, "WITH_UDW : jsonServiceInfo =[" + jsonUDWUpdateInfo + "]");
				}

				ret = this.parseUpdateCode(jsonUDWUpdateInfo);
				if (!ret) {
					return;
				}
				// The UDW flow goes on only on code "3"; the second JSON then supplies the file
				// set number.
				bContinue = this.CheckUpdateCode(this.SERVICE_STATE, true);
				if (!bContinue) {
					return;
				}

				if (isShippingMode == false) {
					Log.d(TAG, "WITH_UDW : szUpdateInfoForUDW=[" + szUpdateInfoForUDW + "]");
				}
				String jsonUpdateInfo = this.downloadJsonFromUrl(szUpdateInfoForUDW, "");
				if (jsonUpdateInfo.compareToIgnoreCase("-1") == 0) {
					Log.d(TAG,"downloadJsonFromUrl() failed. jsonUpdateInfo : " + jsonUpdateInfo);
					AlertAndExit(dlc_download_failed_geturl);
					return;
				}
				if (isShippingMode == false) {
					Log.d(TAG, "WITH_UDW : jsonUpdateInfo=[" + jsonUpdateInfo + "]");
				}

				bContinue = getFgidFromUDW(jsonUpdateInfo);
				if (!bContinue) {
					return;
				}
			}
		}
		else if (servicePlatformType == SBUtil.SERVICE_PLATFORM_WITH_AGW) {
			// Values are joined into the query without URL encoding.
			String params = "version=" + szVersion;
			params += "&servicetype=" + szServiceType;
			params += "&gameid=" + szBundleId;
			params += "&platform=" + szPlatform;
			params += "&markettype=" + szMarketType;
			params += "&uid=" + szUid;

			if (isShippingMode == false) {
				Log.d(TAG, "WITH_AGW : url=[" + SERVICE_STATE_CHECK_URL + "?" + params + "]");
			}
			jsonVersionInfo = this.downloadJsonFromUrl_Get(SERVICE_STATE_CHECK_URL, params);
			if (jsonVersionInfo.compareToIgnoreCase("-1") == 0) {
				Log.d(TAG, "downloadJsonFromUrl_Get() failed. szUrl : " + SERVICE_STATE_CHECK_URL + "?" + params);
				AlertAndExit(dlc_download_failed_geturl);
				return;
			}
			ret = this.parseVersionInfo(jsonVersionInfo);
			if (!ret) {
				return;
			}
			needUpdate = this.CheckServiceState(this.SERVICE_STATE, true);
			if (!needUpdate) {
				return;
			}
		}

		// A non-null fgid from the intent replaces whatever FGID the handshake produced.
		if (szFgid != null) {
			FGID = szFgid;
		}
		if (isShippingMode == false) {
			Log.i(TAG, "versionInfo : szVersion=[" + szVersion + "] FGID=[" + FGID + "] SERVICE_STATE=[" + SERVICE_STATE + "] AUTH_SERVER=[" + AUTH_SERVER + "]");
		}

		// FGID must be a decimal integer at this point; parseUpdateInfo later sets the new set
		// number again from the list's own fgid.
		_lNewFileSetNo = Integer.valueOf(FGID);

		rootUrl = getDownloadUrl(szVersion);

		// The update list lives at the versioned root plus "/" plus FGID plus "/" plus the list
		// file name.
		String jsonUpdateInfo = this.downloadJsonFromUrl(rootUrl, "/" + FGID + "/" + UPDATE_INFO_JSON);
		if (jsonUpdateInfo.compareToIgnoreCase("-1") == 0) {
			Log.d(TAG,"downloadJsonFromUrl() failed. rootUrl : " + rootUrl + "/" + FGID + "/" + UPDATE_INFO_JSON);
			AlertAndExit(dlc_download_failed_geturl);
			return;
		}

		DOWNLOAD_URL = rootUrl + "/" + FGID;

		// 다운로드시 파일 사이즈 총합이 free space 보다 크면 인지할수 있도록 메시지 추가 (다운로드전 미리 체크)
		boolean forAdditionalDLCGroup = (szAdditionalDownloadTarget != null && szAdditionalDownloadTarget.isEmpty() == false) ? true : false;

		long downloadSize = this.parseUpdateInfo(jsonUpdateInfo, forAdditionalDLCGroup, szAdditionalDownloadTarget);
		// checkFreeSpace has already shown its dialog and notified the parent, so the run just
		// stops.
		if (this.checkFreeSpace(downloadSize) == false)
		{

			return;
		}

		this.classifyDownloadInfo();

		bContinue = true;

		// 추가 다운로드 DLC가 지정된 경우 다른 DLC들은 Skip 한다.
		if (forAdditionalDLCGroup && (downloadList_Optional_full.size() > 0 || downloadList_Optional_partial.size() > 0)) {
			dlc_total_count = downloadList_Optional_full.size() + downloadList_Optional_partial.size();
		}
		else {
			dlc_total_count = downloadList_obbFull.size() + downloadList_obbPartial.size() + downloadList_partial.size() + downloadList_full.size();
		}

		// The progress view is switched to download text before the Wi-Fi prompt, and the prompt
		// appears only when there is something to fetch.
		if (dlc_total_count > 0) {
			publishProgress(STEP_DOWNLOAD, 0);
			bContinue = CheckWifiStatus();
		}

		if (bContinue == false)
		{
			bParentNotified = true;
			m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);

			return;
		}

		if (isShippingMode == false) {
			Log.i(TAG, "downloadList_cmdList.size=[" + downloadList_cmdList.size() + "]");
			Log.i(TAG, "downloadList_obb.size=[" + downloadList_obbFull.size() + "]");
			Log.i(TAG, "downloadList_obbPartial.size=[" + downloadList_obbPartial.size() + "]");
			Log.i(TAG, "downloadList_full.size=[" + downloadList_full.size() + "]");
			Log.i(TAG, "downloadList_partial.size=[" + downloadList_partial.size() + "]");

			Log.i(TAG, "downloadList_Optional_full.size=[" + downloadList_Optional_full.size() + "]");
			Log.i(TAG, "downloadList_Optional_partial.size=[" + downloadList_Optional_partial.size() + "]");
		}


		SharedPreferences sp = context.getSharedPreferences(TAG_SB_LOCAL_DATA, Context.MODE_PRIVATE);

		// Start time used to hold the done message on screen when the whole pass finishes within a
		// second.
		long lCheckTime = System.currentTimeMillis();

		boolean fileSuccessed = true;
		// Clears any pause raised before the download loop begins.
		bPaused = false;

		dlc_cur_index = 0;

		File downloadFolder = new File(getDownloadFolder());
		createFolderRecursively(downloadFolder);

		// The group path sends its own failure or cancel message; when it succeeds, onPostExecute
		// sends done.
		if (forAdditionalDLCGroup && (downloadList_Optional_full.size() > 0 || downloadList_Optional_partial.size() > 0)) {
			downloadAdditionDLCGroup(szAdditionalDownloadTarget, sp);
			return;
		}

		// 실패 또는 취소시 아래의 Cancel 처리로 이동
		Stages: {
			// 0. Stage 0 : 명령 처리.
			S: {
				// Commands run in list order before any download. A cancel here only ends this
				// loop, and the later stages check for cancellation themselves.
				for (DLCCommand cmd : downloadList_cmdList) {
					if (_lSavedFileSetNo >= Integer.valueOf(cmd.fgid)) {
						continue;
					}

					processDLCCommand(cmd);
					if (isCancelled()) {
						break;
					}
				}
			}

			// 1. Stage 1 : OBB_FULL DLC 처리
			S: {
				// The index advances before the skip test, so [i/n] counts skipped entries too. An
				// entry is skipped when the saved set number is at least its version.
				for (FileInfo fi : downloadList_obbFull) {
					dlc_cur_index++;
					if (_lSavedFileSetNo >= Integer.valueOf(fi.fileVersion)) {
						continue;
					}

					fileSuccessed = downloadObbFile(fi);
					if (this.isCancelled() || !fileSuccessed) {
						break;
					}

					// The per-file version is committed right after each success, so an
					// interrupted run skips this file next time through classifyDownloadInfo.
					SharedPreferences.Editor edit = sp.edit();
					edit.putString(fi.dlcname, fi.fileVersion);
					edit.commit();
				}
				// Any failure or cancel jumps to the cancel block after the labelled Stages block.
				if (fileSuccessed == false || this.isCancelled()) {
					break Stages;
				}

			}

			// 2. Stage 2 : OBB_PARTIAL DLC 처리
			S: {
				for (FileInfo fi : downloadList_obbPartial) {
					dlc_cur_index++;
					if (_lSavedFileSetNo >= Integer.valueOf(fi.fileVersion)) {
						continue;
					}

					fileSuccessed = this.downloadObbFile(fi);
					if (this.isCancelled() || !fileSuccessed) {
						break;
					}

					SharedPreferences.Editor edit = sp.edit();
					edit.putString(fi.dlcname, fi.fileVersion);  // close a file after every write to make sure it is not corrupted.
					edit.commit();
				}
				if (fileSuccessed == false || this.isCancelled()) {
					break Stages;
				}
			}

			// 3. Stage 3 : DLC Full
			S: {
				for (FileInfo fi : downloadList_full) {
					dlc_cur_index++;
					if (_lSavedFileSetNo >= Integer.valueOf(fi.fileVersion)) {
						continue;
					}

					fileSuccessed = this.downloadDLCFile(fi);
					if (this.isCancelled() || !fileSuccessed) {
						break;
					}

					SharedPreferences.Editor edit = sp.edit();
					edit.putString(fi.dlcname, fi.fileVersion);  // close a file after every write to make sure it is not corrupted.
					edit.commit();
				}
				if (fileSuccessed == false || this.isCancelled()) {
					break Stages;
				}
			}


			// 4. Stage 4 : DLC Partial
			S: {
				for (FileInfo fi : downloadList_partial) {
					dlc_cur_index++;
					if (_lSavedFileSetNo >= Integer.valueOf(fi.fileVersion)) {
						continue;
					}

					fileSuccessed = this.downloadDLCFile(fi);
					if (this.isCancelled() || !fileSuccessed) {
						break;
					}

					SharedPreferences.Editor edit = sp.edit();
					edit.putString(fi.dlcname, fi.fileVersion);  // close a file after every write to make sure it is not corrupted.
					edit.commit();
				}
				if (fileSuccessed == false || this.isCancelled()) {
					break Stages;
				}
			}


			// 8. Complete
			S: {
				// The set number is saved only after every stage has finished; until then the next
				// run still sees the old saved set and retries what is left.
				SharedPreferences.Editor edit = sp.edit();
				edit.putInt("FileSetNo", _lNewFileSetNo);
				edit.apply();

				// If the pass took under a second (for example, nothing needed fetching), the done
				// text stays visible for two seconds before the task ends.
				if (System.currentTimeMillis() - lCheckTime < 1000) {
					publishProgress(this.STEP_DOWNLOAD_DONE, 100);
					try
					{
						Thread.sleep(2000);
					}
					catch (InterruptedException ex)
					{
					}
				}

				return;
			}
		}

		//Cancel
		S: {
			// A recorded failure shows the low-space or generic alert, which itself sends the
			// failure message; a plain cancel sends the cancel message directly.
			if (bDownloadFailed) {
				this.AlertAndExit(bNeedMoreSpace ? dlc_download_failed_need_more_space : dlc_download_failed);
				break S;
			}

			bParentNotified = true;
			m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
		}
	}

	/**
	 * Posts the form parameters encoded as EUC-KR and reads the reply in the same charset. It
	 * returns the body lines joined without line breaks, or "-1" on any exception.
	 */
	String downloadJsonFromUrl_Post(String szUrl, String params)
	{
		StringBuilder html = new StringBuilder();

		curDLCName = "v_info";

		try {
			URL url = new URL(szUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(TIMEOUT_CONNECTION);
			conn.setReadTimeout(TIMEOUT_READ);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			OutputStream os = conn.getOutputStream();

			os.write(params.getBytes("euc-kr"));
			os.flush();
			os.close();
			
			conn.connect();
			
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "euc-kr"));
             
			for (;;) {
				String line = rd.readLine();
				if (line == null)
					break;
				html.append(line);
			}
			
			rd.close();
			
		} catch (Exception e) {
			String szResult = "-1";
			Log.e(TAG, "error : " + e.toString());
			return szResult;
		}

		String szResult = html.toString();
		szResult.trim();
		return szResult;
	}

	/**
	 * Returns null instead of throwing when the string is not a valid URL.
	 */
	URL safeConnect(String urlString) {
	    URL url = null;

	    try {
	    	url = new URL(urlString);
	    } catch (Exception e) {
	    }

	    return url;
	}
	
	// 기본 HostnameVerifier 로 호스트를 검증한다.
	static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
	    // The default verifier is looked up on every call, so a later change to the process-wide
	    // default applies to connections made before it.
	    public boolean verify(String hostname, SSLSession session) {
	        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	    }
	};
	
	/**
	 * Returns null when opening fails; callers that go on to use it hit an exception that their
	 * own catch turns into the "-1" result.
	 */
	HttpURLConnection getUrlConnection(URL url)
	{
		HttpURLConnection conn = null;
		
		try {	    
			if (url.getProtocol().toLowerCase().equals("https")) {
				HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
				https.setHostnameVerifier(DO_NOT_VERIFY);
				conn = https;
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
	    } catch (Exception e) {
			Log.e(TAG, "Error : " + e.toString());
	    }		
		
		return conn;
	}
	
	// WITH_AGW 에서 사용
	String downloadJsonFromUrl_Get(String szUrl, String params)
	{
		StringBuilder html = new StringBuilder();
        
		curDLCName = "v_info";
		try {
			// The parameters are appended after a "?", so params must already be a query string.
			URL url = new URL(szUrl + "?" + params);
			
			HttpURLConnection conn = getUrlConnection(url);
			// A null connection from getUrlConnection throws here and ends in the "-1" result.
			conn.setConnectTimeout(TIMEOUT_CONNECTION);
			conn.setReadTimeout(TIMEOUT_READ);
			
			conn.connect();
			
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
             
			for (;;) {
				String line = rd.readLine();
				if (line == null)
					break;
				html.append(line);
			}
			
			rd.close();
			
			conn.disconnect();
		} catch (Exception e) {
			String szResult = "-1";
			Log.e(TAG, "error : " + e.toString());
			return szResult;
		}

		String szResult = html.toString();
		szResult.trim();
		return szResult;
	}

	/**
	 * An empty jsonFilePath makes szRootUrl the full address, which is how the UDW URLs are
	 * fetched. It uses the platform's default timeouts rather than the 15-second ones.
	 */
	String downloadJsonFromUrl(String szRootUrl, String jsonFilePath) {
		
		StringBuilder html = new StringBuilder();
        
		curDLCName = jsonFilePath;
		
		try {
			String szUrl = szRootUrl + jsonFilePath;
			URL url = new URL(szUrl);
			URLConnection conn = url.openConnection();
			conn.connect();
			
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			
			for (;;) {
				String line = rd.readLine();
				if (line == null)
					break;
				html.append(line);
			}
			
			rd.close();
		} catch (Exception e) {
			String szResult = "-1";
			Log.e(TAG, "error : " + e.toString());
			return szResult;
		}

		String szResult = html.toString();
		szResult.trim();
		return szResult;
	}

	/**
	 * Accepts only json_version "1.0.0"; any other version, a missing key or malformed JSON
	 * returns false, and patch then stops without a message of its own.
	 */
	boolean parseVersionInfo(String page) {

		boolean ret = false;
		
		try {
			JSONObject json = new JSONObject(page);
			this.JSON_VERSION = json.getString("json_version");
			if (JSON_VERSION.equalsIgnoreCase( "1.0.0") == true)	{

				this.SERVICE_STATE = json.getString("servicestate");
				this.NOTICE = json.getString("notice");
				this.FGID = json.getString("fgid");
				this.AUTH_SERVER = json.getString("serverinfo");

				// cdnurl 가 정의 되지 않은 경우에는 기존 Url 정책을 따를 수 있도록 코딩.
				if (json.isNull("cdnurl") == false)
				{
					// The CDN URL arrives URL-encoded and is decoded, so "%2F" becomes "/"; a null
					// or empty value keeps the root from the intent.
					String url = json.getString("cdnurl");
					if (url != null && !url.isEmpty())
					{
						// URL 인코딩된 cdnurl 디코딩
						this.DOWNLOAD_CDN_URL = URLDecoder.decode(url, "UTF-8");
						if (isShippingMode == false) {
							Log.i(TAG, "cdnurl : before=[" + url + "] after=[" + this.DOWNLOAD_CDN_URL + "]");
						}
					}
				}

				ret = true;
			}
			

		} catch (Exception ex) {
			Log.e(TAG, "parseVersionInfo : Error - " + ex.toString());
			ret = false;
		}

		return ret;
	}
	
	/**
	 * Reads the update code and server URL. Unlike parseVersionInfo, it takes cdnurl as given
	 * without decoding and leaves NOTICE unchanged.
	 */
	boolean parseUpdateCode(String page)
	{
		boolean ret = false;

		try {
			JSONObject json = new JSONObject(page);
			this.SERVICE_STATE = json.getString("Code");
			this.AUTH_SERVER = json.getString("Url");

			// cdnurl 가 정의 되지 않은 경우에는 기존 Url 정책을 따를 수 있도록 코딩.
			if (json.isNull("cdnurl") == false)
			{
				String url = json.getString("cdnurl");
				if (url != null) {
					this.DOWNLOAD_CDN_URL = url;
				}
			}
			ret = true;
		} catch (Exception ex) {
			Log.e(TAG, "parseVersionInfo : Error - " + ex.toString());
			ret = false;
		}

		return ret;
	}

	boolean getFgidFromUDW(String page) {
		boolean ret = false;

		try {
			JSONObject json = new JSONObject(page);
			JSONObject jsonFTT = json.getJSONObject("FTT");
			this.FGID = jsonFTT.getString("@FileSetNo");
			ret = true;
		} catch (Exception ex) {
			Log.e(TAG, "parseVersionInfo : Error - " + ex.toString());
			ret = false;
		}

		return ret;
	}

	/**
	 * Returns true only for code "3". Code "1" shows the current notice as a failure alert, and
	 * any other code stops the run silently.
	 */
	boolean CheckUpdateCode(String code, boolean showAlert) {
		boolean ret = false;
		if (code.equalsIgnoreCase( "3") == true) {
			ret = true;
		} else if (code.equalsIgnoreCase( "1" ) == true) {
			if (showAlert) {
				this.AlertAndExit(this.NOTICE);
			}
		} else if (code.equalsIgnoreCase( "2" ) == true) {
		}
		
		return ret;
	}

	/**
	 * Returns true only for state "0". State "1" shows the notice as a failure alert, and any
	 * other state stops the run silently.
	 */
	boolean CheckServiceState(String state, boolean showAlert) {
		boolean ret = false;
		if (state.equalsIgnoreCase("0") == true) {
			ret = true;
		} else if (state.equalsIgnoreCase("1") == true) {
			if (showAlert) {
				this.AlertAndExit(this.NOTICE);
			}
		} else if (state.equalsIgnoreCase("2") == true) {

		}

		return ret;
	}

	/**
	 * Fills fileInfos and the command list and returns the space needed: the sum of the sizes that
	 * apply to this device plus the largest of them, as room for unpacking. For example, sizes 30,
	 * 50 and 20 give 100 + 50 = 150.
	 */
	long parseUpdateInfo(String page, boolean forAdditionalDLCGroup, String szAdditionalDownloadTarget) {

		long totalDownloadSize = 0;
		long maxElementSize = 0;

		// In normal mode the prefix array is not used; in group mode each comma-separated piece is
		// a name prefix.
		String dlcList[] = (forAdditionalDLCGroup && szAdditionalDownloadTarget != null) ? szAdditionalDownloadTarget.split(",") : "".split(",");

		try {
			JSONObject json = new JSONObject(page);
			JSONObject data = json.getJSONObject("data");
			this._lNewFileSetNo = Integer.valueOf(data.getString("fgid"));

			SharedPreferences sp = context.getSharedPreferences(TAG_SB_LOCAL_DATA, Context.MODE_PRIVATE);
			// With no saved set the number is 0, so on a first run every entry with a positive
			// version counts as new.
			_lSavedFileSetNo = sp.getInt("FileSetNo", 0);

			if (data.isNull("dlc")) {
				// A list without "dlc" also skips the command list, which is read only after the
				// loop.
				return totalDownloadSize;
			}

			JSONArray dlclist = data.getJSONArray("dlc");
			if (dlclist != null && dlclist.length() > 0) {
				for (int i = 0; i < dlclist.length(); ++i) {
					JSONObject dlc = dlclist.getJSONObject(i);
					if (dlc != null) {
						// 2. Read Var
						String fileName = dlc.getString("name");
						String fileSize = dlc.getString("size");
						String fileVersion = dlc.getString("version");
						String targetFilePath = dlc.getString("url");
						String opt = dlc.getString("opt");
						String type = dlc.getString("type");
						int rendererType = type.charAt(0);

						// 3. 추가 다운로드 DLC Target이 있는 경우 분기 처리
						if (forAdditionalDLCGroup)
						{
							for (String dlcName : dlcList)
							{
								// Group mode ignores the saved set number and adds every entry
								// whose name starts with a prefix; a name matching several
								// prefixes is added once per match.
								if (fileName.startsWith(dlcName))
								{
									fileInfos.add(new FileInfo(fileName, fileVersion, targetFilePath, fileSize, opt, type));

									// Every matching entry is added to fileInfos, but only entries
									// for this device add to the size; classifyDownloadInfo
									// applies the device filter again.
									if (nRendererType == rendererType || rendererType == '0' || rendererType == 'n' || rendererType == 'N')
									{
										// 4. Accumulate FileSize
										long lFileSize = Long.parseLong(fileSize);
										totalDownloadSize += lFileSize;
										if (maxElementSize < lFileSize) {
											maxElementSize = lFileSize;
										}
									}
								}
							}
						}
						else {
							// Normal mode keeps only entries newer than the saved set.
							if (_lSavedFileSetNo < Integer.valueOf(fileVersion)) {
								fileInfos.add(new FileInfo(fileName, fileVersion, targetFilePath, fileSize, opt, type));

								if (nRendererType == rendererType || rendererType == '0' || rendererType == 'n' || rendererType == 'N')
								{
									// 4. Accumulate FileSize
									long lFileSize = Long.parseLong(fileSize);
									totalDownloadSize += lFileSize;
									if (maxElementSize < lFileSize) {
										maxElementSize = lFileSize;
									}
								}
							}
						}
					}
				}
			}

			// Commands sit at the top level of the JSON, beside "data", and only those newer than
			// the saved set are kept.
			if (json.isNull("cmd") == false) {
				JSONArray cmdList = json.getJSONArray("cmd");
				if (cmdList != null && cmdList.length() > 0) {
					for (int i = 0; i < cmdList.length(); ++i) {
						JSONObject cmd = cmdList.getJSONObject(i);
						if (cmd != null) {
							// 2. Read Var
							String command = cmd.getString("command");
							String target = cmd.getString("target");
							String fgid = cmd.getString("fgid");
							if (fgid != null) {
								if (_lSavedFileSetNo < Integer.valueOf(fgid)) {
									downloadList_cmdList.add(new DLCCommand(command, target, fgid));

								}
							}
						}
					}
				}
			}

		} catch (Exception ex) {
			Log.e(TAG, "parseUpdateInfo : Error - " + ex.toString());
			// the entries after the bad one are missing: keep the saved set number so the next run fetches them
			_lNewFileSetNo = _lSavedFileSetNo;
		}

		// Adding the largest file leaves room to hold one archive and its unpacked copy at the
		// same time.
		totalDownloadSize += maxElementSize;
		return totalDownloadSize;
	}
	
	/**
	 * Rebuilds the six lists from fileInfos, each time with fresh copies. Entries whose stored
	 * version matches the listed one, ignoring case, are dropped as already installed.
	 */
	void classifyDownloadInfo() {
		try {
			downloadList_obbFull.clear();
			downloadList_obbPartial.clear();
			downloadList_full.clear();
			downloadList_partial.clear();

			downloadList_Optional_full.clear();
			downloadList_Optional_partial.clear();

			SharedPreferences sp = context.getSharedPreferences(TAG_SB_LOCAL_DATA, Context.MODE_PRIVATE);

			for (FileInfo fi : fileInfos)
			{
				String fileVersion = sp.getString(fi.dlcname, "");
				if (fileVersion != "")
				{
					if (fi.fileVersion.compareToIgnoreCase(fileVersion) == 0)
					{
						continue;
					}
				}

				// "@_" 가 포함된 DLC 는 추가 다운로드 대상
				if (fi.dlcname.contains("@_")) {
					int rendererType = fi.type.charAt(0);
					if (nRendererType == rendererType || rendererType == '0' || rendererType == 'n' || rendererType == 'N')
					{
						if (fi.opt.compareToIgnoreCase("0") == 0)
						{
							downloadList_Optional_full.add(new FileInfo(fi.dlcname, fi.fileVersion, fi.cdnurl, fi.fileSize, fi.opt, fi.type));
						}
						else
						{
							downloadList_Optional_partial.add(new FileInfo(fi.dlcname, fi.fileVersion, fi.cdnurl, fi.fileSize, fi.opt, fi.type));
						}
					}
					continue;
				}

				// 파일 형태가 부분 다운로드인지 전체 다운로드인지에 따라 분기처리가 이루어져야 한다.
				if (fi.opt.compareToIgnoreCase("obb") == 0) {
					downloadList_obbFull.add(new FileInfo(fi.dlcname, fi.fileVersion, fi.cdnurl, fi.fileSize, fi.opt, fi.type));
				}
				else if (fi.opt.compareToIgnoreCase("obb_1") == 0) {
					downloadList_obbPartial.add(new FileInfo(fi.dlcname, fi.fileVersion, fi.cdnurl, fi.fileSize, fi.opt, fi.type));
				}
				else {
					// special value 처리  ... rendererType = '0', 'n', 'N' 은 항상 포함
					int rendererType = fi.type.charAt(0);
					// Other entries are kept only for this device's type; opt "0" marks a full
					// archive, which clears its folders when unpacked, and any other value a
					// partial one.
					if (nRendererType == rendererType || rendererType == '0' || rendererType == 'n' || rendererType == 'N')
					{
						if (fi.opt.compareToIgnoreCase("0") == 0) {
							downloadList_full.add(new FileInfo(fi.dlcname, fi.fileVersion, fi.cdnurl, fi.fileSize, fi.opt, fi.type));
						}
						else
						{
							downloadList_partial.add(new FileInfo(fi.dlcname, fi.fileVersion, fi.cdnurl, fi.fileSize, fi.opt, fi.type));
						}
					}
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "classifyDownloadInfo : Error - " + ex.toString());
		}

	}

	/**
	 * Downloads the optional full entries first and then the partial ones. Unlike the main stages,
	 * an entry whose version equals the saved set is still fetched, because only a strictly older
	 * version is skipped. dlc_cur_index keeps counting from the caller's starting value.
	 */
	public void downloadAdditionDLCGroup(String dlcList, SharedPreferences sp) {

		boolean fileSuccessed = true;

		// 1. Stage 1 : Additional Download Target Install
		for (FileInfo fi : downloadList_Optional_full) {
			dlc_cur_index++;
			if (_lSavedFileSetNo > Integer.valueOf(fi.fileVersion)) {
				continue;
			}

			fileSuccessed = this.downloadDLCFile(fi);
			if (this.isCancelled() || !fileSuccessed) {
				break;
			}

			SharedPreferences.Editor edit = sp.edit();
			edit.putString(fi.dlcname, fi.fileVersion);  // close a file after every write to make sure it is not corrupted.
			edit.commit();
		}


		for (FileInfo fi : downloadList_Optional_partial) {
			// Tested before the index advances, so a failure in the full list skips every partial
			// entry.
			if (this.isCancelled() || !fileSuccessed) {
				break;
			}
			dlc_cur_index++;
			if (_lSavedFileSetNo > Integer.valueOf(fi.fileVersion)) {
				continue;
			}

			fileSuccessed = this.downloadDLCFile(fi);
			if (this.isCancelled() || !fileSuccessed) {
				break;
			}

			SharedPreferences.Editor edit = sp.edit();
			edit.putString(fi.dlcname, fi.fileVersion);  // close a file after every write to make sure it is not corrupted.
			edit.commit();
		}

		// the target is kept for the next run until every file of the group is in
		if (fileSuccessed == false || this.isCancelled()) {
			bParentNotified = true;
			if (bDownloadFailed) {
				this.AlertAndExit(bNeedMoreSpace ? dlc_download_failed_need_more_space : dlc_download_failed);
			}
			else {
				m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
			}
			return;
		}

		// 2. 추가 DLC Target 정보 Clear
		SharedPreferences.Editor edit = sp.edit();
		// Clearing the stored target ends group mode for later launches that read this preference.
		edit.putString("OptionalDownloadDLCTarget", "");
		edit.commit();
	}

	public void processDLCCommand(DLCCommand cmd) {
		try {
			String targetFilePath = resolveInside(getLocalDlcFolder(), cmd.target).getPath();
			if (cmd.command.startsWith("@f")) {
				File targetFile = new File(targetFilePath);
				if (targetFile.exists()) {
					targetFile.delete();
				}
			}
			else if (cmd.command.startsWith("@d")) {
				deleteFiles(targetFilePath);
				File file = new File(targetFilePath);
				if (file.isDirectory()) {
					file.delete();
				}
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, "processDLCCommand : Error - " + ex.toString());
		}
	}

	/**
	 * Reuses a temporary file whose length already equals the listed size. Otherwise it resumes or
	 * starts the download, then unpacks into the OBB folder, clearing listed folders for "obb"
	 * entries.
	 */
	public boolean downloadObbFile(FileInfo fi) {

		// cdnurl is a relative path that serves both as the URL suffix under DOWNLOAD_URL and as
		// the temporary file's path under the download folder.
		File destTempFile = new File(getDownloadFolder() + fi.cdnurl);

		String srcUrl = fi.cdnurl;

		curDLCName = fi.dlcname.replace(DLC_FILE_EXT, "").replace("DLC_", "");

		boolean bDownloadSuccessed = false;


		if (destTempFile.exists() == true) {
			long lSize = destTempFile.length();
			if (Long.valueOf(fi.fileSize) == lSize) {
				bDownloadSuccessed = true;
			}
		}

		if (bDownloadSuccessed == false)
		{
			createFolderRecursively(destTempFile.getParentFile());
			bDownloadSuccessed = this.downloadEx(srcUrl, destTempFile);
		}

		if (bDownloadSuccessed) {

			String fromPath = destTempFile.getPath();
			if (bDownloadSuccessed && fromPath.toLowerCase().endsWith(this.DLC_FILE_EXT)) {

				String toDir = this.getLocalObbFolder();
				String destFileName = destTempFile.getName();
				boolean bNeedFolderClear = (fi.opt.compareToIgnoreCase("obb") == 0) ? true : false;
				boolean bUnzipped = unpackZip(toDir, fromPath, bNeedFolderClear);
				if (bUnzipped == false) {
					bDownloadSuccessed = false;
					Log.e(TAG, "unzip failed : " + fromPath);
				}
			}

			// On cancel the temporary file is kept, so the next run resumes from its current
			// length.
			if (!isCancelled()) {
				destTempFile.delete();
			}
			downloadedFiles++;
		}

		return bDownloadSuccessed;
	}

	/**
	 * Same flow as downloadObbFile, but it unpacks into the DLC folder and clears listed folders
	 * only for opt "0".
	 */
	public boolean downloadDLCFile(FileInfo fi) {

		File destTempFile = new File(getDownloadFolder() + fi.cdnurl);

		String srcUrl = fi.cdnurl;
		curDLCName = fi.dlcname.replace(DLC_FILE_EXT, "").replace("DLC_", "");
		boolean bDownloadSuccessed = false;

		if (destTempFile.exists() == true) {
			long lSize = destTempFile.length();
			if (Long.valueOf(fi.fileSize) == lSize) {
				bDownloadSuccessed = true;
			}
		}

		if (bDownloadSuccessed == false)
		{
			createFolderRecursively(destTempFile.getParentFile());
			bDownloadSuccessed = this.downloadEx(srcUrl, destTempFile);
		}

		if (bDownloadSuccessed) {

			String fromPath = destTempFile.getPath();
			if (bDownloadSuccessed && fromPath.toLowerCase().endsWith(this.DLC_FILE_EXT)) {

				String toDir = this.getLocalDlcFolder();
				String destFileName = destTempFile.getName();
				boolean bNeedFolderClear = (fi.opt.compareToIgnoreCase("0") == 0) ? true : false;
				boolean bUnzipped = unpackZip(toDir, fromPath, bNeedFolderClear);
				if (bUnzipped == false) {
					bDownloadSuccessed = false;
					Log.e(TAG, "unzip failed : " + fromPath);
				}
			}

			if (!isCancelled()) {
				destTempFile.delete();
			}
			downloadedFiles++;
		}

		return bDownloadSuccessed;
	}


	/**
	 * Retries a failed download every second with a toast. The counter starts at 10 and the loop
	 * gives up once it drops below 0, which allows up to 11 attempts. It stops at once on cancel
	 * or on a full disk.
	 */
	private boolean downloadEx(String urlForFile, File downloadFile) {
		int nCount = 10;

		while(this.download(urlForFile, downloadFile) == false) {
			if (this.isCancelled() || bNeedMoreSpace == true) {
				return false;
			}

			context.runOnUiThread(new Runnable() {

				public void run() {
					Toast.makeText(context, dlc_download_failed_alert, Toast.LENGTH_SHORT)
							.show();
				}

			});

			// Wait 1 sec..
			SystemClock.sleep(1000);

			if (--nCount < 0) return false;
		}

		return true;
	}

	@SuppressWarnings("null")
	public boolean download(String urlForFile, File downloadFile) {
		RandomAccessFile output = null;
		InputStream input = null;

		if (isShippingMode == false) {
			Log.i("downloadEx", "downloadFile: " + downloadFile);
		}

		String downloadUrl = DOWNLOAD_URL + "/" + urlForFile;

		try {
			if (!downloadFile.exists()) {
				downloadFile.createNewFile();
			}

			output = new RandomAccessFile(downloadFile.getAbsolutePath(), "rw"); // "r"-읽기전용
			long fileSize = output.length();
			// 이어받기 RandomAccessFile 에서는 FileOutputStream.append() 가 없어서 seek 함수를 이용한다.
			output.seek(fileSize);
			publishProgress(this.STEP_DOWNLOAD, 0);

			URLConnection conn = new URL(downloadUrl).openConnection();
	        conn.setConnectTimeout(TIMEOUT_CONNECTION);
			conn.setReadTimeout(TIMEOUT_READ);
			conn.setUseCaches(false);
	        // For example, a 40 MB partial file asks for everything from byte 41943040 onward.
	        conn.setRequestProperty("Range", "bytes=" + String.valueOf(fileSize) + "-" );
			conn.connect();

			int nRemainDataSize = conn.getContentLength();
			// Total length is the bytes already on disk plus the remaining length, so a resumed 40
			// MB of 100 MB starts at 40%.
			double lenghtOfFile = (int)fileSize + nRemainDataSize;		// That was Break Point. it's length during DownLoad

			if (isShippingMode == false) {
				Log.i("downloadEx", "nRemainDataSize:" + nRemainDataSize
						+ " CurFileSize:" + fileSize
						+ " totalfilesize:" + lenghtOfFile);
			}

			lTotalFileSize = (nRemainDataSize + fileSize) / 1024 / 1024;	// 2GB 이상의 정수값이 Overflow 발생함.
			if (lTotalFileSize < 1) {
				lTotalFileSize = 1;
			}
			lCurrentDownloadSize = fileSize / 1024 / 1024;
			if (lCurrentDownloadSize < 1) {
				lCurrentDownloadSize = 1;
			}

			// An unknown or zero remaining length counts as a failed attempt.
			if (nRemainDataSize > 0) {
				byte data[] = new byte[1024 * 32];

				input = conn.getInputStream();
				int nCount = 0;
				double currentDownSize = fileSize;
				int progressValue = 0;
				do {
					int count = input.read(data);
					if (count == -1) {
						break;
					}

					currentDownSize += count;
					int curValue = (int)((currentDownSize / lenghtOfFile) * 100);

					// Progress and the pause check run only when the whole percentage changes,
					// which limits UI posts to about one per percent.
					if (progressValue != curValue) {

						progressValue = curValue;
						lCurrentDownloadSize = (long) (currentDownSize / (1024.0 * 1024.0));
						if (lCurrentDownloadSize < 1) {
							lCurrentDownloadSize = 1;
						}

						publishProgress(this.STEP_DOWNLOAD, progressValue);

						// A false result means the task was cancelled while paused; the chunk just
						// read is not written, and the cancel check below returns false.
						if (checkPaused() == false){
							break;
						}
					}

					output.write(data, 0, count);
					nCount++;
				} while (!isCancelled());

				if (input != null) {
					input.close();
				}

				if (output != null) {
					output.close();
				}


				if (isCancelled()) {
					return false;
				}

				publishProgress(this.STEP_DOWNLOAD, 100);
			}
			else {
				publishProgress(this.STEP_DOWNLOAD, 100);
				bDownloadFailed = true;
				return false;
			}

		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
			bDownloadFailed = true;

			// Host and socket errors keep the partial file so the retry can resume it.
			if (e instanceof UnknownHostException) {
				// No Internet Connection.. Auto retry..
			}
			else if (e instanceof SocketException) {
				// 소켓타임 이벤트..
			}
			else if (e instanceof IOException) {
				// A full disk keeps the file and sets the flag that ends downloadEx's retries.
				if (e.getMessage() != null && e.getMessage().contains("ENOSPC")) {
					bNeedMoreSpace = true;
					return false;
				}

				// Other I/O errors delete the file, so the next attempt starts from zero.
				downloadFile.delete();
			}

			return false;
		}

		return true;
	}

	/**
	 * Logs each line of a UTF-8 text file numbered from 1; read errors are ignored.
	 */
	public void catDownloadedInfos(String filepath) {
		try {
			FileInputStream fs = new FileInputStream(filepath);
			BufferedReader br = new BufferedReader(new InputStreamReader(fs, Charset.forName("utf-8")));
			int i = 0;
			while (true) {
				String line = br.readLine();
				if (line == null)
					break;
				{
					++i;
					Log.i(TAG, i + " : " + line);
				}
			}
			br.close();
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Logs every file under root recursively; a path that is not a readable folder logs nothing.
	 */
	private void dumpDirFiles(String root) {
		File dir = new File(root);
		File list[] = dir.listFiles();
		if (list == null)
			return;
		try {
			for (int i = 0; i < list.length; i++) {
				File f = list[i];
				if (f == null)
					return;
				if (f.isFile()) {
					Log.i(TAG, "dumpDirfiles : " + f.getPath());
				} else if (f.isDirectory()) {
					dumpDirFiles(f.getCanonicalPath().toString());
				}
			}
		} catch (IOException e) {
		}
	}
	
	/**
	 * Deletes everything under root recursively but keeps root itself; a missing path or a plain
	 * file is left as is, because listFiles returns null for it.
	 */
	private void deleteFiles(String root) {
		File dir = new File(root);
		File list[] = dir.listFiles();
		if (list == null)
			return;
		try {
			for (int i = 0; i < list.length; i++) {
				File f = list[i];
				if (f == null)
					return;
				if (f.isFile()) {
					if (isShippingMode == false) {
						Log.i(TAG, "deleted file : " + f.getPath());
					}
					f.delete();
				} else if (f.isDirectory()) {
					deleteFiles(f.getCanonicalPath().toString());
					f.delete();
				}
			}
		} catch (IOException e) {
		}
	}


	class DLCCommand {
		public String command;
		public String target;
		public String fgid;

		public DLCCommand(String _command, String _target, String _fgid) {
			this.command = _command;
			this.target = _target;
			this.fgid = _fgid;
		}
	}

	/**
	 * One update-list entry kept as raw strings. fileSize must parse as a long, fileVersion as an
	 * int, opt picks the list, and the first character of type is the device type.
	 */
	class FileInfo {
		public String dlcname;
		public String fileVersion;
		public String cdnurl;
		public String fileSize;
		public String opt;
		public String type;

		public FileInfo(String _path, String _fileVersion, String _url, String _fileSize, String _opt, String _type) {
			this.dlcname = _path;
			this.fileVersion = _fileVersion;
			this.cdnurl = _url;
			this.fileSize = _fileSize;
			this.opt = _opt;
			this.type = _type;
		}
	}

	/**
	 * Returns the archive's entry count, or 0 when it cannot be opened.
	 */
	private int getZipEntryCount (String zipfilepath) {
		int count = 0;
		try {
			ZipFile zipfile = new ZipFile(zipfilepath);
			count = zipfile.size();
			zipfile.close();
		} catch (Exception e) {

		}
		return count;
	}

	/**
	 * Sums the sizes declared in the archive's directory and returns 0 when it cannot be read;
	 * unpackZip uses it as the total for its percentage.
	 */
	private long getUncompressedSize (String zipfilepath) {
		long lTotalSize = 0;
		try {
			ZipFile file = new ZipFile(zipfilepath);

			Enumeration<?> entries = file.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				lTotalSize += entry.getSize();
			}
			file.close();
		} catch (Exception e) {
		}

		return lTotalSize;
	}

	/**
	 * Canonicalizes both paths, so "..", "." and links are resolved before the containment check.
	 * For example, with base /d/DLC the name "a/../../x" becomes /d/x and is rejected. The added
	 * separator keeps /d/DLC2 from passing as inside /d/DLC.
	 */
	private File resolveInside(String baseDir, String name) throws IOException {
		File base = new File(baseDir).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("Entry is outside of the target directory: " + name);
		}
		return target;
	}

	/**
	 * Extracts every entry under toDir, overwriting existing files, with progress counted over the
	 * whole archive. It returns false on cancel or on any exception, and on an exception it sets
	 * the failure flags for the caller's alert.
	 */
	private boolean unpackZip(String toDir, String fromPath, boolean bNeedFolderClear) {
		try {

			int totalEntryCount = 0;
			totalEntryCount = getZipEntryCount(fromPath); // 전체 압축항목 개수
			double totalUncompressedSize = getUncompressedSize(fromPath); // 전체 압축해제될 사이즈

			InputStream is = new FileInputStream(fromPath);
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
			String path = "";
			byte[] buffer = new byte[1024 * 100];
			path = toDir;
			publishProgress(STEP_UNZIP, 0);

			double curReadSize = 0;
			int percentage = 0;
			int progressbarValue = 0;

			while(true) {
				ZipEntry ze = zis.getNextEntry();
				if (ze == null || isCancelled()) {
					break;
				}

				String filename = ze.getName();
				// Each entry name is checked before anything is written or deleted, so an entry
				// that points outside toDir aborts the whole archive.
				File entryFile = resolveInside(path, filename);

				// With clearing on, a folder listed in the archive loses its current contents
				// before the new ones are written; folders not listed are left alone.
				if (bNeedFolderClear && ze.isDirectory()) {
					String dir = entryFile.getPath();
					deleteFiles(dir);
				}

				if (ze.isDirectory()) {
					File fmd = entryFile;
					fmd.mkdirs();

					continue;
				}

				// an archive may list its files without their folders
				entryFile.getParentFile().mkdirs();
				FileOutputStream fout = new FileOutputStream(entryFile);
				BufferedOutputStream bufout = new BufferedOutputStream(fout);
				do {
					int count = zis.read(buffer);
					if (count == -1) {
						break;
					}
					bufout.write(buffer, 0, count);

					curReadSize += count;
					// If the total size is 0 the ratio is infinite and the cast yields the largest
					// int, which onProgressUpdate shows as 100%.
					percentage = (int)((curReadSize / totalUncompressedSize) * 100);

					if (progressbarValue != percentage) {
						progressbarValue = percentage;

						publishProgress(STEP_UNZIP, percentage);

						// A false result means cancelled while paused; the outer loop then stops
						// on its own cancel check.
						if (checkPaused() == false) {
							break;
						}
					}

				} while (!isCancelled());

				bufout.flush();
				bufout.close();
				fout.flush();
				fout.close();
				zis.closeEntry();
			}

			zis.close();

			if (isCancelled()) {
				return false;
			}

			publishProgress(STEP_UNZIP, 100);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			bDownloadFailed = true;
			// A full disk during unpacking selects the need-more-space alert in the caller's
			// failure path.
			if (e instanceof IOException && e.getMessage() != null && e.getMessage().contains("ENOSPC") == true) {
				bNeedMoreSpace = true;
			}
		}

		return false;
	}
}
