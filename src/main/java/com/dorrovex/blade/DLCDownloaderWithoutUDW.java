/*
 * Brings the local game data up to the file set the server publishes, as an AsyncTask whose worker
 * thread runs patch() and whose UI-thread callbacks draw status text and a progress bar. patch()
 * fetches a version JSON that names the target version and set number, then an update JSON that
 * lists files. Entries newer than the set number saved in SharedPreferences are sized against free
 * storage, then sorted by their opt and filetype fields into command, full/partial OBB and
 * full/partial DLC lists, which are processed in that order. Each file is fetched with an HTTP
 * Range request that resumes from the bytes already on disk, zip archives are extracted into local
 * folders, and a finished file's version is saved under its name so a rerun skips it. Dialogs for
 * Wi-Fi, low space and failure are shown on the UI thread while the worker blocks on a
 * CountDownLatch, and outcomes reach the parent Handler as SBUtil message ids.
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

public class DLCDownloaderWithoutUDW extends AsyncTask<String, Integer, Integer> {
    final String TAG = "UE3";

    private String APP_NAME = "";
    /**
     * Names of the two JSON documents that patch() fetches; each is appended after a slash to a
     * URL built by getDownloadUrl().
     */
    private String VERION_INFO_JSON = "versionInfo.json";
    private String UPDATE_INFO_JSON = "UpdateInfo.json";
    /**
     * Marks a downloaded file as a zip archive to extract; it is also stripped from the name shown
     * in the status line.
     */
    private String DLC_FILE_EXT = ".zip";

    private Activity context = null;
    /**
     * Update entries whose fileversion exceeds the saved set number, filled by parseUpdateInfo()
     * and sorted into the lists below by checkDownloadInfo().
     */
    public List<FileInfo> fileInfos = new ArrayList<FileInfo> ();

    /**
     * Work lists built by checkDownloadInfo(); patch() processes them in the order command files,
     * full OBB, partial OBB, full DLC, partial DLC, and stops at the first failure.
     */
    private List<FileInfo> downloadList_full = new ArrayList<FileInfo> ();
    private List<FileInfo> downloadList_partial = new ArrayList<FileInfo> ();
    
    private List<FileInfo> downloadList_obbFull = new ArrayList<FileInfo> ();
    private List<FileInfo> downloadList_obbPartial = new ArrayList<FileInfo> ();

    private List<FileInfo> downloadList_cmdFiles = new ArrayList<FileInfo>();

    /**
     * Written on the UI thread by pause() and wakeUp() and polled by the worker in checkPaused();
     * volatile lets the worker see the change.
     */
    private volatile boolean bPaused = false;
    private boolean bDestroying = false;
    private int downloadedFiles = 0;
    private boolean isShippingMode = false;
    /**
     * Comes from the optional dlc_skip_download bool resource; when true, patch() does no
     * downloads yet still stores the new FileSetNo.
     */
    private boolean bSkipDLCDownload = false;
    /**
     * Set by downloadEx() when the transfer throws or the server reports no remaining bytes;
     * patch() uses it to show the failure dialog instead of sending a plain cancel message.
     */
    private boolean bDownloadFailed = false;
    /**
     * Result of the last Wi-Fi check, shown as the [WiFi] or [NON-WiFi] tag in the download status
     * line.
     */
    private boolean bWifiEnabled = false;
    /**
     * Set by the Wi-Fi dialog buttons on the UI thread and read by the worker after the latch is
     * released; countDown() happening before await() returns makes the write visible.
     */
    private boolean bContinue = false;
    // a cancel, failure or low-space message went to the parent: no "done" follows it
    private boolean bParentNotified = false;
    
    /**
     * Step codes sent as progress[0] to onProgressUpdate(); each one selects which status lines
     * are drawn.
     */
    private int STEP_DOWNLOAD = 1;
    private int STEP_UNZIP = 2;
    private int STEP_DOWNLOAD_DONE = 3;
    
    /**
     * Shown in the second status line outside shipping mode during unzip; set to the JSON path
     * while fetching and to the trimmed file name while downloading.
     */
    private String curDLCName = "";

    String dlc_downloading = "";
    String dlc_download_done = "";
    String dlc_unzipping = "";
    String dlc_waitfor_seconds = "";
    String dlc_percentage_info = "";
    String dlc_download_failed = "";
    /**
     * One-based position of the current entry across the five lists and their total, shown as
     * [index/total].
     */
    int dlc_cur_index = 0;
    int dlc_total_count = 0;
    
    /**
     * Set number stored by the last completed run (FileSetNo, 0 if absent) and the target one from
     * the server; entries whose fileversion exceeds the saved one are fetched.
     */
    int _lSavedFileSetNo = 0;
    int _lNewFileSetNo = 0;

    /**
     * Whole megabytes for the [current MB/total MB] display, set by downloadEx() and floored at 1.
     */
    private long lTotalFileSize = 0;
    private long lCurrentDownloadSize = 0;
    
    /**
     * Read from versionInfo.json by parseVersionInfo(); VERSION and FGID choose the folder that
     * holds the update JSON and the files.
     */
    private String FGID = "";
    private String VERSION = "";
    private String SERVICE_STATE = "";
    private String szTextureFormat = "";
    /**
     * Intent extras read in onPreExecute(); the base URL, bundle id and market form the first part
     * of each request path.
     */
    private String DOWNLOAD_BASE_URL = "";
    private String szBundleId= "";
    private String szVersion= "";
    private String szMarket= "";
    private String szType= "";
    private String szLang= "";
    /**
     * Prefix for file downloads, BASE/bundle/market/VERSION/FGID, set in patch() before any
     * downloadEx() call.
     */
    private String DOWNLOAD_URL= "";
    /**
     * Character code of the first letter of szType, matched against the first letter of each
     * entry's filetype to choose DLC files.
     */
    private int nRendererType = 0;

    /**
     * Receives the SBUtil message ids that report done, cancelled, failed or need-more-space.
     */
    Handler m_ParentCallBackHandler = null;
    /**
     * Optional status views set through SetTextViewInfo() and SetDisplayConfig(); a view left null
     * is skipped when drawing.
     */
    TextView m_DownLoadDisplay = null;
    TextView m_DownLoadDisplay1 = null;
    TextView m_DownLoadPercent = null;
    ImageView m_DownLoadBar = null;
    /**
     * Full bar width, taken from the layout params when SetDisplayConfig() runs; 100% draws this
     * width.
     */
    int m_nWidth = 0;
    ViewGroup.MarginLayoutParams m_lp = null;

    /**
     * One Update entry, kept as the JSON strings; fileVersion and fileSize are parsed where they
     * are compared, and dlcname is both the local file name and the SharedPreferences key for its
     * saved version.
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
     * The Activity supplies resources, the launch intent, preferences, the files folder and the UI
     * thread for dialogs; the handler receives the outcome messages.
     */
    public DLCDownloaderWithoutUDW(Activity _context, Handler handler)
    {
    	context = _context;
        m_ParentCallBackHandler = handler;
    }
    
    /**
     * Runs on the UI thread before doInBackground(), so the strings and extras the worker reads
     * are loaded here. The percentage array needs at least two items, or both wait texts stay
     * empty. The intent must carry extras, and szType must be non-empty because its first
     * character becomes nRendererType.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Resources res = context.getResources();
        if (res != null) {
            dlc_downloading = res.getString(R.string.dlc_downloading);
            dlc_download_done = res.getString(R.string.dlc_download_done);
            dlc_unzipping     = res.getString(R.string.dlc_unzipping);
            dlc_download_failed = res.getString(R.string.dlc_download_failed);

            String[] params = res.getStringArray(R.array.dlc_downloading_percentage_info);
            if (params.length >= 2) {
                dlc_waitfor_seconds = params[0];
                dlc_percentage_info = params[1];
            }

            // getIdentifier() returns 0 when the app has no such bool, so the skip flag stays
            // false unless the resource exists.
            int checkExistence = res.getIdentifier("dlc_skip_download", "bool", context.getPackageName());
            if ( checkExistence != 0 )
                bSkipDLCDownload = res.getBoolean(checkExistence);
        }

        Intent intent = context.getIntent();
        if (intent != null) {
            isShippingMode = intent.getExtras().getBoolean("isShippingMode");
            DOWNLOAD_BASE_URL = intent.getExtras().getString("szBaseUrl");
            szBundleId = intent.getExtras().getString("szBundleId");
            szVersion = intent.getExtras().getString("szVersion");
            szMarket = intent.getExtras().getString("szMarket");
            szType = intent.getExtras().getString("szType");
            szLang = intent.getExtras().getString("szLang");
            // A char widened to int: for example, a szType starting with "G" gives 71, which
            // checkDownloadInfo() compares with the first letter of each filetype.
            nRendererType = szType.charAt(0);

        }
    }

    /**
     * Worker-thread entry; the returned 1 carries no result, because patch() reports its outcome
     * through the handler or bParentNotified.
     */
    @Override
    protected Integer doInBackground(String... params) {
        bDestroying = false;
        bDownloadFailed = false;
        patch();
        return 1;
    }

    /**
     * Draws two status lines and the bar from progress[0], a step code, and progress[1], a
     * percent. For example, STEP_DOWNLOAD at item 2 of 5 with 3 of 120 MB in shipping mode gives
     * line1 as the downloading text plus " [2/5] [WiFi]" and line2 as the wait text plus "
     * [3MB/120MB]".
     */
    @Override
    protected void onProgressUpdate(Integer... progress) {
        int step = progress[0];
        int percentage = progress[1];
        
        String line1;
        String line2;
        
        String strDownloadSizeInfo = " [" + lCurrentDownloadSize + "MB/" + lTotalFileSize + "MB]";
        String strCurrentFileInfo = " [" + dlc_cur_index + "/" + dlc_total_count + "]";
        if (step == STEP_DOWNLOAD)
        	line2 = dlc_waitfor_seconds + strDownloadSizeInfo;
        else {
            // Outside shipping mode the unzip and done lines also name the current file or JSON
            // path.
            if (isShippingMode == true)
                line2 = dlc_waitfor_seconds;
            else {
                line2 = dlc_waitfor_seconds + " (" + curDLCName + ")";
            }
        }
        
        if (step == STEP_DOWNLOAD) {
            String strWifiMode = (bWifiEnabled == true) ? " [WiFi]" : " [NON-WiFi]";

            // Outside shipping mode the first line also shows the saved and target set numbers,
            // such as [10]->[12].
            if (isShippingMode == true)
                line1 = dlc_downloading + strCurrentFileInfo + strWifiMode;
            else
                line1 = dlc_downloading + strCurrentFileInfo + " [" + _lSavedFileSetNo + "]->[" + _lNewFileSetNo + "]" + strWifiMode;
            SetDownloadStatusText(line1, line2);
        } else if (step == STEP_UNZIP) {
            if (isShippingMode == true)
                line1 = dlc_unzipping + strCurrentFileInfo;
            else
            	line1 = dlc_unzipping + strCurrentFileInfo + " [" + _lSavedFileSetNo + "]->[" + _lNewFileSetNo + "]";
            SetDownloadStatusText(line1, line2);
        } else if (step == STEP_DOWNLOAD_DONE) {
            SetDownloadStatusText(dlc_download_done, "");
        }

        if ( m_DownLoadBar != null && m_lp != null && m_DownLoadPercent!= null )
        {
            // Integer math on the captured full width: a width of 600 at 45% gives 600*45/100 =
            // 270 pixels.
            m_lp.width = m_nWidth * percentage / 100;
            m_DownLoadBar.setLayoutParams(m_lp);

            String szPercent = percentage + "%";

            m_DownLoadPercent.setText(szPercent);
        }
    }



    /**
     * Runs on the UI thread after patch() returns unless the task was cancelled; it sends the done
     * message only while bParentNotified is still false.
     */
    @Override
    protected void onPostExecute(Integer result) {
        Log.i(TAG, "onPostExecute : result=[" + result + "]");
        if (!bParentNotified)
            m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_DONE);
    }

    /**
     * Runs on the UI thread instead of onPostExecute() once cancel() has been called, for example
     * from onDestroy(), and reports the cancel to the parent.
     */
    @Override
    protected void onCancelled() {
        Log.i(TAG, "onCancelled : context=[" + context + "]");
        m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
    }
    
    /**
     * Clears the pause so a worker looping in checkPaused() resumes within one 500 ms sleep.
     */
    public void wakeUp() {
    	Log.w(TAG, " bPaused=[" + bPaused + "]");
    	bPaused = false;
    }
    
    public void pause() {
    	bPaused = true;
    }

    /**
     * Called by the download and unzip loops when their percent changes. When paused, it blocks
     * the worker, checks the flag every 500 ms, and returns true once wakeUp() clears it or false
     * if the task is cancelled while waiting; callers end their loop on false. An exception from
     * the sleep, such as the interrupt from cancel(true), ends the wait and returns true, which
     * leaves the callers' isCancelled() checks to stop them.
     */
    private boolean checkPaused() {
        if (bPaused) {
            try {
                do {
                    if ( bPaused == false) {
                        Log.e(TAG, "unlocked bPaused...");
                        return true;
                    }
                    Log.e(TAG, "waiting for bPaused...");
                    Thread.sleep(500);
                } while ( isCancelled() == false);
                Log.e(TAG, "CANCEL detected...");
                return false;
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e(TAG, "unlocked bPaused...");
        }
    	return true;
    }
    
    /**
     * These are plain methods, not AsyncTask callbacks, so they act only when the owner calls
     * them: onResume resumes the worker, while onPause and onStop hold it at its next percent
     * step.
     */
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
     * cancel(true) interrupts the worker and makes isCancelled() true, which the download and
     * unzip loops check; onCancelled() then sends the cancel message.
     */
    public void onDestroy() {
        bDestroying = true;
        cancel(true);
    }

    /**
     * Either view may be null; SetDownloadStatusText() skips a null one.
     */
    public void SetTextViewInfo(TextView tv1, TextView tv2)
    {
        m_DownLoadDisplay = tv1;
        m_DownLoadDisplay1 = tv2;
    }

    /**
     * pIp must be non-null because its width is read at once; that width becomes the 100% bar
     * length.
     */
    public void SetDisplayConfig(TextView pDownLoadPercent, ImageView pDownLoadBar, ViewGroup.MarginLayoutParams pIp)
    {
        this.m_DownLoadPercent = pDownLoadPercent;
        this.m_DownLoadBar = pDownLoadBar;
        this.m_lp = pIp;
        this.m_nWidth = m_lp.width;
    }

    private void SetDownloadStatusText(String szDisplay, String szDisplay1) {
        if ( m_DownLoadDisplay != null) {
            m_DownLoadDisplay.setText(szDisplay);
        }

        if ( m_DownLoadDisplay1 != null) {
            m_DownLoadDisplay1.setText(szDisplay1);
        }
    }



    /**
     * Logs each key and value in the SoulBladeLocalData preferences, which hold per-file versions
     * keyed by file name, plus FileSetNo.
     */
    private void debugPrint_SharedPreferenceAll() {
        SharedPreferences UpdateConfigInfo = context.getSharedPreferences("SoulBladeLocalData", Activity.MODE_PRIVATE);

        Map<String, ?> keys = UpdateConfigInfo.getAll();

        for(Map.Entry<String, ?> entry : keys.entrySet()){
            Log.d("SharedPreferences", entry.getKey() + " : " + entry.getValue().toString());
        }
    }

    /**
     * True only when a Wi-Fi network exists and is connected; any other network counts as not
     * Wi-Fi.
     */
    private boolean isEnabledWifiConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetwork != null && wifiNetwork.isConnected()) {
            return true;
        }

        return false;
    }
    
    /**
     * Returns true at once on Wi-Fi. Otherwise it posts a non-cancelable dialog to the UI thread
     * and blocks the worker on the latch until a button sets bContinue: continue gives true and
     * stop gives false. It must run off the UI thread, because the clicks that release the latch
     * are handled there. If the wait is interrupted, the previous bContinue value is returned.
     */
    private boolean CheckWifiStatus() {
        final CountDownLatch signal = new CountDownLatch(1);

		bWifiEnabled = isEnabledWifiConnection(context);
        if (bWifiEnabled == false) {

            context.runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder alert_confirm = new AlertDialog.Builder(context);
                    
                    alert_confirm.setMessage(context.getString(R.string.wifi_disabled)).setCancelable(false).setPositiveButton(context.getString(R.string.dlc_download_continue),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Log.e(TAG, "OK");
                                bContinue = true;
                                signal.countDown();
                            }
                        })
                        .setNegativeButton(context.getString(R.string.dlc_download_stop),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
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
	            signal.await();		// wait for callback
	        } catch (InterruptedException e) {
	            Log.e(TAG, e.toString());
	        }
		} else {
            bContinue = true;
        }
		
    	return bContinue;
    }

    /**
     * Free bytes on the external storage root, computed as block size times free block count. Both
     * values are widened to long before multiplying, since for example 4096 * 1,000,000 =
     * 4,096,000,000 exceeds the int range.
     */
    public long GetStorageFreeSpaceBytes() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        stat.restat(Environment.getExternalStorageDirectory().getAbsolutePath());
        long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getFreeBlocks();

        Log.i(TAG, " - bytesAvailable: " + bytesAvailable);

        return bytesAvailable;
    }

    /**
     * Picks the largest unit that reaches 1: 1,610,612,736 bytes gives "1.50 GB", 5,242,880 gives
     * "5.00 MB" and 500 gives "500.00 bytes". String.format uses the default locale, so the
     * decimal mark can differ.
     */
    private String memoryFormatter(long totalDownloadSize)
    {
        long MB = (1024 * 1024);
        long GB = MB * 1024L;
        double bytes = (1.0 * totalDownloadSize);
        double megabytes = (bytes / MB);
        double gigabytes = (bytes / GB);
        String returnValue = null;
        if (gigabytes >= 1.0)
            returnValue = String.format("%.2f GB", gigabytes);
        else if (megabytes >= 1.0)
            returnValue = String.format("%.2f MB", megabytes);
        else
            returnValue = String.format("%.2f bytes", bytes);

        return returnValue;
    }

    /**
     * Compares the summed filesize of the entries parseUpdateInfo() kept against free storage;
     * equal sizes pass. That sum includes entries that checkDownloadInfo() later drops for
     * renderer type or for a recorded version. On a shortage it shows a blocking dialog whose OK
     * sends MSG_ID_DOWNLOAD_NEED_MORE_SPACE, then returns false so patch() stops.
     */
    private boolean checkFreeSpace(long totalDownloadSize) {
        final CountDownLatch signal2 = new CountDownLatch(1);

        boolean bSucess = true;
        long lLocalFreeSpace = 0;
        lLocalFreeSpace = GetStorageFreeSpaceBytes();
        Log.i(TAG, "lDownloadFileSize:" + totalDownloadSize + " lLocalFreeSpace:" + lLocalFreeSpace);

        {
            if (totalDownloadSize > lLocalFreeSpace) {
                bSucess = false;
                // Set before the dialog is shown, because patch() returns as soon as OK is pressed
                // and onPostExecute() then reads the flag.
                bParentNotified = true;

                final Runnable runnable_Consent = new Runnable() {
                    public void run() {
                        // The placeholder is replaced with the memoryFormatter() text, so the
                        // message names the download total.
                        String szMsg = "{%SIZE%}  이상의 내장 메모리 \n공간을 확보해주세요.";

                        String message = "설치 공간이 부족합니다..." + "\n" + szMsg.replace("{%SIZE%}", memoryFormatter(totalDownloadSize));

                        new AlertDialog.Builder(context)
                                .setTitle("블레이드")
                                .setMessage(message)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_NEED_MORE_SPACE);
                                        signal2.countDown();
                                    }
                                }).setCancelable(false)
                                .show();
                    }
                };

                context.runOnUiThread(runnable_Consent);

                try {
                    signal2.await();
                } catch (InterruptedException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }

        return bSucess;
    }

    /**
     * Shows a non-cancelable dialog with szMessage on the UI thread and blocks the worker until
     * OK, which sends MSG_ID_DOWNLOAD_FAILED. Callers return right after it.
     */
    private void AlertAndExit(String szMessage) {
        final CountDownLatch signal2 = new CountDownLatch(1);
        bParentNotified = true;

        final Runnable runnable_Consent = new Runnable() {
            public void run() {
                new AlertDialog.Builder(context)
                        .setTitle("블레이드")
                        .setMessage(szMessage)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_FAILED);
                                signal2.countDown();
                            }
                        }).setCancelable(false)
                        .show();
            }
        };

        context.runOnUiThread(runnable_Consent);

        try {
            signal2.await();
        } catch (InterruptedException e) {
            Log.e(TAG, e.toString());
        }

    }


    /**
     * Joins the base URL, bundle id, market and version with slashes: base BASE, bundle b, market
     * m and version 1.2 give BASE/b/m/1.2.
     */
    String getDownloadUrl(String version) {
        String url = DOWNLOAD_BASE_URL + "/" + szBundleId + "/" + szMarket + "/" + version;

        Log.i(TAG, "url = " + url);

        return url;
    }

    /**
     * Root that command-file paths are resolved against and checked by isInsideFolder(): external
     * storage outside shipping mode, and the app's private files folder in it.
     */
    String getLocalFolder() {
        if (isShippingMode == false)
    	    return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Blade/";
        else
    	    return context.getFilesDir().getPath() + "/Blade/";
    }

    /**
     * Temporary download location, on external storage in both modes; OBB and DLC files are
     * deleted from here after processing unless the task was cancelled, so a cancelled partial
     * file can resume.
     */
    String getDownloadFolder() {
	    return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Blade/Download/";
    }
    
    /**
     * Extraction target for DLC archives, in the same storage the mode picks for getLocalFolder().
     */
    String getLocalDlcFolder() {
        if (isShippingMode == false)
            return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Blade/DLC/";
        else
            return context.getFilesDir().getPath() + "/Blade/DLC/";
    }
    
    /**
     * Extraction target for OBB archives; it is the folder getLocalFolder() returns, so the DLC
     * folder lies inside it.
     */
    String getLocalObbFolder() {
        if (isShippingMode == false)
            return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Blade/";
        else
            return context.getFilesDir().getPath() + "/Blade/";
    }
    	

    /**
     * Creates _dir and any missing parents; an existing path is left as it is and only logged.
     */
    void createFolderRecursively(File _dir) {
    	if (!_dir.exists()) {
    		_dir.mkdirs();
    	} else {
    		Log.i(TAG, "Folder is exist : " + _dir.getPath());
    	}
    }
    
    /**
     * Runs the whole update on the worker thread. Early returns that set bParentNotified have
     * already messaged the parent; any other return leads to the done message from
     * onPostExecute(). The order matters: DOWNLOAD_URL, _lSavedFileSetNo and fileInfos must be set
     * before checkDownloadInfo() and the download loops read them.
     */
    void patch() {
        downloadedFiles = 0;

    	String rootUrl;
        boolean ret;
    	File dlcDir = new File(getLocalDlcFolder());
    	createFolderRecursively(dlcDir);
    	
    	// get JSON
    	rootUrl = getDownloadUrl(szVersion);
        String jsonVersionInfo = downloadJsonFromUrl(rootUrl, "/" + VERION_INFO_JSON);
        // downloadJsonFromUrl() returns the string "-1" on any exception, so that text marks a
        // failed fetch.
        if (jsonVersionInfo.compareToIgnoreCase("-1") == 0) {
            Log.d(TAG, "downloadJsonFromUrl() failed. rootUrl : " + rootUrl + "/" + VERION_INFO_JSON);
            AlertAndExit(dlc_download_failed);
            return;
        }
                        	
        ret = parseVersionInfo(jsonVersionInfo);
        if (ret == false)
        	return;

    	Log.i(TAG, "VERSION=[" + VERSION + "] FGID=[" + FGID + "] SERVICE_STATE=[" + SERVICE_STATE + "]");
    	// FGID must be a decimal integer. It is the first target set number, and parseUpdateInfo()
    	// replaces it with Blade.FGID from the update JSON.
    	_lNewFileSetNo = Integer.valueOf(FGID);
   	
    	rootUrl = getDownloadUrl(VERSION);
      	// The update JSON lives at BASE/bundle/market/VERSION/FGID/UpdateInfo.json, and the same
      	// folder becomes the prefix of the file URLs below.
      	String jsonUpdateInfo = downloadJsonFromUrl(rootUrl, "/" + FGID + "/" + UPDATE_INFO_JSON);
        if (jsonUpdateInfo.compareToIgnoreCase("-1") == 0) {
            Log.d(TAG, "downloadJsonFromUrl() failed. rootUrl : " + rootUrl + "/" + FGID + "/" + UPDATE_INFO_JSON);
            AlertAndExit(dlc_download_failed);
            return;
        }
        DOWNLOAD_URL = rootUrl + "/" + FGID;


        // Besides summing sizes, this loads _lSavedFileSetNo and fills fileInfos, which
        // checkDownloadInfo() needs.
        long totalDownloadSize = parseUpdateInfo(jsonUpdateInfo);

        if (checkFreeSpace(totalDownloadSize) == false)
            return;
                	
    	checkDownloadInfo();

        // Counts the work lists as built, including entries the loops later pass over because of
        // their version.
        dlc_total_count = downloadList_cmdFiles.size() + downloadList_obbFull.size() + downloadList_obbPartial.size() + downloadList_partial.size() + downloadList_full.size();
        
        boolean bContinue = true;
        // With nothing queued, the Wi-Fi check is skipped, the loops run over empty lists and
        // patch() goes straight to saving FileSetNo; otherwise the download status is drawn before
        // the Wi-Fi prompt.
        if (dlc_total_count > 0) {
            publishProgress(new Integer[]{ STEP_DOWNLOAD, 0 });
            bContinue = CheckWifiStatus();
        }
        
        if (!bContinue) {
            bParentNotified = true;
            m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
            return;
        }
                

        
    	Log.i(TAG, "downloadList_cmdFiles.size=[" + downloadList_cmdFiles.size() + "]");
    	Log.i(TAG, "downloadList_obb.size=[" + downloadList_obbFull.size() + "]");
    	Log.i(TAG, "downloadList_obbPartial.size=[" + downloadList_obbPartial.size() + "]");
    	Log.i(TAG, "downloadList_full.size=[" + downloadList_full.size() + "]");
    	Log.i(TAG, "downloadList_partial.size=[" + downloadList_partial.size() + "]");

		// Holds each finished file's version under its name and the FileSetNo of the last
		// completed run.
		SharedPreferences sp = context.getSharedPreferences("SoulBladeLocalData", Activity.MODE_PRIVATE);

        long lCheckTime = System.currentTimeMillis();

        // Clears any pause requested earlier, so the first transfer does not stop in
        // checkPaused().
        bPaused = false;
        dlc_cur_index = 0;

        boolean bSuccessed = true;
        if (bSkipDLCDownload == false)
        {
            File downloadFolder = new File(getDownloadFolder());
            createFolderRecursively(downloadFolder);

            // Each item counts toward dlc_cur_index even when it is skipped. After a file
            // succeeds, its version is committed at once, so if the run stops later,
            // checkDownloadInfo() skips that file next time. Wi-Fi is checked again after each
            // item, so losing it prompts the user mid-run.
            for (FileInfo fi : downloadList_cmdFiles) {
                dlc_cur_index++;
                if ( _lSavedFileSetNo < Integer.valueOf(fi.fileVersion)) {
                    bSuccessed = downloadAndProcessCmdFile(fi);
                    // A break here leaves bSuccessed false; the OBB loop then exits at its first
                    // check, and the else branch below reports the failure or cancel.
                    if (isCancelled() || !bSuccessed) break;
                    SharedPreferences.Editor edit = sp.edit();
                    edit.putString(fi.dlcname, fi.fileVersion);
                    edit.commit();
                }
                bContinue = CheckWifiStatus();
                if (!bContinue) {
                    bParentNotified = true;
                    m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
                    return;
                }
            }

            for (FileInfo fi : downloadList_obbFull) {
                // Catches a failure or cancel carried over from the command loop before doing any
                // work.
                if (isCancelled() || !bSuccessed) break;
                dlc_cur_index++;
                if ( _lSavedFileSetNo < Integer.valueOf(fi.fileVersion)) {
                    bSuccessed = downloadObbFile(fi);
                    if (isCancelled() || !bSuccessed) break;
                    SharedPreferences.Editor edit = sp.edit();
                    edit.putString(fi.dlcname, fi.fileVersion);
                    edit.commit();
                }

                bContinue = CheckWifiStatus();
                if (!bContinue) {
                    bParentNotified = true;
                    m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
                    return;
                }
            }
            
            // Each later stage runs only if every earlier one succeeded; otherwise the else branch
            // reports and returns.
            if (bSuccessed && !isCancelled()) {
	            for (FileInfo fi : downloadList_obbPartial) {
                    dlc_cur_index++;
                    if ( _lSavedFileSetNo < Integer.valueOf(fi.fileVersion)) {
                        bSuccessed = downloadObbFile(fi);
                        if (isCancelled() || !bSuccessed) break;
                        SharedPreferences.Editor edit = sp.edit();
                        edit.putString(fi.dlcname, fi.fileVersion);
                        edit.commit();
                    }

                    bContinue = CheckWifiStatus();
                    if (!bContinue) {
                        bParentNotified = true;
                        m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
                        return;
                    }
	            }
            } else {
                // bDownloadFailed separates a transfer error, shown with the failure dialog, from
                // other stops such as a cancel or a failed unzip, which send
                // MSG_ID_DOWNLOAD_CANCELLED.
                bParentNotified = true;
                if (bDownloadFailed) {
                    AlertAndExit(dlc_download_failed);
                } else
                    m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
                return;
            }
            
            if (bSuccessed && !isCancelled()) {
		        for (FileInfo fi : downloadList_full) {
                    dlc_cur_index++;
                    if ( _lSavedFileSetNo < Integer.valueOf(fi.fileVersion)) {
                        bSuccessed = downloadDLCFile(fi);
                        if (isCancelled() || !bSuccessed) break;
                        SharedPreferences.Editor edit = sp.edit();
                        edit.putString(fi.dlcname, fi.fileVersion);
                        edit.commit();
                    }

                    bContinue = CheckWifiStatus();
                    if (!bContinue) {
                        bParentNotified = true;
                        m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
                        return;
                    }
		        }
            } else {
                bParentNotified = true;
                if (bDownloadFailed) {
                    AlertAndExit(dlc_download_failed);
                } else
                    m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
                return;
            }
            
            if (bSuccessed && !isCancelled()) {
		        for (FileInfo fi : downloadList_partial) {
                    dlc_cur_index++;
                    if ( _lSavedFileSetNo < Integer.valueOf(fi.fileVersion)) {
                        bSuccessed = downloadDLCFile(fi);
                        if (isCancelled() || !bSuccessed) break;
                        SharedPreferences.Editor edit = sp.edit();
                        edit.putString(fi.dlcname, fi.fileVersion);
                        edit.commit();
                    }
                    bContinue = CheckWifiStatus();
                    if (!bContinue) {
                        bParentNotified = true;
                        m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
                        return;
                    }
		        }
            } else {
                bParentNotified = true;
                if (bDownloadFailed) {
                    AlertAndExit(dlc_download_failed);
                } else
                    m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
                return;
            }
            
            // Catches a failure or cancel in the last list, which has no later stage to report it.
            if (!bSuccessed || isCancelled()) {
                bParentNotified = true;
                if (bDownloadFailed) {
                    AlertAndExit(dlc_download_failed);
                } else
                    m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
                return;
            }
        }

        // 마지막 DLC 저장.
        SharedPreferences.Editor edit = sp.edit();
        // Stored last, so the set counts as done only once the lists finish; it is also stored
        // when bSkipDLCDownload skips the downloads. Example: with 10 saved and an FGID of 12,
        // entries with fileversion 11 and 12 are fetched, and a later run with FGID 12 finds none
        // newer than 12.
        edit.putInt("FileSetNo", _lNewFileSetNo);
	    edit.commit();
        
        // A run shorter than one second, such as one with nothing to fetch, shows the done text
        // and holds it for two seconds before onPostExecute() runs.
        if (System.currentTimeMillis() - lCheckTime < 1000) {
            publishProgress(new Integer[] { STEP_DOWNLOAD_DONE, 100 });
            try {
                Thread.sleep(2000);
            } catch(InterruptedException e) {}
        }
    }
    

    
    /**
     * Reads the whole response as text with lines joined without separators, which leaves JSON
     * intact, and records the path as curDLCName for the status line. Any exception yields "-1".
     */
    String downloadJsonFromUrl(String szRootUrl, String jsonFilePath) {
        StringBuilder html = new StringBuilder();
        curDLCName = jsonFilePath;
        
		try {
            String szUrl = szRootUrl + jsonFilePath;
		    
		    URL url = new URL(szUrl);
		    URLConnection conn = url.openConnection();
		    conn.connect();
		 
		    BufferedReader br = null;
		    br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		    while (true) {
		    	String line = br.readLine();
		    	if(line == null) break;
		    	html.append(line);
		    }

            br.close();
		 
		    String szResult = html.toString();
		    szResult.trim();
		    
		    return szResult;
		} catch (Exception e) {
			Log.e(TAG, "error : " + e.toString());
		}

        return "-1";
    }


    /**
     * Needs the keys servicestate, version and fgid at the top level; a parse error or a missing
     * key returns false.
     */
    boolean parseVersionInfo(String page) {
        try {
    		JSONObject json = new JSONObject(page);
    		SERVICE_STATE = json.getString("servicestate");
    		VERSION = json.getString("version");
    		FGID = json.getString("fgid");
    		
    		return true;
        } catch (Exception ex) {
            Log.e(TAG, "parseVersionInfo : Error - " + ex.toString());
        }
        return false;
    }

    /**
     * Expects an object Blade that holds FGID and an Update array whose items give filename,
     * filesize, fileversion, url, opt and filetype. It also reads the saved FileSetNo, keeps
     * entries with a fileversion above it and sums their sizes. Example: with 10 saved and entries
     * at versions 9, 11 and 12 with sizes 100, 200 and 300, two entries are kept and 500 is
     * returned. Entries added before an exception stay in fileInfos.
     */
    long parseUpdateInfo(String page) {
        long totalDownloadSize = 0;
        try {
        	JSONObject json = new JSONObject(page);
    		JSONObject ftt = json.getJSONObject("Blade");
    		_lNewFileSetNo = Integer.valueOf(ftt.getString("FGID"));

    		// get previous FileSetNo
    		SharedPreferences sp = context.getSharedPreferences("SoulBladeLocalData", Activity.MODE_PRIVATE);
    		_lSavedFileSetNo = sp.getInt("FileSetNo", 0);
     		
    		JSONArray dlclist = ftt.getJSONArray("Update");
            if (dlclist == null)
            	return 0;
            
            dlclist.length();
            for ( int i=0 ; i<dlclist.length(); ++i ) {
            	JSONObject dlc = dlclist.getJSONObject(i);
            	if (dlc == null)
            		continue;

            	String fileName = dlc.getString("filename");
                String fileSize = dlc.getString("filesize");
            	String fileVersion = dlc.getString("fileversion");
                String targetFilePath = dlc.getString("url");

                // type for download
                String opt = dlc.getString("opt");
                String type = dlc.getString("filetype");

                // check fileVersion
            	if ( _lSavedFileSetNo < Integer.valueOf(fileVersion)) {
            		fileInfos.add(new FileInfo(fileName, fileVersion, targetFilePath, fileSize, opt, type));

                    totalDownloadSize += Long.parseLong(fileSize);
            	}
            		
            }

        } catch (Exception ex) {
            Log.e(TAG, "parseUpdateInfo : Error - " + ex.toString());            
            // the entries after the bad one are missing: keep the saved set number so the next run fetches them
            _lNewFileSetNo = _lSavedFileSetNo;
        }

        return totalDownloadSize;
    }

    /**
     * Sorts fileInfos into the work lists, skipping an entry whose exact version the preferences
     * already hold under its name. Matching case-insensitively, opt obb goes to the full OBB list,
     * obb_1 to the partial OBB list and cmd to the command list. Any other opt is kept only if its
     * filetype starts with the renderer letter; then opt 0 goes to the full DLC list and anything
     * else to the partial one.
     */
    void checkDownloadInfo() {
    	// download target items
    	try {
    		downloadList_obbFull.clear();
    		downloadList_obbPartial.clear();
    		downloadList_full.clear();
    		downloadList_partial.clear();
    		

    		SharedPreferences sp = context.getSharedPreferences("SoulBladeLocalData", Activity.MODE_PRIVATE);

            for (FileInfo fi : fileInfos) {
                String fileVersion = sp.getString(fi.dlcname, "");
                if ( fileVersion != "" && fi.fileVersion.compareToIgnoreCase(fileVersion) == 0)
                    continue;

                if (fi.opt.compareToIgnoreCase("obb") == 0) {
                    downloadList_obbFull.add(new FileInfo(fi.dlcname, fi.fileVersion, fi.cdnurl, fi.fileSize, fi.opt, fi.type));
                } else
                    if (fi.opt.compareToIgnoreCase("obb_1") == 0) {
                        downloadList_obbPartial.add(new FileInfo(fi.dlcname, fi.fileVersion, fi.cdnurl, fi.fileSize, fi.opt, fi.type));
                    } else
                        if (fi.opt.compareToIgnoreCase("cmd") == 0) {
                            downloadList_cmdFiles.add(new FileInfo(fi.dlcname, fi.fileVersion, fi.cdnurl, fi.fileSize, fi.opt, fi.type));
                        } else {
                            // Compares character codes: a filetype of "G2" and a szType starting
                            // with "G" both give 71, so the entry is kept.
                            int rendererType = fi.type.charAt(0);
                            if ( nRendererType == rendererType) {
                                // Opt 0 marks a full DLC archive; downloadDLCFile() empties
                                // existing directories named in such an archive before extracting.
                                if (fi.opt.compareToIgnoreCase("0") == 0) {
                                    downloadList_full.add(new FileInfo(fi.dlcname, fi.fileVersion, fi.cdnurl, fi.fileSize, fi.opt, fi.type));
                                } else {
                                    downloadList_partial.add(new FileInfo(fi.dlcname, fi.fileVersion, fi.cdnurl, fi.fileSize, fi.opt, fi.type));
                                }
                            }
                        }
            }
    	} catch (Exception e) {
            // the entries after the bad one were not classified: keep the saved set number so the next run fetches them
            _lNewFileSetNo = _lSavedFileSetNo;
        }
    }
    

    public boolean downloadAndProcessCmdFile(FileInfo fi) {
    	File destTempFile = new File(getDownloadFolder() + fi.dlcname);
        String srcUrl = fi.cdnurl;

    	if ( destTempFile.exists() == true) {
    		destTempFile.delete();
    	}
    	
    	createFolderRecursively(destTempFile.getParentFile());

        boolean bDownloadSuccessed;
        bDownloadSuccessed = downloadEx(srcUrl, destTempFile);
        
        Log.i(TAG, "Path : " + destTempFile.getPath() + ": download_success = [" + bDownloadSuccessed + "]");
        
        if (bDownloadSuccessed) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(destTempFile));
                String line;
            
                while ((line = br.readLine()) != null) {
                    Log.d(TAG, "line : " + line);
                	if (line.startsWith(";") == true ||
                        line.startsWith("#") == true ||
                        line.isEmpty() == true) {
                		continue;
                	}
                	// Only the first word after the command is used as the path: "@f Data/a.bin"
                	// targets getLocalFolder() + "Data/a.bin".
                	String[] params = line.split(" ");
                	if (params.length < 2) {
                		continue;
                	}
                	
                	if (params[0].startsWith("@d")) {
                		String dir = getLocalFolder() + params[1];
                		// Rejects paths that resolve outside the local folder, such as @d ../x.
                		if (!isInsideFolder(getLocalFolder(), dir)) {
                			Log.d(TAG, "cmd skipped : " + line);
                			continue;
                		}
                		deleteFiles(dir);
			
	                    File file = new File(dir);
                        if (file.isDirectory()) {
                            // File.delete() removes a directory only when it is empty, which
                            // deleteFiles() has just made it.
                            file.delete();
                        }
               		} else 
            		if (params[0].startsWith("@f")) {
                		String path = getLocalFolder() + params[1];
                		if (!isInsideFolder(getLocalFolder(), path)) {
                			Log.d(TAG, "cmd skipped : " + line);
                			continue;
                		}
                		File file = new File(path);
                		file.delete();
                	} else {
                		Log.d(TAG, "cmd : " + line);
                    }
                }
                br.close();
            } catch (IOException e) {
                bDownloadSuccessed = false;
			} finally {
			    destTempFile.delete();
			}

            downloadedFiles++;
        }

        return bDownloadSuccessed;
    }
    
    /**
     * Canonical paths resolve .. and links before the comparison. The separator suffix keeps a
     * sibling such as /data/Blade2/x from passing as inside /data/Blade, and the base itself
     * counts as inside. A failure to resolve returns false.
     */
    private boolean isInsideFolder(String base, String path) {
        try {
            String basePath = new File(base).getCanonicalPath();
            String targetPath = new File(path).getCanonicalPath();
            return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reuses a temp file whose length equals the listed filesize without contacting the server;
     * otherwise downloadEx() resumes it from its current length. A .zip is extracted into the OBB
     * folder: with opt obb, the directories named in the archive are emptied first, while obb_1
     * extracts over what exists. The temp file is deleted unless the task was cancelled, so a
     * cancelled partial file can resume on the next run.
     */
    public boolean downloadObbFile(FileInfo fi) {
        File destTempFile = new File(getDownloadFolder() + fi.dlcname);
        String srcUrl = fi.cdnurl;

        // Display name without the extension and prefix: DLC_Map01.zip becomes Map01.
        curDLCName = fi.dlcname.replace(DLC_FILE_EXT, "").replace("DLC_", "");

        boolean bDownloadSuccessed = false;

        if ( destTempFile.exists() == true) {
            long lSize = destTempFile.length();

            // filesize must parse as a number; a matching length counts as already downloaded.
            if (Long.valueOf(fi.fileSize) == lSize) {
                bDownloadSuccessed = true;
            }
        }


        if ( bDownloadSuccessed == false ) {
            createFolderRecursively(destTempFile.getParentFile());

            bDownloadSuccessed = downloadEx(srcUrl, destTempFile);
        }

        Log.i(TAG, "Path : " + destTempFile.getPath() + ": download_success = [" + bDownloadSuccessed + "]");
        
        if (bDownloadSuccessed) {
            String fromPath = destTempFile.getPath();
            // A file not ending in .zip is not extracted, but it is still deleted below.
            if (bDownloadSuccessed && fromPath.toLowerCase().endsWith(DLC_FILE_EXT) == true) {
                String toDir = getLocalObbFolder();
                boolean bNeedFolderClear = (fi.opt.compareToIgnoreCase("obb") == 0);

                if ( !unpackZip(toDir, fromPath, bNeedFolderClear)) {
                    bDownloadSuccessed = false;
                    Log.e(TAG, "unzip failed : " + fromPath);
                }
            }

            if (isCancelled() == false)
                destTempFile.delete();

            downloadedFiles++;
        }

        return bDownloadSuccessed;
    }

    /**
     * Same flow as downloadObbFile(), but it extracts into the DLC folder, empties archive
     * directories when opt is 0, and relies on patch() having created the download folder.
     */
    public boolean downloadDLCFile(FileInfo fi) {
        File destTempFile = new File(getDownloadFolder() + fi.dlcname);
        String srcUrl = fi.cdnurl;

        curDLCName = fi.dlcname.replace(DLC_FILE_EXT, "").replace("DLC_", "");
        boolean bDownloadSuccessed = false;
        if ( destTempFile.exists() == true) {
            long lSize = destTempFile.length();
            if (Long.valueOf(fi.fileSize) == lSize) {
                bDownloadSuccessed = true;
            }
        }

        if ( bDownloadSuccessed == false ) {
            bDownloadSuccessed = downloadEx(srcUrl, destTempFile);
        }
        
        Log.i(TAG, "Path : " + destTempFile.getPath() + ": download_success = [" + bDownloadSuccessed + "]");
        
        if (bDownloadSuccessed) {
            String fromPath = destTempFile.getPath();
            if (bDownloadSuccessed && fromPath.toLowerCase().endsWith(DLC_FILE_EXT) == true) {
                String toDir = getLocalDlcFolder();
                boolean bNeedFolderClear = (fi.opt.compareToIgnoreCase("0") == 0);

                if ( !unpackZip(toDir, fromPath, bNeedFolderClear)) {
                    bDownloadSuccessed = false;
                	Log.e(TAG, "unzip failed : " + fromPath);
                }
            }

            if (isCancelled() == false)
                destTempFile.delete();

            downloadedFiles++;
        }

        return bDownloadSuccessed;
    }

    /**
     * Appends urlForFile to DOWNLOAD_URL and resumes into downloadFile, with a Range header asking
     * the server for the bytes after what the file holds. A content length of zero or an unknown
     * length counts as failure. Data is written in 32 KB chunks, with progress and the pause check
     * only when the integer percent changes. Returns true after a full read and false on cancel,
     * error or empty response, leaving written bytes in place for the next resume.
     */
    public boolean downloadEx(String urlForFile, File downloadFile) {
        Log.i("downloadEx", "downloadFile: " + downloadFile);

        String downloadUrl = DOWNLOAD_URL + "/" + urlForFile;
        try {
            // A fresh download starts from an empty file, so the offset below is 0 and the Range
            // starts at the first byte.
            if(!downloadFile.exists()){
                downloadFile.createNewFile();
            }
            RandomAccessFile output = new RandomAccessFile(downloadFile.getAbsolutePath(),"rw");
            long fileSize = output.length(); //파일의 크기.

            output.seek(fileSize); //이어 받기가 가능하도록 파일이 차있는 곳에서 부터
            long nBytesCount = 0;

            publishProgress(new Integer[] { STEP_DOWNLOAD, 0 });

            URL urlObj = new URL(downloadUrl);

            URLConnection conn = urlObj.openConnection();
            conn.setUseCaches(false);

            // A file already holding 1,048,576 bytes asks for "bytes=1048576-".
            conn.setRequestProperty("Range", "bytes=" + String.valueOf(fileSize) + "-");
            conn.connect();
            conn.setConnectTimeout(2000);
            conn.setReadTimeout(2000);

            int nRemainDataSize = conn.getContentLength();  // 응답 헤더에서 실제 전송 바디의 총 길이를 가져오기 때문에 다음에 받을 byte부터의 길이가 된다.
            // Total size used as the percent denominator: 30 MB on disk plus 70 MB remaining gives
            // 100 MB.
            double lenghtOfFile = (int)fileSize + nRemainDataSize;  // 전체 size

            Log.i("downloadEx", "nRemainDataSize:" + nRemainDataSize + " CurFileSize:" + fileSize + " totalfilesize:" + lenghtOfFile);

            // Integer division to whole MB, floored at 1: a 500 KB file shows as 1MB rather than
            // 0MB.
            lTotalFileSize = (nRemainDataSize + fileSize) / (1024 * 1024);
            if ( lTotalFileSize < 1 ) lTotalFileSize = 1;

            lCurrentDownloadSize = fileSize / (1024 * 1024);
            if ( lCurrentDownloadSize < 1 ) lCurrentDownloadSize = 1;


            // A length of 0, or -1 for unknown, goes to the failure branch.
            if ( nRemainDataSize > 0 )
            {
                byte data[] = new byte[1024 * 32];
                double currentDownSize = fileSize;
                int count = 0;

                InputStream input = conn.getInputStream();

                int progressValue = 0;   // 같은 값이면 업데이트 안함
                do
                {
                    count = input.read(data);
                    if ( count == (-1) )
                        break;

                    currentDownSize += count;
                    // With 30 MB on disk, 70 MB remaining and 20 MB read so far, 50 MB of 100 MB
                    // gives 50.
                    int curValue = (int)(currentDownSize / lenghtOfFile * 100);

                    if ( progressValue != curValue )
                    {
                        lCurrentDownloadSize = (long)(currentDownSize / (1024.0 * 1024.0));
                        if ( lCurrentDownloadSize < 1 ) lCurrentDownloadSize = 1;

                        progressValue = curValue;
                        publishProgress(new Integer[] { STEP_DOWNLOAD, progressValue });
                        Log.i(TAG, "downloading... percentage=[" + curValue + "]");
                        // Ending here skips writing the chunk just read, which stays consistent
                        // because a resume starts from the file's length and fetches that chunk
                        // again.
                        if (!checkPaused())
                            break;
                    }

                    // 기록
                    output.write(data, 0, count);

                    nBytesCount++;
                } while(!isCancelled() );

                if (input != null) {
                    input.close();
                }

                if (output != null) {
                    output.close();
                }

            }
            else
            {
                publishProgress(new Integer[] { STEP_DOWNLOAD, 100 });
                bDownloadFailed = true;
                return false;
            }

            // A cancel returns false without setting bDownloadFailed, so patch() sends a cancel
            // message rather than showing the failure dialog.
            if (isCancelled())
                return false;

            publishProgress(new Integer[] { STEP_DOWNLOAD, 100 });

            return true;
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
            // Any exception, such as a refused connection or a write error, is treated as a failed
            // transfer.
            bDownloadFailed = true;
        }

        return false;
    }
    

    
    /**
     * Logs a UTF-8 text file line by line with 1-based line numbers; any error ends it without a
     * message.
     */
    public void catDownloadedInfos(String filepath) {
    	FileInputStream fs;
    	try {
    		String line;
    		
    		fs = new FileInputStream(filepath);
			BufferedReader br = new BufferedReader(new InputStreamReader(fs, Charset.forName("utf-8")));
            
			int i=0;
            while ((line = br.readLine()) != null) {
            	i++;
				Log.i(TAG, i + " : " + line);
			}
            br.close();
		} catch (Exception e) {}
    }
    
    /**
     * Logs the path of each file under root and descends into subfolders; a missing or unreadable
     * folder logs nothing.
     */
    private void dumpDirFiles(String root) {
    	File dir = new File(root);
        File[] fileList = dir.listFiles();

        if (fileList != null) {
            try {
                for (int i=0; i<fileList.length; i++)
                {
                    File file = fileList[i];
                    // execute for all files and folders
                    if(file == null) break;

                    if(file.isFile())
                    {
                    	Log.i(TAG, "dumpDirfiles : " + file.getPath());
                    }
                    else if(file.isDirectory())
                    {
                        dumpDirFiles(file.getCanonicalPath().toString());
                    }
                }
            }
            catch(IOException e)
            {}
        }
    
    }
	
    /**
     * Deletes the contents of root depth-first and removes each subfolder once it is emptied; root
     * itself stays, and a path that isn't a readable folder is left alone. An IOException while
     * resolving a path ends the pass early.
     */
    private void deleteFiles(String root) {
    	File dir = new File(root);
        File[] fileList = dir.listFiles();

        if (fileList != null) {
            try {
                for (int i=0; i<fileList.length; i++)
                {
                    File file = fileList[i];
                    // execute for all files and folders
                    if(file == null) break;

                    if(file.isFile())
                    {
                    	Log.i(TAG, "deleted file : " + file.getPath());
                    	file.delete();
                    }
                    else if(file.isDirectory())
                    {	
                        deleteFiles(file.getCanonicalPath().toString());
                        file.delete();
                    }
                }
            }
            catch(IOException e)
            {}
        }
    }
    
    /**
     * Number of entries in the archive, or 0 if it can't be opened.
     */
    private int getZipEntryCount(String zipfilepath) {
    	ZipFile zipfile;
        int count = 0;

    	try {
    		zipfile = new ZipFile(zipfilepath);
            count = zipfile.size();
            zipfile.close();
    	}catch(Exception e) {}
		
		return count;       
    }
    
    /**
     * Sum of the listed uncompressed entry sizes, used as the denominator for unzip progress; an
     * entry of unknown size adds -1, and an unreadable archive gives 0.
     */
    private long getUncompressedSize(String zipfilepath) {
    	ZipFile file;
        long lTotalSize = 0;
		try {

    		file = new ZipFile(zipfilepath);
   		    Enumeration<? extends ZipEntry> entries = file.entries();
   		    while(entries.hasMoreElements()) {   // 각각의 엔트리의 사이즈를 모두 더한다
   		        ZipEntry entry = entries.nextElement();
   		        lTotalSize += entry.getSize();

   		    }
   		    file.close();
   		    
		} catch(Exception e) {}
    	   
        return lTotalSize;
    }
    
    /**
     * Streams each archive entry into toDir, which must end with a separator because names are
     * appended directly. Directory entries are created, and with bNeedFolderClear their existing
     * contents are deleted first. File entries get their parent folders and are written in 100 KB
     * chunks, with progress measured against the summed uncompressed size. Returns false on cancel
     * or IOException and true after the last entry.
     */
    private boolean unpackZip(String toDir, String fromPath, boolean bNeedFolderClear) {
   		InputStream is;
   		ZipInputStream zis;

   		// 압축 풀 파일의 원본 사이즈 얻기 (progress bar를 위한 얻기이므로 없어도 된다)
    	int zipEntryCount;
        zipEntryCount = getZipEntryCount(fromPath);
        double totalUncompressedSize = 0.0;
        totalUncompressedSize = getUncompressedSize(fromPath);

        double curReadSize = 0.0;
        int percentage = 0;
        try {
            String filename;
            is = new FileInputStream(fromPath);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024 * 100];
            int count;

            String path = toDir;
            
            publishProgress(new Integer[] { STEP_UNZIP, 0 });

            int progressbarValue = 0;
            while ((ze = zis.getNextEntry()) != null) {
                if (isCancelled())  // 다른 쓰레드에 의해 cancel signal이 왔다면 수행을 중단한다.
                    break;
            	
                filename = ze.getName();

                // skip entries that would land outside the target folder
                File target = new File(path + filename);
                // An entry like ../x resolves outside toDir and is skipped, as is one naming toDir
                // itself, since a separator must follow the base.
                if (!target.getCanonicalPath().startsWith(new File(path).getCanonicalPath() + File.separator)) {
                    zis.closeEntry();
                    continue;
                }

                // 폴더가 존재하는 경우 먼저 폴더를 삭제
                if (bNeedFolderClear && ze.isDirectory()) {
                	// The clearing happens when the directory entry is reached, so files extracted
                	// into that folder after it are kept.
                	String dir = path + filename;
                	deleteFiles(dir);
                }
                
                // Need to create directories if not exists, or
                // it will generate an Exception...
                if (ze.isDirectory()) {
                    File fmd = new File(path + filename);
                    fmd.mkdirs();
                    continue;
                }

                // an archive may list its files without their folders
                new File(path + filename).getParentFile().mkdirs();
           		FileOutputStream fout = new FileOutputStream(path + filename);
                BufferedOutputStream bufout = new BufferedOutputStream(fout);
                
                 
                do {
                    count = zis.read(buffer);
                    if (count == -1)
                        break;
                	
	                bufout.write(buffer, 0, count);
	                
	                curReadSize += count;

	                // With 200,000 uncompressed bytes in total and 50,000 written, percentage is
	                // 25.
	                percentage = (int)(curReadSize / totalUncompressedSize * 100);
	                
	        		if ( progressbarValue != percentage ) {
	                    progressbarValue = percentage;
	                    publishProgress(new Integer[] { STEP_UNZIP, percentage });
	                    Log.i(TAG, "filename=[" + filename + "] unzip[" + percentage + "]");
	                    
	                    // On a cancel while paused, the entry's file is closed as written so far,
	                    // and the cancel check at the next entry ends extraction.
	                    if (!checkPaused())
	                    	break;
	                }

                } while (!isCancelled());

                bufout.flush();
	            bufout.close();
	            fout.flush();
	            fout.close();

                zis.closeEntry();
            }

            zis.close();
            
            // A cancel returns false, so the caller counts the file as failed and, since the task
            // is cancelled, keeps the archive.
            if (isCancelled())
            	return false;

        	publishProgress(new Integer[] { STEP_UNZIP, 100 });

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }
    
}
