/*
 * Downloads and installs game content on an AsyncTask worker thread. It asks a service-state
 * endpoint whether play may continue, fetches an update list from a CDN, sorts its entries into
 * ordered download lists, then downloads each archive with resume support and unpacks it into
 * local DLC or OBB folders. onPreExecute loads settings from the launching Activity's intent
 * extras and from string resources, doInBackground runs patch, and onProgressUpdate draws the
 * status texts and bar supplied through SetTextViewInfo and SetDisplayConfig. Questions to the
 * user are shown on the UI thread while the worker blocks on a CountDownLatch until a button is
 * pressed. Progress is kept in SharedPreferences per file and as a saved file-set number, and the
 * parent learns the outcome through Handler messages guarded by bParentNotified.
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
import android.os.Bundle;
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
import java.net.SocketTimeoutException;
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

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * doInBackground ignores its String parameters. Each progress update is a pair of a step constant
 * and a percentage, and the Integer result is only logged by onPostExecute.
 */
public class DLCDownloaderWithoutUDW2 extends AsyncTask<String, Integer, Integer>
{
    final String TAG = "UE3";
    /**
     * Title of every alert dialog shown by this class, read from the app_name extra.
     */
    private String APP_NAME = "";

    private String VERION_INFO_JSON = "versionInfo.json";
    private String UPDATE_INFO_JSON = "updateInfo.json";
    private String DLC_FILE_EXT = ".zip";

    /**
     * Holds every entry accepted by parseUpdateInfo. classifyDownloadInfo then filters these
     * entries by their stored version and sorts them into the lists below.
     */
    public List<FileInfo> fileInfos = new ArrayList<FileInfo>();
    private List<FileInfo> downloadList_full    = new ArrayList<FileInfo>();
    private List<FileInfo> downloadList_partial = new ArrayList<FileInfo>();
    private List<FileInfo> downloadList_obbFull = new ArrayList<FileInfo>();
    private List<FileInfo> downloadList_obbPartial     = new ArrayList<FileInfo>();
    private List<FileInfo> downloadList_Optional_full = new ArrayList<FileInfo>();
    private List<FileInfo> downloadList_Optional_partial = new ArrayList<FileInfo>();
    /**
     * Delete commands whose fgid is above the saved set number; patch runs them through
     * processDLCCommand before any file is downloaded.
     */
    private List<DLCCommand> downloadList_cmdList = new ArrayList<DLCCommand>();
    /**
     * Chooses which service-check and update-info path patch takes; the servicePlatformType extra
     * can override this default.
     */
    private int servicePlatformType = SBUtil.SERVICE_PLATFORM_WITH_UDW;

    /**
     * Written by pause and wakeUp and polled by checkPaused on the worker thread; volatile makes a
     * write from another thread visible to that polling loop.
     */
    private volatile boolean bPaused = false;
    /**
     * Set by onDestroy and cleared at the start of doInBackground.
     */
    private boolean bDestroying = false;
    /**
     * Reset by patch; it counts archives whose transfer succeeded or that were already complete on
     * disk, whatever the unpack result.
     */
    private int downloadedFiles = 0;
    private boolean isShippingMode = false;
    private boolean bSkipDLCDownload = false;
    /**
     * Separates a failed transfer or unpack from a user cancel when a stage stops: true selects
     * the failure alert and the FAILED message, false selects the CANCELLED message.
     */
    private boolean bDownloadFailed = false;
    /**
     * Set when an IOException message contains ENOSPC; downloadEx then stops retrying, and the
     * failure alert uses the low-space text.
     */
    private boolean bNeedMoreSpace = false;
    // a cancel, failure or low-space message went to the parent: no "done" follows it
    private boolean bParentNotified = false;
    /**
     * Result of the last Wi-Fi check, shown as [WiFi] or [NON-WiFi] in the download status outside
     * shipping mode.
     */
    private boolean bWifiEnabled = false;
    /**
     * Carries a dialog button's answer back to the worker thread that is blocked on the latch.
     */
    private boolean bContinue = false;

    /**
     * Step codes sent as the first progress value; onProgressUpdate picks its title and message
     * texts by them.
     */
    private int STEP_DOWNLOAD = 1;
    private int STEP_UNZIP    = 2;
    private int STEP_DOWNLOAD_DONE = 3;

    /**
     * Root of the download folder and, outside shipping mode, of the DLC and OBB folders.
     * onPreExecute falls back to the primary external storage directory when the extra is missing
     * or empty.
     */
    private String PREFER_EXTERNAL_PATH = "";
    /**
     * Name shown in the title for non-download steps outside shipping mode; each fetch and
     * download method sets it before working.
     */
    private String curDLCName = "";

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
     * These are shown as [index/total]. The index advances for each list entry visited, including
     * entries skipped as already installed.
     */
    int dlc_cur_index = 0;
    int dlc_total_count = 0;
    /**
     * The saved number is the set stored by the last complete run and is read in parseUpdateInfo;
     * any entry or command whose version is not above it is skipped. The new number is saved only
     * after every stage succeeds.
     */
    int _lSavedFileSetNo = 0;
    int _lNewFileSetNo = 0;
    /**
     * Whole megabytes for the status line, each raised to at least 1.
     */
    private long lTotalFileSize = 0;
    private long lCurrentDownloadSize = 0;

    /**
     * File-set id as a decimal string. It names the CDN folder that holds updateInfo.json and is
     * converted with Integer.valueOf, so it has to parse as an int.
     */
    public String FGID = "";
    public String JSON_VERSION = "";
    /**
     * Service code from the server. patch starts it at "-2", a value CheckServiceState does not
     * accept.
     */
    public String SERVICE_STATE = "";
    /**
     * Server info taken from the service response; within this class it is only logged.
     */
    public String AUTH_SERVER = "";
    /**
     * Text shown by AlertAndExit for service code "1" and by the recommend-update dialog for code
     * "4".
     */
    public String NOTICE = "";
    private String szTextureFormat = "";
    /**
     * Queried by GET. Under UDW a null or empty value skips the service check entirely.
     */
    private String SERVICE_STATE_CHECK_URL = "";
    private String SERVICE_STATE_CHECK_URL_PARAM = "";
    /**
     * CDN root used by getDownloadUrl; parseVersionInfo may replace it with a URL-decoded cdnurl
     * value.
     */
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
     * Comma-separated name prefixes. When this is non-empty and optional entries remain, only
     * those entries are downloaded, instead of the main update.
     */
    private String szAdditionalDownloadTarget = "";
    /**
     * When true, download checks that each file exists under the current set folder and otherwise
     * tries the file's own version folder.
     */
    private boolean USE_DLC_FILE_FGID = true;

    /**
     * Root URL plus "/"; DOWNLOAD_URL appends FGID to it, and the fallback in download appends
     * DLC_FILE_FGID instead.
     */
    private String BASE_URL =  "";
    /**
     * Version of the file now being downloaded, used by download for its fallback folder.
     */
    private String DLC_FILE_FGID = "";
    private String DOWNLOAD_URL = "";
    /**
     * Character code of szType's first character. Entries whose type starts with the same
     * character, or with '0', 'n' or 'N', count as matching.
     */
    private int nRendererType = 0;

    private String szInstalledStorageInfo = "";

    /**
     * Storage-choice dialog kept so the item listener can dismiss it.
     */
    private AlertDialog dlg = null;
    public boolean bIgnoreUpdate = false;

    private String TAG_SB_LOCAL_DATA = "SoulBladeLocalData";
    private String TAG_INSTALLED_STORAGE_INFO = "SB_InstalledStorage";

    /**
     * Milliseconds. These timeouts apply to the POST and GET service requests and to file
     * downloads, but not to downloadJsonFromUrl.
     */
    private int TIMEOUT_CONNECTION  = (15000);
    private int TIMEOUT_READ        = (15000);
    /**
     * Stays -1 until the user taps a storage item.
     */
    private int selectedIndex = -1;
    private Activity context;
    Handler m_ParentCallBackHandler;

    /**
     * The Activity supplies the intent extras, resources and UI thread, and the handler receives
     * every outcome message, so both are used without null checks.
     */
    public DLCDownloaderWithoutUDW2(Activity _context, Handler handler)
    {
        context = _context;
        m_ParentCallBackHandler = handler;
    }



    @Override
    protected void onPreExecute()
    {
        // Runs on the UI thread before doInBackground, so every setting read here is in place
        // before patch starts.
        super.onPreExecute();

        {
            Intent intent = context.getIntent();

            if (intent != null)
            {
                Bundle extras = intent.getExtras();
                // USE_DLC_FILE_FGID keeps its default of true unless the extra is present.
                if (extras.containsKey("USE_DLC_FILE_FGID"))
                {
                    USE_DLC_FILE_FGID = extras.getBoolean("USE_DLC_FILE_FGID");
                }
                APP_NAME = intent.getExtras().getString("app_name");
                // Keeps the field's UDW default when the extra is absent.
                servicePlatformType = intent.getExtras().getInt("servicePlatformType", servicePlatformType);
                PREFER_EXTERNAL_PATH = intent.getExtras().getString("preferExternalPath");
                // A null or empty path falls back to the primary external storage directory, so
                // the folder helpers never build paths from an empty root.
                if (PREFER_EXTERNAL_PATH == null || PREFER_EXTERNAL_PATH.isEmpty())
                {
                    PREFER_EXTERNAL_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
                }

                isShippingMode          = intent.getExtras().getBoolean("isShippingMode");
                bSkipDLCDownload        = intent.getExtras().getBoolean("dlc_skip_download");
                SERVICE_STATE_CHECK_URL = intent.getExtras().getString("szServiceStateUrl");
                SERVICE_STATE_CHECK_URL_PARAM = intent.getExtras().getString("szServiceStateUrlParam");
                DOWNLOAD_CDN_URL        = intent.getExtras().getString("szCDNDownloadUrl");
                szBundleId              = intent.getExtras().getString("szBundleId");
                szVersion               = intent.getExtras().getString("szVersion");
                szType                  = intent.getExtras().getString("szType");
                szLang                  = intent.getExtras().getString("szLang");
                szFgid                  = intent.getExtras().getString("szFgid");
                szAdditionalDownloadTarget = intent.getExtras().getString("sz@_");
                // Only the first character's code is kept; for example, a type of "1x" yields 49,
                // the code of '1'. szType therefore has to be non-empty.
                nRendererType = szType.charAt(0);

                szMarketType            = intent.getExtras().getString("szMarketType");
                szServiceType           = intent.getExtras().getString("szServiceType");

                // AGW needs the platform and user id for its query string. UDW needs the
                // update-info values, and a null is turned into "" so that the isEmpty checks in
                // patch work.
                if (servicePlatformType == SBUtil.SERVICE_PLATFORM_WITH_AGW)
                {
                    szPlatform = intent.getExtras().getString("szPlatform");
                    szUid = intent.getExtras().getString("szUid");
                }
                else if (servicePlatformType == SBUtil.SERVICE_PLATFORM_WITH_UDW)
                {
                    szUrlForUDW = intent.getExtras().getString("urlForUDW");
                    if (szUrlForUDW == null)
                    {
                        szUrlForUDW = "";
                    }
                    szUpdateInfoForUDW = intent.getExtras().getString("updateInfoForUDW");
                    if (szUpdateInfoForUDW == null)
                    {
                        szUpdateInfoForUDW = "";
                    }
                }
            }
        }

        {
            Resources res = context.getResources();
            if (res != null)
            {
                dlc_downloading = res.getString(R.string.dlc_downloading);
                dlc_download_done = res.getString(R.string.dlc_download_done);
                dlc_unzipping = res.getString(R.string.dlc_unzipping);
                dlc_download_failed = res.getString(R.string.dlc_download_failed);
                dlc_download_failed_alert = res.getString(R.string.dlc_download_failed_alert);
                dlc_download_failed_geturl = res.getString(R.string.dlc_download_failed_geturl);
                dlc_download_failed_need_more_space = res.getString(R.string.dlc_download_failed_need_more_space);

                // The first item becomes the title prefix used by every step; if the array has
                // fewer than two items, both texts stay empty.
                String[] params = res.getStringArray(R.array.dlc_downloading_percentage_info);
                if (params.length >= 2) {
                    dlc_waitfor_seconds = params[0];
                    dlc_percentage_info = params[1];
                }
            }
        }
    }

    @Override
    protected Integer doInBackground(String... vars)
    {
        // Clears the failure flags left by any earlier run, because patch's failure branches read
        // them.
        bDestroying = false;
        bDownloadFailed = false;
        bNeedMoreSpace = false;

        patch();
        return 1;
    }

    /**
     * Has to run on the worker thread: it posts a single-choice dialog to the UI thread and blocks
     * on the latch until an item is tapped. It returns the chosen item's text up to its first
     * space, or "" if no item was picked, for example when the wait is interrupted.
     */
    private String SelectStorage()
    {
        final CountDownLatch signal = new CountDownLatch(1);
        final CharSequence[] items = SBUtil.SelectStorage(context);
               context.runOnUiThread(new Runnable()
               {
                   public void run()
                   {
                       if (dlg != null) {
                           dlg = null;
                       }

                       AlertDialog.Builder builder = new AlertDialog.Builder(context);
                       builder.setTitle("Select Storage");

                       builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int item) {
                               selectedIndex = item;

                               // A tap both closes the dialog and releases the worker that is
                               // waiting.
                               dlg.dismiss();
                               signal.countDown();
                           }
                       });

                       dlg = builder.create();
                       dlg.show();
                   }
               });

        try
        {
            signal.await();
        }
        catch (InterruptedException e)
        {
            Log.e(TAG, e.toString());
        }

        return (selectedIndex != -1) ? items[selectedIndex].toString().split(" ")[0] : "";
    }

    /**
     * Runs on the UI thread for each publishProgress(step, percent) call, and shows an
     * out-of-range percentage as 100. The bar width is the width captured by SetDisplayConfig
     * scaled by the percentage: with m_nWidth 400 and 37 percent, 400*37/100 gives 148 pixels.
     */
    @Override
    protected void onProgressUpdate(Integer... progress)
    {
        int step = progress[0];
        int percentage = progress[1];

        if ((percentage > 100) || (percentage < 0))
        {
            percentage = 100;
        }

        String strTitle = "";
        // For example " [3MB/10MB]" and " [2/5]", built from fields the worker updates in download
        // and patch.
        String strDownloadSizeInfo = " [" + lCurrentDownloadSize + "MB/" + lTotalFileSize + "MB]";
        String strCurrentFileInfo = " [" + dlc_cur_index + "/" + dlc_total_count + "]";

        // The download step puts the sizes in the title. Other steps show the current name only
        // outside shipping mode.
        if (step == STEP_DOWNLOAD)
        {
            strTitle = dlc_waitfor_seconds + strDownloadSizeInfo;
        }
        else if (isShippingMode)
        {
            strTitle = dlc_waitfor_seconds;
        }
        else
        {
            strTitle = dlc_waitfor_seconds + " (" + curDLCName + ")";
        }

        String strMsg = "";
        if (step == STEP_DOWNLOAD)
        {
            String strWifiMode = "";
            if (bWifiEnabled) {
                strWifiMode = " [WiFi]";
            } else {
                strWifiMode = " [NON-WiFi]";
            }

            // Outside shipping mode the message also shows the saved and new set numbers and the
            // network type.
            if (isShippingMode)
            {
                strMsg = dlc_downloading + strCurrentFileInfo;
            }
            else
            {
                strMsg = dlc_downloading + strCurrentFileInfo + " [" + _lSavedFileSetNo + "]->[" + _lNewFileSetNo + "]" + strWifiMode;
            }

            SetDownloadStatusText(strMsg, strTitle);
        }
        else if (step == STEP_UNZIP)
        {
            if (isShippingMode)
            {
                strMsg = dlc_unzipping + strCurrentFileInfo;
            }
            else
            {
                strMsg = dlc_unzipping + strCurrentFileInfo + " [" + _lSavedFileSetNo + "]->[" + _lNewFileSetNo + "]";
            }
            SetDownloadStatusText(strMsg, strTitle);
        }
        else if (step == STEP_DOWNLOAD_DONE)
        {
            // The done state clears the title line.
            strMsg = dlc_download_done;
            SetDownloadStatusText(strMsg, "");
        }

        // The bar is drawn only after SetDisplayConfig has supplied all three objects.
        if (m_DownLoadBar != null && m_lp != null && m_DownLoadPercent != null)
        {
            m_lp.width = (m_nWidth * percentage) / 100;
            m_DownLoadBar.setLayoutParams(m_lp);

            String szPercent = percentage + "%";
            m_DownLoadPercent.setText(szPercent);
        }
    }

    /**
     * Runs on the UI thread when patch returns without a cancel. DONE is sent only if no cancel,
     * failure or low-space message went out, so the parent gets one outcome. A patch that stops
     * early without an alert, such as after a parse failure, service code "2" or choosing Update,
     * therefore ends as done.
     */
    @Override
    protected void onPostExecute(Integer result)
    {
        Log.i(TAG, "onPostExecute : result=[" + result + "]");
        if (!bParentNotified)
        {
            m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_DONE);
        }
    }

    /**
     * AsyncTask calls this instead of onPostExecute once cancel has been requested, so a cancelled
     * run reports CANCELLED here.
     */
    @Override
    protected void onCancelled()
    {
        Log.i(TAG, "onCancelled : context=[" + context + "]");
        m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
    }

    /**
     * Releases a worker waiting in checkPaused; the transfer resumes at the next poll, within 500
     * ms.
     */
    public void wakeUp()
    {
        Log.w(TAG, " bPaused=[" + bPaused + "]");
        bPaused = false;
    }

    /**
     * Takes effect only at the next percentage change in download or unpackZip, where checkPaused
     * is called.
     */
    public void pause()
    {
        bPaused = true;
    }

    /**
     * Blocks the worker while paused, polling every 500 ms. It returns false if the task is
     * cancelled during the wait, so the caller leaves its read loop, and true once unpaused or
     * when no pause was set. An exception during the sleep, such as the interrupt from
     * cancel(true), ends the wait with true; callers check isCancelled right after.
     */
    private boolean checkPaused()
    {
        if (bPaused)
        {
            try
            {
                while ((bPaused))
                {
                    Log.e(TAG, "waiting for bPaused...");
                    Thread.sleep(500);

                    if (isCancelled())
                    {
                        Log.e(TAG, "CANCEL detected...");
                        return false;
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            Log.e(TAG, "unlocked bPaused...");

        }
        return true;
    }

    /**
     * These lifecycle-named hooks map onto the pause flag: resume releases the transfer, while
     * pause and stop hold it.
     */
    public void onResume()
    {
        wakeUp();
    }

    public void onPause()
    {
        pause();
    }

    public void onStop()
    {
        pause();
    }

    /**
     * cancel(true) also interrupts the worker, which ends any latch wait or sleep with an
     * InterruptedException; onCancelled then reports CANCELLED.
     */
    public void onDestroy()
    {
        bDestroying = true;
        this.cancel(true);
    }

    /**
     * Status views supplied from outside. Any of them may stay null, in which case its update is
     * skipped.
     */
    TextView m_DownLoadDisplay;
    TextView m_DownLoadDisplay1;
    TextView m_DownLoadPercent;
    ImageView m_DownLoadBar;
    ViewGroup.MarginLayoutParams m_lp;
    int m_nWidth;

    public void SetTextViewInfo(TextView pDown, TextView pDown1)
    {
        m_DownLoadDisplay = pDown;
        m_DownLoadDisplay1 = pDown1;
    }

    /**
     * The layout params' current width is taken as the bar's full width, so this has to be called
     * while the bar is at full size and before progress is published. pIp is dereferenced at once.
     */
    public void SetDisplayConfig(TextView pDownLoadPercent, ImageView pDownLoadBar, ViewGroup.MarginLayoutParams pIp)
    {
        m_DownLoadPercent = pDownLoadPercent;
        m_DownLoadBar = pDownLoadBar;
        m_lp = pIp;
        m_nWidth = m_lp.width;
    }

    /**
     * Called only from onProgressUpdate, so the texts are set on the UI thread.
     */
    private void SetDownloadStatusText(String szDisplay, String szDisplay1)
    {
        if (m_DownLoadDisplay != null)
        {
            m_DownLoadDisplay.setText(szDisplay);

        }
        if (m_DownLoadDisplay1 != null)
        {
            m_DownLoadDisplay1.setText(szDisplay1);
        }
    }

    /**
     * Logs every stored key and value, including the per-file versions that patch commits after
     * each download.
     */
    private void debugPrint_SharedPreferenceAll()
    {
        SharedPreferences sp = null;

        sp = context.getSharedPreferences(TAG_SB_LOCAL_DATA, Context.MODE_PRIVATE);

        Map<String, ?> keys = sp.getAll();

        for (Map.Entry<String, ?> entry : keys.entrySet())
        {
            Log.d("SharedPreferences", entry.getKey() + " : " +
                    entry.getValue().toString());
        }
    }

    /**
     * The mount test uses szInstalledStorageInfo. When the secondary storage is not mounted, it
     * shows a notice that can't be cancelled, blocks until OK, then returns false; otherwise it
     * returns true.
     */
    private boolean checkMounted_ExternalStorage(String storageName)
    {
        bContinue = true;

        if (!SBUtil.isMounted_SecondaryExternalMemory(szInstalledStorageInfo))
        {
            final CountDownLatch signal = new CountDownLatch(1);
                   context.runOnUiThread(new Runnable()
                   {
                       public void run()
                       {
                           AlertDialog.Builder alert_confirm = new AlertDialog.Builder(context);
                           alert_confirm.setMessage(context.getString(R.string.external_sdcard_not_mounted)).setCancelable(false).setPositiveButton(context.getString(R.string.ok_button),
                                   new DialogInterface.OnClickListener()
                                   {
                                       @Override
                                       public void onClick(DialogInterface dialog, int which)
                                       {
                                           bContinue = false;

                                           signal.countDown();
                                       }
                                   });

                           AlertDialog alert = alert_confirm.create();
                           alert.show();
                       }
                   });

            try
            {
                signal.await();
            }
            catch (InterruptedException e)
            {
                Log.e(TAG, e.toString());
            }
        }

        return bContinue;
    }

    /**
     * True only when a Wi-Fi network exists and is connected; mobile data or no network gives
     * false.
     */
    private boolean isEnabledWifiConnection(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (wifiNetwork != null && wifiNetwork.isConnected())
        {
            return true;
        }

        return false;
    }

    /**
     * Records the Wi-Fi state for the status line. On Wi-Fi it returns true at once; otherwise it
     * blocks the worker on a continue/stop dialog and returns the user's choice.
     */
    private boolean CheckWifiStatus()
    {
        final CountDownLatch signal = new CountDownLatch(1);
        bWifiEnabled = isEnabledWifiConnection(context);
        if (!bWifiEnabled)
        {
            context.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    AlertDialog.Builder alert_confirm = new AlertDialog.Builder(context);
                    alert_confirm.setMessage(context.getString(R.string.wifi_disabled)).setCancelable(false)
                            .setPositiveButton(context.getString(R.string.dlc_download_continue),
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    Log.e(TAG, "OK");
                                    bContinue = true;

                                    signal.countDown();
                                }
                            }).setNegativeButton(context.getString(R.string.dlc_download_stop),
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    Log.e(TAG, "No");
                                    bContinue = false;

                                    signal.countDown();
                                }
                            });

                    AlertDialog alert = alert_confirm.create();
                    alert.show();
                }
            });

            try
            {
                signal.await();
            }
            catch (InterruptedException e)
            {
                Log.e(TAG, e.toString());
            }
        }
        else
        {
            bContinue = true;
        }

        return bContinue;
    }

    /**
     * totalDownloadSize comes from parseUpdateInfo. If it exceeds the free space at
     * PREFER_EXTERNAL_PATH, the user sees the required size, OK sends NEED_MORE_SPACE, and the
     * method returns false with bParentNotified set, so no DONE follows.
     */
    private boolean checkFreeSpace(final long totalDownloadSize)
    {
        boolean bSpace = true;

        final CountDownLatch signal2 = new CountDownLatch(1);

        long lLocalFreeSpace = SBUtil.getFreeSpaceForStorage(PREFER_EXTERNAL_PATH);
        Log.i(TAG, "lDownloadFileSize:" + totalDownloadSize+" lLocalFreeSpace:"+lLocalFreeSpace);
        if (totalDownloadSize > lLocalFreeSpace)
        {
            context.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    String message = "[Warning] LOW_SPACE!!!";

                    Resources res = context.getResources();
                    if (res != null)
                    {
                        String[] params = res.getStringArray(R.array.dlc_low_space);
                        if (params.length >= 2) {
                            // The {$SIZE$} token in the second item is replaced by the formatted
                            // byte count.
                            message = params[0] + params[1].replace("{$SIZE$}", SBUtil.memoryFormatter(totalDownloadSize));
                        }
                    }

                    new AlertDialog.Builder(context).setTitle(APP_NAME).setMessage(message).setPositiveButton("OK",
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface i, int a)
                                {
                                    m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_NEED_MORE_SPACE);
                                    signal2.countDown();
                                }
                            }).setCancelable(false).show();
                }
            });

            try
            {
                signal2.await();
            }
            catch (InterruptedException e)
            {
                Log.e(TAG, e.toString());
            }

            bSpace = false;
            bParentNotified = true;
        }

        return bSpace;
    }

    /**
     * bParentNotified is set before the dialog appears, so onPostExecute sends no DONE. FAILED
     * goes out when OK is tapped, and the worker stays blocked until then.
     */
    private void AlertAndExit(final String szMessage)
    {
        final CountDownLatch signal2 = new CountDownLatch(1);
        bParentNotified = true;
        context.runOnUiThread(new Runnable()
        {
            public void run()
            {
                new AlertDialog.Builder(context).setTitle(APP_NAME).setMessage(szMessage).setPositiveButton("OK",
                        new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface i, int a)
                    {
                        m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_FAILED);
                        signal2.countDown();
                    }
                }).setCancelable(false).show();
            }
        });

        try
        {
            signal2.await();
        }
        catch (InterruptedException e)
        {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Uses the same blocking dialog as AlertAndExit, but sends no message and leaves
     * bParentNotified unchanged.
     */
    private void AlertAndContinue(final String szMessage)
    {
        final CountDownLatch signal2 = new CountDownLatch(1);
        context.runOnUiThread(new Runnable()
        {
            public void run()
            {
                new AlertDialog.Builder(context).setTitle(APP_NAME).setMessage(szMessage).setPositiveButton("OK",
                        new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface i, int a)
                    {
                        signal2.countDown();
                    }
                }).setCancelable(false).show();
            }
        });

        try
        {
            signal2.await();
        }
        catch (InterruptedException e)
        {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Returns true for Ignore, meaning play continues without updating, and false for Update; the
     * answer is also left in the public bIgnoreUpdate.
     */
    private boolean ShowMessageForRecommendUpdate(final String szMessage)
    {
        final CountDownLatch signal2 = new CountDownLatch(1);
        context.runOnUiThread(new Runnable()
        {
            public void run()
            {
                new AlertDialog.Builder(context).setTitle(APP_NAME).setMessage(szMessage).setPositiveButton("Ignore",
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        bIgnoreUpdate = true;
                        signal2.countDown();
                    }
                }).setNegativeButton("Update",
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        bIgnoreUpdate = false;
                        signal2.countDown();
                    }
                }).setCancelable(false).show();
            }
        });

        try
        {
            signal2.await();
        }
        catch (InterruptedException e)
        {
            Log.e(TAG, e.toString());
        }

        return bIgnoreUpdate;
    }


    /**
     * Builds root/bundle/service type/market and adds /version when version is non-empty; for
     * example, version "2.1" gives root/B/S/M/2.1. patch then appends /FGID/updateInfo.json.
     * Outside UDW, szMarketType has to be an integer string, and the WeChat market type is
     * replaced by the QQ type, so both read the same CDN folder.
     */
    String getDownloadUrl(String version)
    {
        String urlString = "";

        if (servicePlatformType == SBUtil.SERVICE_PLATFORM_WITH_UDW)
        {
            urlString = DOWNLOAD_CDN_URL + "/" + szBundleId + "/" + szServiceType + "/" + szMarketType;
        }
        else
        {
            if (SBUtil.MARKET_TYPE_TENCENT_WECHAT == Integer.valueOf(szMarketType).intValue())
            {
                urlString = DOWNLOAD_CDN_URL+"/"+szBundleId+"/"+szServiceType+"/"+SBUtil.MARKET_TYPE_TENCENT_QQ;
            }
            else
            {
                urlString = DOWNLOAD_CDN_URL+"/"+szBundleId+"/"+szServiceType+"/"+szMarketType;
            }
        }

        if (version != null && !version.isEmpty()) {
            urlString += "/"+version;
        }

        Log.i(TAG, "url = "+urlString);
        return urlString;
    }

    /**
     * Changes the root for folders computed afterwards; a value set before execute is replaced in
     * onPreExecute.
     */
    void setPreferExternalPath(String externalPath)
    {
        PREFER_EXTERNAL_PATH = externalPath;
    }

    /**
     * Temporary archives go here, under PREFER_EXTERNAL_PATH even in shipping mode. Each file
     * keeps its CDN-relative path below this folder.
     */
    String getDownloadFolder()
    {
        String localFolder = PREFER_EXTERNAL_PATH + "/Blade/Download/";

        return localFolder;
    }

    /**
     * Shipping mode keeps DLC in the app's internal files directory, and other modes keep it under
     * PREFER_EXTERNAL_PATH. The trailing slash lets callers append relative names directly.
     */
    String getLocalDlcFolder()
    {
        String localFolder = "";
        if (isShippingMode)
        {
            localFolder = context.getFilesDir().getPath() + "/Blade/DLC/";
        }
        else
        {
            localFolder = PREFER_EXTERNAL_PATH + "/Blade/DLC/";
        }

        return localFolder;
    }

    String getLocalDlcFolder(String storageName)
    {
        String localFolder = storageName + "/Blade/DLC/";

        return localFolder;
    }

    /**
     * OBB archives unpack one level above the DLC folder.
     */
    String getLocalObbFolder()
    {
        String localFolder = "";

        if (isShippingMode)
        {
            localFolder = context.getFilesDir().getPath() + "/Blade/";
        }
        else
        {
            localFolder = PREFER_EXTERNAL_PATH + "/Blade/";
        }

        return localFolder;
    }

    /**
     * Creates any missing parents too. A failure is only logged, so a later file creation fails
     * inside the download try block instead.
     */
    void createFolderRecursively(File _dir)
    {
        if (!_dir.exists())
        {
            boolean bOk = _dir.mkdirs();

            Log.i(TAG, "_dir : " + _dir + "_dir.mkdirs' bOk=[" + bOk + "]");
        }
        else
        {
            Log.i(TAG, "Folder is exist : " + _dir.getPath());
        }
    }

    /**
     * Runs on the worker. It first decides whether play may continue: AGW queries the
     * service-state URL and parses version info, while UDW optionally checks service status and
     * reads FGID from the UDW update info. Each early stop either has already sent a message
     * through an alert or returns silently. It then fetches the set's updateInfo.json, checks free
     * space, classifies entries, asks about mobile data and runs the download stages in order.
     */
    void patch()
    {
        downloadedFiles = 0;
        // No known service code matches this starting value; it is replaced once a service
        // response is parsed.
        SERVICE_STATE = "-2";
        // The DLC folder is created first so that delete commands and unpacking have a target.
        File dlcDir = new File(getLocalDlcFolder());
        createFolderRecursively(dlcDir);
        Log.i(TAG, "servicePlatformType : " + servicePlatformType);
        if (servicePlatformType == SBUtil.SERVICE_PLATFORM_WITH_AGW)
        {
            String strParams = "version=" + szVersion;
            strParams += "&servicetype=" + szServiceType;
            strParams += "&gameid=" + szBundleId;
            strParams += "&platform=" + szPlatform;
            strParams += "&markettype=" + szMarketType;
            strParams += "&uid=" + szUid;

            // Without a user id, the query carries only the game id.
            if (szUid == null || szUid.isEmpty()) {
                strParams  = "gameid=" + szBundleId;
            }

            Log.d(TAG, "WITH_AGW : url=[" + SERVICE_STATE_CHECK_URL + "?" + strParams + "]");
            String jsonVersionInfo = downloadJsonFromUrl_Get(SERVICE_STATE_CHECK_URL, strParams);
            // The fetch helpers return the string "-1" on any exception, and this is the failure
            // signal checked here and after each later fetch.
            if (jsonVersionInfo.compareToIgnoreCase("-1") == 0)
            {
                Log.d(TAG, "downloadJsonFromUrl_Get() failed. szUrl : " + SERVICE_STATE_CHECK_URL + "?" + strParams);
                AlertAndExit(dlc_download_failed_geturl);
                return;
            }

            boolean ret = parseVersionInfo(jsonVersionInfo);
            if (!ret)
            {
                return;
            }

            // Codes "0" and "3" continue. Other codes stop: "1" shows the notice, and "4" asks the
            // user first.
            boolean needUpdate = CheckServiceState(SERVICE_STATE, true);
            if (!needUpdate)
            {
                return;
            }
        }
        else
        {
            if (SERVICE_STATE_CHECK_URL != null && !SERVICE_STATE_CHECK_URL.isEmpty())
            {
                Log.d(TAG, "WITH_UDW : url=[" + SERVICE_STATE_CHECK_URL + "]");
                Log.d(TAG, "WITH_UDW : urlParam=[" + SERVICE_STATE_CHECK_URL_PARAM + "]");

                String jsonServiceStatus = downloadJsonFromUrl_Get(SERVICE_STATE_CHECK_URL, SERVICE_STATE_CHECK_URL_PARAM);
                if (jsonServiceStatus.compareToIgnoreCase("-1") == 0)
                {
                    Log.d(TAG, "downloadJsonFromUrl_Get() failed. szUrl : " + SERVICE_STATE_CHECK_URL);
                    AlertAndExit(dlc_download_failed_geturl);
                    return;
                }

                boolean retCheck = parseUDWServiceStatus(jsonServiceStatus);
                if (!retCheck)
                {
                    return;
                }

                boolean needUpdate = CheckServiceState(SERVICE_STATE, true);
                if (!needUpdate)
                {
                    return;
                }
            }

            if (szUrlForUDW != null && !szUrlForUDW.isEmpty())
            {
                String jsonUDWUpdateInfo = downloadJsonFromUrl(szUrlForUDW, "");
                if (jsonUDWUpdateInfo.compareToIgnoreCase("-1") == 0)
                {
                    Log.d(TAG, "downloadJsonFromUrl() failed. szUrlForUDW : " + szUrlForUDW);
                    AlertAndExit(dlc_download_failed_geturl);
                    return;
                }

                boolean ret = getFgidFromUDW(jsonUDWUpdateInfo);
                if (!ret)
                {
                    return;
                }
            }
        }

        // A non-null szFgid extra overrides any FGID obtained from the server.
        if (szFgid != null) {
            FGID = szFgid;
        }
        Log.i(TAG, "versionInfo : szVersion=[" + szVersion + "] FGID=[" + FGID + "] SERVICE_STATE=[" + SERVICE_STATE + "] AUTH_SERVER=[" + AUTH_SERVER + "]");
        // parseUpdateInfo overwrites this with the update list's own fgid, or with the saved
        // number if parsing fails part-way.
        _lNewFileSetNo = Integer.valueOf(FGID);

        String rootUrl = getDownloadUrl(szVersion);
        // The update list is read from root/FGID/updateInfo.json.
        String jsonUpdateInfo = downloadJsonFromUrl(rootUrl, "/"+FGID+"/"+UPDATE_INFO_JSON);
        if (jsonUpdateInfo.compareToIgnoreCase("-1") == 0)
        {
            Log.d(TAG, "downloadJsonFromUrl() failed. rootUrl : " + rootUrl + "/" + FGID + "/" + UPDATE_INFO_JSON);
            AlertAndExit(dlc_download_failed_geturl);
        }
        else
        {
            BASE_URL = rootUrl + "/";
            // download builds file URLs from DOWNLOAD_URL and falls back to BASE_URL plus the
            // file's own version.
            DOWNLOAD_URL = BASE_URL + FGID;

            boolean forAdditionalDLCGroup = false;
            if (szAdditionalDownloadTarget != null && !szAdditionalDownloadTarget.isEmpty())
            {
                forAdditionalDLCGroup = true;
            }

            long downloadSize = parseUpdateInfo(jsonUpdateInfo, forAdditionalDLCGroup, szAdditionalDownloadTarget);
            // Classification and downloading run only when the space check passes; on failure, the
            // low-space message has already reached the parent.
            if (checkFreeSpace(downloadSize))
            {
                classifyDownloadInfo();
                // The total counts only the lists this run will walk, so the [index/total] status
                // reaches the total when every stage completes.
                if (forAdditionalDLCGroup && (downloadList_Optional_full.size() > 0 || downloadList_Optional_partial.size() > 0))
                {
                    dlc_total_count = downloadList_Optional_full.size() + downloadList_Optional_partial.size();
                }
                else
                {
                    dlc_total_count = downloadList_obbFull.size() + downloadList_obbPartial.size() + downloadList_partial.size() + downloadList_full.size();
                }


                boolean bContinue = true;
                // The mobile-data question is asked only when something will be downloaded; an
                // empty update goes straight on with bContinue true.
                if (dlc_total_count > 0)
                {
                    publishProgress(STEP_DOWNLOAD, 0);
                    bContinue = CheckWifiStatus();
                }

                // Stop on the mobile-data dialog ends the run as cancelled, before any command or
                // download.
                if (!bContinue)
                {
                    bParentNotified = true;
                    m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
                }
                else
                {
                    {
                        Log.i(TAG, "downloadList_cmdList.size=[" + downloadList_cmdList.size() + "]");
                        Log.i(TAG, "downloadList_obb.size=[" + downloadList_obbFull.size() + "]");
                        Log.i(TAG, "downloadList_obbPartial.size=[" + downloadList_obbPartial.size() + "]");
                        Log.i(TAG, "downloadList_full.size=[" + downloadList_full.size() + "]");
                        Log.i(TAG, "downloadList_partial.size=[" + downloadList_partial.size() + "]");
                        Log.i(TAG, "downloadList_Optional_full.size=[" + downloadList_Optional_full.size() + "]");
                        Log.i(TAG, "downloadList_Optional_partial.size=[" + downloadList_Optional_partial.size() + "]");
                    }

                    SharedPreferences sp = null;

                    sp = context.getSharedPreferences(TAG_SB_LOCAL_DATA, Context.MODE_PRIVATE);

                    long lCheckTime = System.currentTimeMillis();

                    // Clears a pause requested before the download phase began.
                    bPaused = false;
                    dlc_cur_index = 0;

                    boolean bSuccessed = true;

                    File downloadFolder = new File(getDownloadFolder());
                    createFolderRecursively(downloadFolder);

                    // The additional-group path replaces the main update entirely and does not
                    // change the saved set number.
                    if (szAdditionalDownloadTarget != null && !szAdditionalDownloadTarget.isEmpty()
                            && (downloadList_Optional_full.size() > 0 || downloadList_Optional_partial.size() > 0))
                    {
                        downloadAdditionDLCGroup(szAdditionalDownloadTarget, sp);
                    }
                    else
                    {
                        // Delete commands run before any file of the new set is unpacked. A
                        // failing command is only logged, and the loop goes on.
                        for(DLCCommand cmd : downloadList_cmdList)
                        {
                            int cmdFileSetNo = Integer.valueOf(cmd.fgid);
                            if (_lSavedFileSetNo >= cmdFileSetNo)
                            {
                                continue;
                            }

                            processDLCCommand(cmd);

                            if (isCancelled()) { break; }
                        }

                        // OBB archives come first. After each file, its name/version pair is
                        // committed, so classifyDownloadInfo skips that file on a later run even
                        // if a later file fails and the set number is never saved.
                        for (FileInfo fi : downloadList_obbFull)
                        {
                            // The index moves even for skipped entries, so it stays aligned with
                            // dlc_total_count.
                            dlc_cur_index++;

                            // fileVersion has to be an integer string; entries not above the saved
                            // set are skipped.
                            int fileSetNo = Integer.valueOf(fi.fileVersion);
                            if (_lSavedFileSetNo >= fileSetNo)
                            {
                                continue;
                            }

                            {
                                bSuccessed = downloadObbFile(fi);

                                if (isCancelled()) { break; }
                                if (!bSuccessed) { break; }

                                SharedPreferences.Editor edit = sp.edit();
                                edit.putString(fi.dlcname, fi.fileVersion);
                                edit.commit();
                            }
                        }

                        // Each later stage runs only if every file so far succeeded and no cancel
                        // happened. The order is full OBB, partial OBB, full DLC, then partial
                        // DLC.
                        if (bSuccessed)
                        {
                            if (isCancelled()) { }
                            else
                            {

                                for (FileInfo fi : downloadList_obbPartial)
                                {
                                    dlc_cur_index++;

                                    int fileSetNo = Integer.valueOf(fi.fileVersion);
                                    if (_lSavedFileSetNo >= fileSetNo)
                                    {
                                        continue;
                                    }

                                    {
                                        bSuccessed = downloadObbFile(fi);

                                        if (isCancelled()) { break; }
                                        if (!bSuccessed) { break; }

                                        SharedPreferences.Editor edit = sp.edit();
                                        edit.putString(fi.dlcname, fi.fileVersion);
                                        edit.commit();
                                    }
                                }


                                if (bSuccessed)
                                {
                                    if (isCancelled()) { }
                                    else
                                    {
                                        for (FileInfo fi : downloadList_full)
                                        {
                                            dlc_cur_index++;


                                            int fileSetNo = Integer.valueOf(fi.fileVersion);
                                            if (_lSavedFileSetNo >= fileSetNo)
                                            {
                                                continue;
                                            }

                                            {
                                                bSuccessed = downloadDLCFile(fi);

                                                if (isCancelled()) { break; }
                                                if (!bSuccessed) { break; }

                                                SharedPreferences.Editor edit = sp.edit();
                                                edit.putString(fi.dlcname, fi.fileVersion);
                                                edit.commit();
                                            }
                                        }

                                        if (bSuccessed)
                                        {
                                            if (isCancelled()) { }
                                            else
                                            {
                                                for (FileInfo fi : downloadList_partial)
                                                {
                                                    dlc_cur_index++;

                                                    int fileSetNo = Integer.valueOf(fi.fileVersion);
                                                    if (_lSavedFileSetNo >= fileSetNo)
                                                    {
                                                        continue;
                                                    }

                                                    {
                                                        bSuccessed = downloadDLCFile(fi);

                                                        if (isCancelled()) { break; }
                                                        if (!bSuccessed) { break; }

                                                        SharedPreferences.Editor edit = sp.edit();
                                                        edit.putString(fi.dlcname, fi.fileVersion);
                                                        edit.commit();
                                                    }
                                                }

                                                if (bSuccessed)
                                                {
                                                    if (isCancelled()) { }
                                                    else
                                                    {
                                                        // The new set number is saved only here, after every
                                                        // stage succeeded, so an interrupted update is
                                                        // compared against the old number next time.
                                                        SBUtil.SaveFgid(context, _lNewFileSetNo);


                                                        // keep the "done" message visible briefly when nothing had to be downloaded
                                                        long lHelperUpdateTime = System.currentTimeMillis() - lCheckTime;
                                                        if (lHelperUpdateTime < (1 * 1000))
                                                        {
                                                            publishProgress(STEP_DOWNLOAD_DONE, 100);
                                                            try {
                                                                Thread.sleep(2000);
                                                            } catch (InterruptedException e) {

                                                            }
                                                        }
                                                    }
                                                }
                                                else
                                                {
                                                    // bDownloadFailed separates a transfer or unpack
                                                    // failure, which shows an alert and sends FAILED,
                                                    // from a cancel or a pause that ended in cancel,
                                                    // which sends CANCELLED. The alert uses the
                                                    // low-space text when ENOSPC was seen.
                                                    if (bDownloadFailed) {
                                                        AlertAndExit(bNeedMoreSpace ? dlc_download_failed_need_more_space : dlc_download_failed);
                                                    } else {
                                                        bParentNotified = true;
                                                        m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
                                                    }
                                                }
                                            }
                                        }
                                        else
                                        {
                                            if (bDownloadFailed) {
                                                AlertAndExit(bNeedMoreSpace ? dlc_download_failed_need_more_space : dlc_download_failed);
                                            } else {
                                                bParentNotified = true;
                                                m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    if (bDownloadFailed) {
                                        AlertAndExit(bNeedMoreSpace ? dlc_download_failed_need_more_space : dlc_download_failed);
                                    } else {
                                        bParentNotified = true;
                                        m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Same outcome choice as the later stages, applied when the full OBB
                            // stage stopped.
                            if (bDownloadFailed) {
                                AlertAndExit(bNeedMoreSpace ? dlc_download_failed_need_more_space : dlc_download_failed);
                            } else {
                                bParentNotified = true;
                                m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
                            }
                        }
                    }
                }
            }
        }
    }



    /**
     * Sends params as a form body encoded in EUC-KR and reads the reply in EUC-KR, joining lines
     * without separators. Any exception gives "-1", including an error status that makes
     * getInputStream throw.
     */
    String downloadJsonFromUrl_Post(String szUrl, String params)
    {
        StringBuilder html = new StringBuilder();
        String szResult = "";
        curDLCName = "v_info";

        try
        {
            URL url = new URL(szUrl);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(TIMEOUT_CONNECTION);
            conn.setReadTimeout(TIMEOUT_READ);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            OutputStream  os = conn.getOutputStream();
            os.write(params.getBytes("euc-kr"));
            os.flush();
            os.close();

            conn.connect();

            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "euc-kr"));
            String line;
            while ((line = br.readLine()) != null)
            {
                html.append(line);
            }
            br.close();

            szResult = html.toString();
            szResult.trim();
        }
        catch (Exception e)
        {
            szResult = "-1";
            Log.e(TAG, "error : " + e.toString());
        }
        return szResult;
    }

    /**
     * Returns null instead of throwing when the string is not a valid URL.
     */
    URL safeConnect(String urlString)
    {
        URL url = null;

        try
        {
            url = new URL(urlString);
        }
        catch (Exception cpe)
        {
        }

        return url;
    }

    /**
     * Both branches yield the connection opened by url.openConnection; the https branch only adds
     * a cast. On failure this returns null, and the caller's next call on it throws inside the
     * caller's own try block.
     */
    HttpURLConnection getUrlConnection(URL url)
    {
        HttpURLConnection conn = null;

        try
        {
            String protocol = url.getProtocol();
            protocol = protocol.toLowerCase();
            if (protocol.equals("https"))
            {
                HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                conn = https;
            }
            else
            {
                conn = (HttpURLConnection) url.openConnection();
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error : "+e.toString());
        }

        return conn;
    }

    /**
     * Appends params after "?" even when they are empty. Lines are joined without newlines, which
     * JSON parsing tolerates. Any failure, including a null connection, gives "-1".
     */
    String downloadJsonFromUrl_Get(String szUrl, String params)
    {
        StringBuilder html = new StringBuilder();
        String szResult = "";
        curDLCName = "v_info";

        try
        {
            URL url = new URL(szUrl+"?"+params);

            HttpURLConnection conn = getUrlConnection(url);
            conn.setConnectTimeout(TIMEOUT_CONNECTION);
            conn.setReadTimeout(TIMEOUT_READ);
            conn.connect();

            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;

            while ((line = br.readLine()) != null)
            {
                html.append(line);
            }
            br.close();
            conn.disconnect();

            szResult = html.toString();
            szResult.trim();
        }
        catch (Exception e)
        {
            szResult = "-1";
            Log.e(TAG, "error : " + e.toString());
        }
        return szResult;
    }

    /**
     * Concatenates the root and path as given, so the path has to bring its own leading slash, as
     * patch does with "/"+FGID+"/"+UPDATE_INFO_JSON. No timeouts are set here, so the
     * URLConnection defaults apply.
     */
    String downloadJsonFromUrl(String szRootUrl, String jsonFilePath)
    {
        URL url = null;
        StringBuilder html = new StringBuilder();
        String szResult = "";
        // The JSON path becomes the name shown in the status title.
        curDLCName = jsonFilePath;

        try
        {
            String szUrl = szRootUrl + jsonFilePath;

            url = new URL(szUrl);
            URLConnection conn = url.openConnection();
            conn.connect();

            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            while ((line = br.readLine()) != null)
            {
                html.append(line);
            }
            br.close();

            szResult = html.toString();
            szResult.trim();
        }
        catch (Exception e)
        {
            szResult = "-1";
            Log.e(TAG, "error : " + e.toString());
        }
        return szResult;
    }


    /**
     * Accepts only json_version "1.0.0"; any other version returns false, and patch then stops
     * without an alert. servicestate, notice, fgid and serverinfo are required, and a missing key
     * also returns false, while cdnurl is optional.
     */
    boolean parseVersionInfo(String page)
    {
        boolean ret = false;
        try
        {
            JSONObject json = new JSONObject(page);

            JSON_VERSION = json.getString("json_version");
            if (JSON_VERSION.equalsIgnoreCase("1.0.0"))
            {
                SERVICE_STATE = json.getString("servicestate");
                NOTICE = json.getString("notice");
                FGID = json.getString("fgid");
                AUTH_SERVER = json.getString("serverinfo");

                if (!json.isNull("cdnurl")) {
                    String url = json.getString("cdnurl");
                    if (url != null && !url.isEmpty()) {
                        // Decoded as UTF-8 form encoding, so an escaped "%2F" becomes "/" before
                        // getDownloadUrl uses the value.
                        DOWNLOAD_CDN_URL = URLDecoder.decode(url, "UTF-8");
                        Log.i(TAG, "cdnurl : before=[" + url + "] after=[" + DOWNLOAD_CDN_URL + "]");
                    }
                }

                ret = true;
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "parseVersionInfo : Error - " + ex.toString());
        }
        return ret;
    }

    boolean parseUDWServiceStatus(String page)
    {
        boolean ret = false;

        try
        {
            JSONObject json = new JSONObject(page);

            SERVICE_STATE = json.getString("Code");
            NOTICE = json.getString("Msg");

            if(json.has("Url"))
            {
                AUTH_SERVER = json.getString("Url");
                AUTH_SERVER = AUTH_SERVER.replace("http://", "");
            }
            ret = true;
        }
        catch (Exception ex)
        {
            Log.e(TAG, "parseUDWServiceStatus : Error - " + ex.toString());
            Log.e(TAG, "parseUDWServiceStatus : Error : " + page);
            ret = false;
        }

        return ret;
    }

    /**
     * Works like parseUDWServiceStatus, except that Url is required and cdnurl is stored without
     * decoding.
     */
    boolean parseUpdateCode(String page)
    {
        boolean ret = false;

        try
        {
            JSONObject json = new JSONObject(page);

            SERVICE_STATE = json.getString("Code");
            AUTH_SERVER = json.getString("Url");

            if (!json.isNull("cdnurl")) {
                String url = json.getString("cdnurl");
                if (url != null) {
                    DOWNLOAD_CDN_URL = url;
                }

            }
            ret = true;
        }
        catch (Exception ex)
        {
            Log.e(TAG, "parseUpdateCode : Error - " + ex.toString());
            ret = false;
        }

        return ret;
    }

    boolean getFgidFromUDW(String page)
    {
        boolean ret = false;

        try
        {
            JSONObject json = new JSONObject(page);

            JSONObject ftt = json.getJSONObject("FTT");
            String fgid = ftt.getString("@FileSetNo");

            FGID = fgid;

            ret = true;
        }
        catch (Exception ex)
        {
            Log.e(TAG, "getFgidFromUDW : Error - " + ex.toString());
            ret = false;
        }

        return ret;
    }

    /**
     * Only "3" continues. "1" shows NOTICE through AlertAndExit when showAlert is set, and "2" or
     * any other code stops without a message.
     */
    boolean CheckUpdateCode(String code, boolean showAlert)
    {
        boolean bContinue = false;

        if (code.equalsIgnoreCase("3"))
        {
            bContinue = true;
        }
        else if (code.equalsIgnoreCase("1"))
        {
            if (showAlert)
            {
                AlertAndExit(NOTICE);
            }
        }
        else if (code.equalsIgnoreCase("2"))
        {
        }
        return bContinue;
    }

    /**
     * Maps service codes to continue or stop: "0" and "3" continue, "1" shows NOTICE and reports
     * FAILED, "2" and unknown codes stop silently, and "4" asks the user. The comparison ignores
     * case but does not trim, so " 0" stops.
     */
    boolean CheckServiceState(String code, boolean showAlert)
    {
        boolean bContinue = false;

        if (code.equalsIgnoreCase("0"))    {
            bContinue = true;
        } else if (code.equalsIgnoreCase("1")) {
            if (showAlert) {
                AlertAndExit(NOTICE);
            }
        } else if (code.equalsIgnoreCase("2")) {
        } else if (code.equalsIgnoreCase("3")) {
            bContinue = true;
        } else if (code.equalsIgnoreCase("4")) {
            if (NOTICE != null && !NOTICE.isEmpty()) {
                bContinue = ShowMessageForRecommendUpdate(NOTICE);
            } else {
                Resources res = context.getResources();
                String upgradeMsg = res.getString(R.string.service_state_need_grade);
                bContinue = ShowMessageForRecommendUpdate(upgradeMsg);
            }

            // Choosing Update is recorded as code "2", so later readers of SERVICE_STATE see a
            // stop state.
            if (bContinue == false) {
                SERVICE_STATE = "2";
            }
        } else {
        }

        return bContinue;
    }

    /**
     * Reads data.fgid as the new set number and the saved number from SBUtil.ReadFgid. For an
     * additional group it keeps entries whose names start with any listed prefix; otherwise it
     * keeps entries whose version is above the saved set. The returned size sums only entries
     * matching the renderer type: matching sizes of 100, 250 and 50 give 400, plus the largest,
     * 250, for 650. Top-level cmd entries are kept when their fgid is above the saved set.
     */
    long parseUpdateInfo(String page, boolean forAdditionalDLCGroup, String szAdditionalDownloadTarget)
    {
        long totalDownloadSize = 0;
        long maxElementSize = 0;

        // The target string is reset outside the additional-group mode, so dlcList matters only
        // when forAdditionalDLCGroup is true.
        if (!forAdditionalDLCGroup)
            szAdditionalDownloadTarget = "";
        else
            if (szAdditionalDownloadTarget == null)
                szAdditionalDownloadTarget = "";
        String[] dlcList = szAdditionalDownloadTarget.split(",");
        try
        {
            JSONObject json = new JSONObject(page);

            JSONObject data = json.getJSONObject("data");
            _lNewFileSetNo = Integer.valueOf(data.getString("fgid"));
            _lSavedFileSetNo = SBUtil.ReadFgid(context);
            // A null dlc array returns 0 at once, which skips the cmd array and the
            // largest-archive reserve.
            if (data.isNull("dlc"))
            {
                return totalDownloadSize;
            }

            JSONArray dlclist = data.getJSONArray("dlc");
            if (dlclist != null)
            {
                int type_0  = '0';
                int type_n  = 'n';
                int type_N  = 'N';

                dlclist.length();
                for (int i = 0; i < dlclist.length(); ++i)
                {

                    JSONObject dlc = dlclist.getJSONObject(i);
                    if (dlc != null)
                    {
                        String fileName = dlc.getString("name");
                        String fileSize = dlc.getString("size");
                        String fileVersion = dlc.getString("version");
                        String targetFilePath = dlc.getString("url");
                        String opt = dlc.getString("opt");

                        String type = dlc.getString("type");
                        int rendererType = type.charAt(0);


                        FileInfo fi = null;
                        if (forAdditionalDLCGroup)
                        {
                            for (String dlcName : dlcList)
                            {
                                // Prefix match; for example, target "Map" accepts "Map_01.zip".
                                if (fileName.startsWith(dlcName))
                                {
                                    fi = new FileInfo(fileName, fileVersion, targetFilePath, fileSize, opt, type);
                                    fileInfos.add(fi);
                                    // Entries of another renderer type are still recorded in
                                    // fileInfos but add no size.
                                    if (nRendererType == rendererType || rendererType == type_0 || rendererType == type_n || rendererType == type_N)
                                    {
                                        long lFileSize = Long.parseLong(fileSize);
                                        totalDownloadSize += lFileSize;
                                        if (maxElementSize < lFileSize)
                                        {
                                            maxElementSize = lFileSize;
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            if (_lSavedFileSetNo < Integer.valueOf(fileVersion))
                            {
                                fi = new FileInfo(fileName, fileVersion, targetFilePath, fileSize, opt, type);
                                fileInfos.add(fi);
                                if (nRendererType == rendererType || rendererType == type_0 || rendererType == type_n || rendererType == type_N)
                                {
                                    long lFileSize = Long.parseLong(fileSize);
                                    totalDownloadSize += lFileSize;
                                    if (maxElementSize < lFileSize)
                                    {
                                        maxElementSize = lFileSize;
                                    }
                                }
                            }
                        }

                    }

                }
            }


            // The cmd array sits at the top level of the document, beside data.
            if (!json.isNull("cmd"))
            {
                JSONArray cmdList = json.getJSONArray("cmd");
                if (cmdList != null)
                {
                    cmdList.length();
                    for (int i = 0; i < cmdList.length(); ++i)
                    {
                        JSONObject cmd = cmdList.getJSONObject(i);
                        if (cmd != null)
                        {
                            String command = cmd.getString("command");
                            String target = cmd.getString("target");
                            String fgid = cmd.getString("fgid");

                            if (fgid != null)
                            {
                                if (_lSavedFileSetNo < Integer.valueOf(fgid))
                                {
                                    DLCCommand dlcCmd = new DLCCommand(command, target, fgid);
                                    downloadList_cmdList.add(dlcCmd);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "parseUpdateInfo : Error - " + ex.toString());
            // the entries after the bad one are missing: keep the saved set number so the next run fetches them
            _lNewFileSetNo = _lSavedFileSetNo;
        }

        // reserve room for the largest archive being unpacked next to its download
        totalDownloadSize += maxElementSize;

        return totalDownloadSize;
    }

    void classifyDownloadInfo()
    {
        try
        {
            downloadList_full.clear();
            downloadList_partial.clear();
            downloadList_obbFull.clear();
            downloadList_obbPartial.clear();
            downloadList_Optional_full.clear();
            downloadList_Optional_partial.clear();

            SharedPreferences sp = null;
            int type_0  = '0';
            int type_n  = 'n';
            int type_N  = 'N';

            sp = context.getSharedPreferences(TAG_SB_LOCAL_DATA, Context.MODE_PRIVATE);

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

                if(fi.dlcname.contains("@_"))
                {
                    int rendererType = fi.type.charAt(0);
                    if (nRendererType == rendererType || rendererType == type_0 || rendererType == type_n || rendererType == type_N)
                    {
                        if(fi.opt.compareToIgnoreCase("0") == 0)
                        {
                            downloadList_Optional_full.add(new FileInfo(fi.dlcname, fi.fileVersion, fi.cdnurl, fi.fileSize, fi.opt, fi.type));
                        }
                        else
                        {
                            downloadList_Optional_partial.add(new FileInfo(fi.dlcname, fi.fileVersion, fi.cdnurl, fi.fileSize, fi.opt, fi.type));
                        }
                    }
                }
                else
                {
                    if (fi.opt.compareToIgnoreCase("obb") == 0)
                    {
                        downloadList_obbFull.add(new FileInfo(fi.dlcname, fi.fileVersion, fi.cdnurl, fi.fileSize, fi.opt, fi.type));
                    }
                    else if (fi.opt.compareToIgnoreCase("obb_1") == 0)
                    {
                        downloadList_obbPartial.add(new FileInfo(fi.dlcname, fi.fileVersion, fi.cdnurl, fi.fileSize, fi.opt, fi.type));
                    }
                    else
                    {
                        int rendererType = fi.type.charAt(0);
                        if (nRendererType == rendererType || rendererType == type_0 || rendererType == type_n || rendererType == type_N)
                        {
                            if(fi.opt.compareToIgnoreCase("0") == 0)
                            {
                                downloadList_full.add(new FileInfo(fi.dlcname, fi.fileVersion, fi.cdnurl, fi.fileSize, fi.opt, fi.type));
                            }
                            else
                            {
                                downloadList_partial.add(new FileInfo(fi.dlcname, fi.fileVersion, fi.cdnurl, fi.fileSize, fi.opt, fi.type));
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "classifyDownloadInfo : Error - " + ex.toString());
        }
    }

    /**
     * One delete command: the command prefix picks file or folder, target is relative to the DLC
     * folder, and fgid is the set that introduced the command.
     */
    class DLCCommand
    {
        public String command;
        public String target;
        public String fgid;

        public DLCCommand(String _command, String _target, String _fgid)
        {
            command = _command;
            target = _target;
            fgid = _fgid;
        }
    }

    /**
     * Downloads the optional full entries, then the optional partial entries, committing each
     * file's version as the main stages do. On cancel or failure it sets bParentNotified and sends
     * either FAILED with an alert or CANCELLED. On success it clears the stored
     * OptionalDownloadDLCTarget key.
     */
    public void downloadAdditionDLCGroup(String szTargets, SharedPreferences sp)
    {
        boolean bSuccessed = true;

        for(FileInfo fi : downloadList_Optional_full)
        {
            dlc_cur_index++;

            int fileSetNo = Integer.valueOf(fi.fileVersion);
            // Unlike the main stages, this loop still downloads an entry whose version equals the
            // saved set.
            if (_lSavedFileSetNo > fileSetNo)
            {
                continue;
            }

            {
                bSuccessed = downloadDLCFile(fi);

                if (isCancelled())
                {
                    break;
                }
                else if (!bSuccessed)
                {
                    break;
                }

                SharedPreferences.Editor edit = sp.edit();
                edit.putString(fi.dlcname, fi.fileVersion);
                edit.commit();
            }
        }

        for(FileInfo fi : downloadList_Optional_partial)
        {
            // The partial loop stops at once if the full loop ended by cancel or failure.
            if (isCancelled() || !bSuccessed) { break; }
            dlc_cur_index++;

            int fileSetNo = Integer.valueOf(fi.fileVersion);
            if (_lSavedFileSetNo > fileSetNo)
            {
                continue;
            }

            {
                bSuccessed = downloadDLCFile(fi);

                if (isCancelled())
                {
                    break;
                }
                else if (!bSuccessed)
                {
                    break;
                }

                SharedPreferences.Editor edit = sp.edit();
                edit.putString(fi.dlcname, fi.fileVersion);
                edit.commit();
            }
        }

        // the target is kept for the next run until every file of the group is in
        if (isCancelled() || !bSuccessed)
        {
            bParentNotified = true;
            if (bDownloadFailed) {
                AlertAndExit(bNeedMoreSpace ? dlc_download_failed_need_more_space : dlc_download_failed);
            } else {
                m_ParentCallBackHandler.sendEmptyMessage(SBUtil.MSG_ID_DOWNLOAD_CANCELLED);
            }
            return;
        }

        SharedPreferences.Editor edit = sp.edit();
        edit.putString("OptionalDownloadDLCTarget", "");
        edit.commit();
    }

    public void processDLCCommand(DLCCommand cmd)
    {
        try
        {
            String targetFilePath = getLocalDlcFolder();
            targetFilePath += cmd.target;

            if (cmd.command.startsWith("@f"))
            {
                File targetFile = new File(targetFilePath);
                if (targetFile.exists())
                {
                    targetFile.delete();
                }
            }
            else if (cmd.command.startsWith("@d"))
            {
                deleteFiles(targetFilePath);

                File file = new File(targetFilePath);
                if (file.isDirectory())
                    file.delete();
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "processDLCCommand : Error - " + ex.toString());
        }
    }


    /**
     * One entry of the update list. cdnurl is the path relative to the set folder, both on the CDN
     * and in the download folder. fileSize is a decimal byte count, opt picks the install group,
     * and type starts with the renderer tag.
     */
    class FileInfo
    {
        public String dlcname;
        public String fileVersion;
        public String cdnurl;
        public String fileSize;
        public String opt;
        public String type;

        public FileInfo(String _path, String _fileVersion, String _url, String _fileSize, String _opt, String _type )
        {
            dlcname = _path;
            fileVersion = _fileVersion;
            cdnurl = _url;
            fileSize = _fileSize;
            opt = _opt;
            type = _type;
        }
    }

    /**
     * Downloads one OBB archive into the download folder, unpacks it into the OBB folder and
     * deletes the temporary file. A temp file whose length already equals fileSize counts as
     * downloaded, and a shorter one is resumed by download. With opt "obb", folders listed in the
     * archive are emptied before extraction.
     */
    public boolean downloadObbFile(FileInfo fi)
    {
        String downloadFolder = getDownloadFolder();

        File destTempFile = new File(downloadFolder + fi.cdnurl);
        String srcUrl = fi.cdnurl;
        // Remembered for download's fallback URL, which uses this file's own version folder.
        DLC_FILE_FGID = fi.fileVersion;
        // For example, "DLC_Maps.zip" is shown as "Maps".
        curDLCName = fi.dlcname.replace(DLC_FILE_EXT, "").replace("DLC_", "");

        boolean bDownloadSuccessed = false;

        if (destTempFile.exists())
        {
            long lSize = destTempFile.length();
            if (Long.valueOf(fi.fileSize) == lSize)
            {
                bDownloadSuccessed = true;
            }
        }


        if (!bDownloadSuccessed)
        {
            createFolderRecursively(destTempFile.getParentFile());

            bDownloadSuccessed = downloadEx(srcUrl, destTempFile);
        }

        Log.i(TAG, "Path : "+destTempFile.getPath() + ": download_success = ["+ bDownloadSuccessed + "]");
        if (bDownloadSuccessed)
        {
            String fromPath = destTempFile.getPath();
            String toDir = "";
            if (bDownloadSuccessed && fromPath.toLowerCase().endsWith(DLC_FILE_EXT))
            {
                toDir = getLocalObbFolder();
                String tempName = destTempFile.getName();

                boolean bNeedFolderClear = false;
                if (fi.opt.compareToIgnoreCase("obb") == 0)
                {
                    bNeedFolderClear = true;
                }

                if (unpackZip(toDir, fromPath, bNeedFolderClear))
                {
                }
                else
                {
                    bDownloadSuccessed = false;
                    Log.e(TAG, "unzip failed : " + fromPath);
                }
            }

            if (!isCancelled())
            {
                destTempFile.delete();
            }

            // Counted whether or not the unpack succeeded.
            downloadedFiles++;
        }
        return bDownloadSuccessed;
    }

    /**
     * Same flow as downloadObbFile, but it unpacks into the DLC folder and empties listed folders
     * only for opt "0". A temp file kept after a cancel is either resumed or, if already complete,
     * unpacked directly on the next run.
     */
    public boolean downloadDLCFile(FileInfo fi)
    {
        String downloadFolder = getDownloadFolder();

        File destTempFile = new File(downloadFolder + fi.cdnurl);
        String srcUrl = fi.cdnurl;
        DLC_FILE_FGID = fi.fileVersion;
        curDLCName = fi.dlcname.replace(DLC_FILE_EXT, "").replace("DLC_", "");

        boolean bDownloadSuccessed = false;

        if (destTempFile.exists())
        {
            long lSize = destTempFile.length();
            if (Long.valueOf(fi.fileSize) == lSize)
            {
                bDownloadSuccessed = true;
            }
        }


        if (!bDownloadSuccessed)
        {
            createFolderRecursively(destTempFile.getParentFile());
            bDownloadSuccessed = downloadEx(srcUrl, destTempFile);
        }

        Log.i(TAG, "Path : " + destTempFile.getPath() + ": download_success = [" + bDownloadSuccessed + "]");
        if (bDownloadSuccessed)
        {
            String fromPath = destTempFile.getPath();
            String toDir = "";
            // A file without the .zip ending is not unpacked; it is still deleted below unless the
            // task was cancelled.
            if (bDownloadSuccessed && fromPath.toLowerCase().endsWith(DLC_FILE_EXT))
            {
                toDir = getLocalDlcFolder();
                String tempName = destTempFile.getName();

                boolean bNeedFolderClear = false;
                if (fi.opt.compareToIgnoreCase("0") == 0)
                {
                    bNeedFolderClear = true;
                }

                if (unpackZip(toDir, fromPath, bNeedFolderClear))
                {
                }
                else
                {
                    bDownloadSuccessed = false;
                    Log.e(TAG, "unzip failed : " + fromPath);
                }
            }

            if (!isCancelled())
            {
                destTempFile.delete();
            }

            downloadedFiles++;
        }
        return bDownloadSuccessed;
    }

    /**
     * Calls download until it succeeds, with a toast and a one-second pause after each failure.
     * nCount starts at 10 and the loop gives up once it drops below 0, so at most 11 attempts are
     * made. A cancel or a low-space error stops retrying at once, and a retry resumes from
     * whatever the temp file still holds.
     */
    private boolean downloadEx(final String urlForFile, final File downloadFile)
    {
        boolean bDownloadSuccessed = false;
        int nCount = 10;
        while(!download(urlForFile, downloadFile))
        {
            if (isCancelled())
            {
                return bDownloadSuccessed;
            }

            if (bNeedMoreSpace)
            {
                return bDownloadSuccessed;
            }

            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, dlc_download_failed_alert, Toast.LENGTH_SHORT).show();
                }
            });

            SystemClock.sleep(1000);

            if (--nCount < 0)
            {
                return bDownloadSuccessed;
            }
        }

        bDownloadSuccessed = true;
        return bDownloadSuccessed;
    }

    /**
     * Appends the remaining bytes of urlForFile to downloadFile through an HTTP Range request and
     * publishes progress in whole percents. It returns true only when the stream ends without a
     * cancel.
     */
    public boolean download(String urlForFile, File downloadFile)
    {
        if (!isShippingMode)
        {
            Log.i(TAG, "downloadFile: " + downloadFile);
        }

        // Primary location: the current set folder, DOWNLOAD_URL/urlForFile.
        String downloadUrl = DOWNLOAD_URL + "/" + urlForFile;
        if (USE_DLC_FILE_FGID)
        {
            if (!SBUtil.HttpFileExists(downloadUrl))
            {
                if (!isShippingMode)
                {
                    Log.i(TAG, "SBUtil.HttpFileExists: false : " + downloadUrl);
                }

                // Fallback location: the folder of the file's own version, taken from
                // DLC_FILE_FGID.
                downloadUrl = BASE_URL + DLC_FILE_FGID + "/" + urlForFile;
                if (!isShippingMode)
                {
                    Log.i(TAG, "downloadUrl: " + downloadUrl);
                }

                if (!SBUtil.HttpFileExists(downloadUrl))
                {
                    bDownloadFailed = true;
                    Log.d(TAG, "DLC_FILE NOT FOUND : " + downloadUrl);
                    return false;
                }
            }
            else
            {
                if (!isShippingMode)
                {
                    Log.i(TAG, "SBUtil.HttpFileExists: true : " + downloadUrl);
                }
            }
        }

        try
        {
            if (!downloadFile.exists())
            {
                downloadFile.createNewFile();
            }

            RandomAccessFile output = new RandomAccessFile(downloadFile.getAbsolutePath(), "rw");

            // The stored length is both the Range start and the base of the percentage below.
            long fileSize = output.length();

            output.seek(fileSize);

            publishProgress(STEP_DOWNLOAD, 0);


            URLConnection conn = new URL(downloadUrl).openConnection();
            conn.setConnectTimeout(TIMEOUT_CONNECTION);
            conn.setReadTimeout(TIMEOUT_READ);
            conn.setUseCaches(false);

            // resume after the part already stored in the temp file
            conn.setRequestProperty("Range", "bytes=" + String.valueOf(fileSize) + "-");
            conn.connect();

            // getContentLength gives -1 when the server sends no length; that value, like 0, takes
            // the failure branch below.
            int nRemainDataSize = conn.getContentLength();

            double lenghtOfFile = (int) fileSize + nRemainDataSize;

            Log.i(TAG, "nRemainDataSize:" + nRemainDataSize + " CurFileSize:" + fileSize + " totalfilesize:" + lenghtOfFile);

            // Worked numbers: 3,145,728 bytes on disk and 7,340,032 remaining give a total of 10
            // MB with 3 MB done, and values under 1 MB show as 1.
            lTotalFileSize = (nRemainDataSize + fileSize) / (1024 * 1024);
            if (lTotalFileSize < 1)
            {
                lTotalFileSize = 1;
            }
            
            lCurrentDownloadSize = (fileSize) / (1024 * 1024);
            if (lCurrentDownloadSize < 1)
            {
                lCurrentDownloadSize = 1;
            }
            
            // Nothing to receive sets the failure flag and returns false, so downloadEx retries.
            if (nRemainDataSize > 0)
            {
                byte data[] = new byte[32768];
                int count = 0;
                int nCount = 0;

                InputStream input = null;
                input = conn.getInputStream();

                double currentDownSize = fileSize;
                int progressValue = 0;

                while((count = input.read(data)) != -1)
                {
                    currentDownSize += count;

                    // Percent of the whole file, counting resumed bytes; for example, 5,242,880 of
                    // 10,485,760 gives 50. Progress and the pause check run only when this integer
                    // changes.
                    int curValue = (int) ((currentDownSize / lenghtOfFile) * 100.0);
                    if (progressValue != curValue)
                    {
                        lCurrentDownloadSize = (long) (currentDownSize / (1024f * 1024f));
                        if (lCurrentDownloadSize < 1)
                        {
                            lCurrentDownloadSize = 1;
                        }

                        progressValue = curValue;

                        publishProgress(STEP_DOWNLOAD, progressValue);

                        // The chunk just read is dropped when the wait ends in a cancel; a later
                        // resume requests it again from the file length.
                        if (!checkPaused())
                        {
                            break;
                        }
                    }
                    output.write(data, 0, count);
                    nCount++;

                    if (isCancelled()) { break; }
                }

                if (input != null)
                {
                    input.close();
                }
                if (output != null)
                {
                    output.close();
                }
            }
            else
            {
                publishProgress(STEP_DOWNLOAD, 100);
                bDownloadFailed = true;
                return false;
            }

            // A cancelled transfer keeps its partial file for a later resume.
            if (isCancelled()) { return false; }

            publishProgress(STEP_DOWNLOAD, 100);
            return true;
        }
        catch (Exception e)
        {
            Log.e(TAG, "download - " + e.toString(), e);

            // Every exception marks the run as failed, so patch shows the failure alert rather
            // than a cancel.
            bDownloadFailed = true;

            // Network errors and timeouts keep the partial file for a resume. A full disk keeps it
            // and sets bNeedMoreSpace, and other I/O errors delete it, so the next attempt starts
            // from zero.
            if (e instanceof UnknownHostException || e instanceof SocketException)
            {
                Log.d(TAG, "UnknownHostException or SocketException : " + e.toString());
            }
            else if (e instanceof SocketTimeoutException)
            {
                Log.d(TAG, "SocketTimeoutException : " + e.toString());
            }
            else if (e instanceof IOException)
            {
                if (e.getMessage().contains("ENOSPC"))
                {
                    bNeedMoreSpace = true;
                    return false;
                }

                downloadFile.delete();
            }
            return false;
        }
    }

    /**
     * Logs a text file line by line with 1-based numbers, reading it as UTF-8; any error is
     * ignored.
     */
    public void catDownloadedInfos(String filepath)
    {
        try
        {
            FileInputStream fs = new FileInputStream(filepath);
            BufferedReader br = new BufferedReader(new InputStreamReader(fs, Charset.forName("utf-8")));

            int line_number = 0;
            String line = "";

            while ((line = br.readLine()) != null)
            {
                line_number = line_number + 1;
                Log.i(TAG, "" + line_number + " : " + line);

            }
            br.close();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Logs every file path below root, recursing into folders; it stops at the first null array
     * slot.
     */
    private void dumpDirFiles(String root)
    {
        File dir = new File(root);
        File[] fileList = dir.listFiles();
        if (fileList == null)
        {
            return;
        }
        try {
            for (int i = 0; i < fileList.length; i++) {
                File file = fileList[i];

                if (file == null)
                {
                    return;
                }

                if (file.isFile()) {
                    Log.i(TAG, "dumpDirfiles : " + file.getPath());
                } else if (file.isDirectory()) {
                    dumpDirFiles(file.getCanonicalPath().toString());
                }
            }
        } catch (IOException ie) {
        }
    }


    /**
     * Deletes everything below root but not root itself, and each folder is emptied before its own
     * delete. A missing root or a root that is not a folder does nothing, because listFiles
     * returns null.
     */
    private void deleteFiles(String root)
    {
        File dir = new File(root);
        File[] fileList = dir.listFiles();
        if (fileList == null)
        {
            return;
        }
        try
        {
            for (int i = 0; i < fileList.length; i++)
            {
                File file = fileList[i];
                if (file == null)
                    return;

                if (file.isFile())
                {
                    Log.i(TAG, "deleted file : " + file.getPath());

                    file.delete();
                }
                else if (file.isDirectory())
                {
                    deleteFiles(file.getCanonicalPath().toString());
                    file.delete();
                }
            }
        }
        catch (IOException ie)
        {
        }
    }

    /**
     * Number of entries in the archive, or 0 if it cannot be opened.
     */
    private int getZipEntryCount(String zipfilepath)
    {
        int count = 0;
        try
        {
            ZipFile zipfile = new ZipFile(zipfilepath);
            count = zipfile.size();
            zipfile.close();
        }
        catch (Exception e)
        {

        }

        return count;
    }

    /**
     * Sum of the entries' declared uncompressed sizes, used as the progress denominator in
     * unpackZip. An entry of unknown size adds -1, and an error returns the part summed so far.
     */
    private long getUncompressedSize(String zipfilepath)
    {
        long lTotalSize = 0;

        try
        {
            ZipFile file = new ZipFile(zipfilepath);
            Enumeration<?> entries =  file.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();

                lTotalSize += entry.getSize();
            }

            file.close();
        }
        catch (Exception e)
        {

        }

        return lTotalSize;
    }

    /**
     * Maps an entry name to a canonical file under toDir and throws IOException when the result
     * lies outside that folder. With base /data/DLC, the name "../x" resolves to /data/x and is
     * rejected, while "a/b" becomes /data/DLC/a/b. toDir has to end with a separator, because the
     * name is appended directly.
     */
    private File resolveZipEntry(String toDir, String entryName) throws IOException
    {
        String basePath = new File(toDir).getCanonicalPath();
        File target = new File(toDir + entryName).getCanonicalFile();
        String targetPath = target.getPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix))
        {
            throw new IOException("zip entry outside target folder : " + entryName);
        }
        return target;
    }

    /**
     * Extracts every entry under toDir and publishes unzip progress over the total uncompressed
     * size. A rejected entry name, an I/O error or a full disk returns false and sets
     * bDownloadFailed, with bNeedMoreSpace also set for ENOSPC. A cancel returns false without
     * setting those flags, so patch reports it as cancelled.
     */
    private boolean unpackZip(String toDir, String fromPath, boolean bNeedFolderClear)
    {
        try
        {
            int count = 0;
            int lZIPEntrySize = getZipEntryCount(fromPath);
            double lZipTotalUncompressedSize = getUncompressedSize(fromPath);

            InputStream is = new FileInputStream(fromPath);
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[100 * 1024];
            String path = toDir;

            publishProgress(STEP_UNZIP, 0);
            int progressbarValue = 0;

            double curReadSize = 0;
            while ((ze = zis.getNextEntry()) != null && !isCancelled())
            {
                String filename = ze.getName();
                File entryFile = resolveZipEntry(path, filename);

                // With bNeedFolderClear, the existing contents of each folder the archive lists
                // are removed first, so files dropped from the archive disappear from that folder.
                if (bNeedFolderClear)
                {
                    if (ze.isDirectory())
                    {
                        String dir = entryFile.getPath();
                        deleteFiles(dir);
                    }
                }

                if (ze.isDirectory())
                {
                    File fmd = entryFile;
                    fmd.mkdirs();
                    continue;
                }


                // an archive may list its files without their folders
                entryFile.getParentFile().mkdirs();
                FileOutputStream fout = new FileOutputStream(entryFile);
                BufferedOutputStream bufout = new BufferedOutputStream(fout);

                while ((count = zis.read(buffer)) != -1)
                {
                    bufout.write(buffer, 0, count);

                    curReadSize += count;

                    // Percent of all bytes written so far across every entry; for example, 30 MB
                    // of 120 MB gives 25.
                    int percentage = (int) (curReadSize / lZipTotalUncompressedSize * 100);
                    if (progressbarValue != percentage)
                    {
                        progressbarValue = percentage;

                        publishProgress(STEP_UNZIP, progressbarValue);

                        if (!checkPaused())
                        {
                            // Leaving the inner loop here still closes the entry; the outer loop
                            // then sees the cancel and stops.
                            break;
                        }
                    }

                    if (isCancelled()) { break; }
                }

                bufout.flush();
                bufout.close();
                fout.flush();
                fout.close();
                zis.closeEntry();
            }

            zis.close();

            // A cancelled unpack may leave a partly written file, and the caller then keeps the
            // temp archive because the task is cancelled.
            if (isCancelled()) { return false; }
            publishProgress(STEP_UNZIP, 100);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            bDownloadFailed = true;

            if (e instanceof IOException)
            {
                if (e.getMessage().contains("ENOSPC"))
                {
                    bNeedMoreSpace = true;
                }
            }

            return false;
        }
        return true;
    }

}
