/*
 * Gathers static helpers for storage, files, networking and memory queries. Storage paths are
 * checked against /proc/mounts and sized with StatFs, and memoryFormatter turns those byte counts
 * into the labels that SelectStorage feeds to the single-choice dialog built by
 * selectPreferStorage, which keeps the choice in the shared static fields dlg and selectedIndex.
 * getQAVersion maps marker files on external storage to the SERVICE_TYPE constants and falls back
 * to live. The HTTP helpers share the connect and read timeouts and return "-1" instead of
 * throwing, while the file helpers return false, "" or 0 on I/O errors.
 */
package com.dorrovex.blade;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class SBUtil
{
	public static final int PREFER_STORAGE_INTERNAL = 0;
	public static final int PREFER_STORAGE_EXTERNAL = 1;
	private static final int PREFER_EXTERNAL_STORAGE_SDCARD = 0;
	private static final int PREFER_EXTERNAL_STORAGE_EXT_SDCARD = 1;
	
	/**
	 * Service types returned by getQAVersion; LIVE is its default when no marker file is found.
	 */
	public static final int SERVICE_TYPE_NONE = 0;
	public static final int SERVICE_TYPE_LIVE = 1;
	public static final int SERVICE_TYPE_QA1 = 2;
	public static final int SERVICE_TYPE_QA2 = 3;
	public static final int SERVICE_TYPE_DEV = 4;
	
	public static final int SERVICE_PLATFORM_WITH_UDW = 1;
	public static final int SERVICE_PLATFORM_WITH_AGW = 2;
	public static final int SERVICE_PLATFORM_WITH_VERION_INFO_JSON = 3;
	
	public static final int MSG_ID_DOWNLOAD_DONE = 0;
	public static final int MSG_ID_DOWNLOAD_CANCELLED = 1;
	public static final int MSG_ID_DOWNLOAD_PAUSE = 2;
	public static final int MSG_ID_DOWNLOAD_FAILED = 3;
	public static final int MSG_ID_DOWNLOAD_NEED_MORE_SPACE = 4;

	/**
	 * Auth platform
	 * 
	 */
	public static final int AUTH_PLATFORM_NONE = 0;
	public static final int AUTH_PLATFORM_KAKAO = 1;	
	public static final int AUTH_PLATFORM_NAVER = 2;
	public static final int AUTH_PLATFORM_GOOGLE_PLUS = 3;
	public static final int AUTH_PLATFORM_TWITTER = 4;	
	public static final int AUTH_PLATFORM_FACEBOOK = 5;
	public static final int AUTH_PLATFORM_QQ = 6;
	public static final int AUTH_PLATFORM_WECHAT = 7;
	public static final int AUTH_PLATFORM_LINE = 8;
	public static final int AUTH_PLATFORM_GARENA_PLUS = 9;
	
	/**
	 * Mobile market type 
	 */
	public static final int MARKET_TYPE_APP_STORE = 11;	
	public static final int MARKET_TYPE_GOOGLE_PLAY = 12;
	public static final int MARKET_TYPE_T_STORE = 13;
	
	public static final int MARKET_TYPE_TENCENT_MY_APP = 20;
	public static final int MARKET_TYPE_TENCENT_QQ = 21;
	public static final int MARKET_TYPE_TENCENT_WECHAT = 22;
	
	public static final int MARKET_TYPE_KAKAO_MARKET = 24;
	
	public static final int MARKET_TYPE_LINE = 31;	
	
	public static final int MARKET_TYPE_GARENA_PLUS = 41;	
	
	
	
	

	/**
	 * Log tag used by every Log call in this class.
	 */
	private static String TAG = "UE3";
	
	
	/*
	 * Connect and read timeouts in milliseconds.
	 */
	private static final int TIMEOUT_CONNECTION = 15000;
	private static final int TIMEOUT_READ = 15000;
	
	
	public static void init(Context context)
	{
	}
	
	/**
	 * Returns null instead of throwing when the context or its resources are null.
	 */
	public static String getString(Context context, int id)
	{
		String ret = null;
		
		if(context != null)
		{
			Resources res = context.getResources();
			if(res != null)
				ret = res.getString(id);
		}
		
		return ret;
	}
	
	/**
	 * Uses decimal units (1000, not 1024) and two decimals; for example 1,500,000 bytes gives
	 * mbFloat 1.5 and the second branch yields "1.50MB", while 999 bytes falls through to "999.00
	 * bytes".
	 */
	public static String memoryFormatter(long bytes)
	{
		 String ret = null; 
		 
		 double kb = 1000E+0;
		 double mb = 1000E+0 * 1000E+0;
		 double gb = 1000E+0 * 1000E+0 * 1000E+0;
		 double byteFloat = bytes;
		 
		 double kbFloat = byteFloat / kb;
		 double mbFloat = byteFloat / mb;
		 double gbFloat = byteFloat / gb;
		 
		 if(gbFloat >= 1E+0 || mbFloat >= 1E+3)
			 ret = String.format("%.2fGB", gbFloat);
		 else if(mbFloat >= 1E+0 || kbFloat >= 1E+3)
			 ret = String.format("%.2fMB", mbFloat);
		 else if(kbFloat >= 1E+0)
			 ret = String.format("%.2fKB", kbFloat);
		 else
			 ret = String.format("%.2f bytes", byteFloat);
		
		return ret;
	}
	
	/**
	 * Free space is available blocks times block size, so the total computed alongside it is only
	 * logged; a missing path or any StatFs exception yields 0.
	 */
	public static long getFreeSpaceForStorage(String storageName)
	{
		long ret = 0;
		
		try
		{			
			File dir = new File(storageName);
			
			if(dir.exists()==false)
			{
				ret = 0;
			}
			else
			{
				 StatFs statfs = new StatFs(storageName);
				  long avalSize = statfs.getAvailableBlocks();
				  long totalBlock = statfs.getBlockCount();
				  
				  long total = totalBlock * statfs.getBlockSize();
				  long aval = avalSize * statfs.getBlockSize();
				  
				  ret = avalSize * statfs.getBlockSize();
				  Log.i(TAG, ">>" + storageName + " : " + memoryFormatter(aval) + " / " + memoryFormatter(total));				  
			}		
		}
		catch(Exception e)
		{
			e.printStackTrace();
			ret = 0;
		}		
		
    	return ret;
	}
	
	public static String STORAGE_NAME_EMULATED_LEGACY = "/mnt/emulated/legacy";
	public static String STORAGE_NAME_SDCARD0 = "/mnt/sdcard0";
	public static String STORAGE_NAME_EXTERNAL_SD = "/mnt/external_SD";
	public static String STORAGE_NAME_EXT_SDCARD = "/mnt/extSdCard";
	
	/**
	 * Scans /mnt, or /storage when /mnt does not exist, for visible writable directories and
	 * labels each as "path : free / total" using memoryFormatter; the result is an empty array
	 * when nothing matches or the folder can't be listed.
	 */
	public static CharSequence[] SelectStorage(Context context)
	{
		File mnt = new File("/mnt");
		CharSequence[] ret = null;
		List<String> list= new ArrayList<String>();
		
		if(!mnt.exists()) mnt = new File("/storage");
        File[] files = mnt.listFiles(new FileFilter(){
             @Override public boolean accept(File pathname) {        
                  return pathname.isDirectory() &&  pathname.exists() && pathname.canWrite() && !pathname.isHidden();
             }
        });        
        
        // listFiles gives null for a folder that can't be listed
        if( files != null )
        for( File file : files)
        {
        	StatFs statfs = new StatFs(file.getPath());
        	 
			  long avalSize = statfs.getAvailableBlocks();
			  long totalBlock = statfs.getBlockCount();
			  
			  long total = totalBlock * statfs.getBlockSize();
			  long aval = avalSize * statfs.getBlockSize();
			  list.add(file.getPath() + " : " + memoryFormatter(aval) + " / " + memoryFormatter(total));
        }
       
        ret = list.toArray(new CharSequence[list.size()]);
        
		return ret;
	}
	
	/**
	 * True when either known removable-card mount name appears in /proc/mounts.
	 */
	public static boolean isMountedExternalStorage()
	{
		return isMounted(STORAGE_NAME_EXTERNAL_SD) || isMounted(STORAGE_NAME_EXT_SDCARD);
	}
	
	public static boolean isExternalStorage(String storageName)
	{
		if(STORAGE_NAME_EXTERNAL_SD.equalsIgnoreCase(storageName)
		       || STORAGE_NAME_EXT_SDCARD.equalsIgnoreCase(storageName))
			return true;
		else
			return false;
	}
	
	/**
	 * Removable-card names are checked against the removable mounts; any other name is treated as
	 * primary storage and checked against the emulated or sdcard0 mounts instead.
	 */
	static public boolean isMounted_SecondaryExternalMemory(String storageName)
	{
		boolean ret = false;	
		
		if(isExternalStorage(storageName))
		{
			ret = isMountedExternalStorage();
		}else
		{
			ret = isMounted(STORAGE_NAME_EMULATED_LEGACY) || isMounted(STORAGE_NAME_SDCARD0);
		}       
       
		return ret;
	}
	
	
	
	private static boolean isMounted(String storageName)
	{
		boolean ret = false;
		// Lowercases the name and strips the mount-root prefix so it can be matched anywhere in a
		// mount line, for example "/mnt/extSdCard" becomes "extsdcard".
		String keyStr = storageName.toLowerCase().replace("/storage/", "").replace("/mnt/", "");
		Scanner sdcardscanner;		
		
		try
		{
			
			File f = new File("/proc/mounts");
			// Without /proc/mounts the result stays false.
			if(f.exists())
			{				
				sdcardscanner = new Scanner(f);
				ret = false;
				while(sdcardscanner.hasNext())
				{
					String str = sdcardscanner.nextLine();
					
					// any mount entry naming the storage counts as mounted
					if(str.toLowerCase().contains(keyStr))
				    {
						Log.i(TAG, "USB Connected and properly mounted---/dev/fuse " + storageName);
						ret = true;
						break;
				    }
				}
				sdcardscanner.close();
				
			}
		}catch(Exception e){
			e.printStackTrace();
		}		
				
		return ret;
	}
	

    /* Shows a dialog to select an installation storage.
     * The dialog is shown asynchronously on the UI thread.
     *
     * @return the storage list index selected so far.
     */
	public static AlertDialog dlg = null;
	/**
	 * Written by the dialog's click listener on the UI thread and read by selectPreferStorage, so
	 * it carries a choice between calls.
	 */
	public static int selectedIndex = 0;
	/**
	 * The storage list is built on the calling thread, then the dialog is posted to the UI thread;
	 * the method returns without waiting, so the value returned is whatever selectedIndex held
	 * when the dialog was posted.
	 */
	public static int selectPreferStorage(final Activity activity, long requiredFreeSpaceBytes) 
	{
		final CharSequence items[] = SelectStorage(activity);	
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Drops any previous dialog reference before a new one is built; the old dialog is
				// not dismissed here.
				if(dlg != null) dlg = null;

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("Select Storage");
				builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int item) {
				        // dlg is non-null here because the listener can only fire after create()
				        // assigned it and show() displayed it; clearing it afterward lets the next
				        // call start fresh.
				        selectedIndex = item;
				        dlg.dismiss();
				        dlg = null;
				    }
				});
				dlg = builder.create();
				dlg.show();
			}
		});		
		
		return selectedIndex;
	}
	
	/**
	 * Marker files are looked up in this folder under the external storage root; names are
	 * compared in lower case.
	 */
	private static String QA_VERSION_CHECK_FOLDER = "/Blade";
	private static String QA_VERSION_CHECK_FILE_QA1 = "qa1.bin";
	private static String QA_VERSION_CHECK_FILE_QA2 = "qa2.bin";
	private static String QA_VERSION_CHECK_FILE_DEV = "dev.bin";
	
	private static String QA_VERSION_CHECK_FILE_CDN2 = "cdn_2.bin";
	private static String QA_VERSION_CHECK_FILE_CDN3 = "cdn_3.bin";
	
	// picks the service type from marker files in the QA check folder
	static public int getQAVersion()
	{
		// Checks markers in a fixed priority, dev then qa2 then qa1, and the cdn_2 and cdn_3
		// markers map to QA1 and QA2; for example a folder holding both QA1.BIN and dev.bin
		// returns SERVICE_TYPE_DEV.
		String qaCheckPath = Environment.getExternalStorageDirectory().getAbsolutePath() + QA_VERSION_CHECK_FOLDER;
		File dir = new File(qaCheckPath);
		
		File fs[] = dir.listFiles();
		// A missing or unreadable folder gives null here, which falls through to live.
		if(fs != null)
		{				
			List<String> list = new ArrayList<String>();
			
			for(int i=0; i<fs.length; ++i)
				list.add(fs[i].getName().toLowerCase());
			
			if(list.contains(QA_VERSION_CHECK_FILE_DEV))
				return SERVICE_TYPE_DEV;
			
			if(list.contains(QA_VERSION_CHECK_FILE_QA2))
				return SERVICE_TYPE_QA2;
			
			if(list.contains(QA_VERSION_CHECK_FILE_QA1))
				return SERVICE_TYPE_QA1;
			
			if(list.contains(QA_VERSION_CHECK_FILE_CDN2))
				return SERVICE_TYPE_QA1;
			
			if(list.contains(QA_VERSION_CHECK_FILE_CDN3))
				return SERVICE_TYPE_QA2;
		}
		
		return SERVICE_TYPE_LIVE;
	}
	
	/**
	 * Overwrites the file with the text encoded as UTF-8 and returns false if opening or writing
	 * fails.
	 */
	static public boolean WriteTextFile(File file, String strBuf )
	{
		boolean ret = true;
	
        try 
        {
            FileOutputStream fos = new FileOutputStream(file);
            Writer out = new OutputStreamWriter(fos, "UTF-8");
            out.write(strBuf);
            out.close();
        }
        catch(IOException e)
        {
            ret = false;
            Log.e(TAG, e.toString());
        }

        return ret;
	}
	
	/**
	 * The buffer is sized from available() and decoded with the platform default charset; any I/O
	 * failure gives "".
	 */
	static public String ReadTextFile(File file)
	{
        String ret = "";
        
        try 
        {
            FileInputStream fis = new FileInputStream(file);
            Reader in = new InputStreamReader(fis);
            int size = fis.available();
            char[] buffer = new char[size];
            in.read(buffer);
            in.close();
            ret = new String(buffer);
        }
        catch(IOException e)
        {
            Log.e(TAG, e.toString());
            ret = "";
        }

        return ret;
	}
	
	/**
	 * Stores the value as decimal text in fgid.txt under the app's private files directory,
	 * replacing any earlier value; ReadFgid reads the same path.
	 */
	static public boolean SaveFgid(Context context, int fgid)
	{		
		boolean ret = true;
		
		 try 
		  {			
			 	String targetFilePath =  context.getFilesDir().getPath() + "/fgid.txt";
			 	File file = new File(targetFilePath);
			 	
	            FileOutputStream fos = new FileOutputStream(file);
	            Writer out = new OutputStreamWriter(fos, "UTF-8");
	            out.write(String.valueOf(fgid));
	            out.close();
		  }
          catch(IOException e)
          {
          	ret = false;
              Log.e(TAG, e.toString());
          }

          return ret;
	}
	
	/**
	 * Parses the text written by SaveFgid back to an int; a missing or unreadable file returns 0.
	 */
	public static int ReadFgid(Context context)
	{
		String ret = "";
		
		try 
        {
			String targetFilePath =  context.getFilesDir().getPath()+ "/fgid.txt";
		 	File file = new File(targetFilePath);		 	
		 	
            FileInputStream fis = new FileInputStream(file);
            Reader in = new InputStreamReader(fis);
            int size = fis.available();
            char[] buffer = new char[size];
            in.read(buffer);
            in.close();
            ret = new String(buffer);
            return Integer.valueOf(ret);
        }
        catch(IOException e)
        {
            Log.e(TAG, e.toString());
            return 0;
        }
	}
	
	
	public static String GetHttpGet(String szUrl, String strParam)
	{
		StringBuilder html = new StringBuilder();
		String szResult = "-1";

		try
		{
			// The parameters are appended after "?" as given, so strParam must already be a query
			// string.
			URL url = new URL(szUrl + "?" + strParam);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(TIMEOUT_CONNECTION);
			conn.setReadTimeout(TIMEOUT_READ);
			conn.connect();

			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			// Lines are joined without separators, so a multi-line body comes back as one line.
			while (true)
			{
				String line = br.readLine();
				if (line == null)
					break;
				html.append(line);
			}
			br.close();
		}
		catch(Exception e)
		{
			Log.e(TAG, "error : " + e.toString());
			// "-1" signals any failure, including a malformed URL, a timeout or an HTTP error
			// status raised by getInputStream.
			return szResult;
		}
		szResult = html.toString();
		szResult.trim();
		return szResult;
	}

	public static String GetHttpPost(String szUrl, String strParam)
	{
		StringBuilder html = new StringBuilder();
		String szResult = "-1";

		try
		{
			URL url = new URL(szUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(TIMEOUT_CONNECTION);
			conn.setReadTimeout(TIMEOUT_READ);	
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);			
			// The body is sent as form data encoded in UTF-8, while the response below is decoded
			// as EUC-KR.
			conn.setRequestProperty("Content-Type",  "application/x-www-form-urlencoded");
				
				
		    // Opening the output stream starts the request, so the method and headers must be set
		    // before this point; the later connect() call adds nothing.
		    OutputStream os = conn.getOutputStream();
		    os.write(strParam.getBytes("utf-8"));
		    os.flush();
		    os.close();
			
		    // execute http post 
		    conn.connect();
		 
		    // read server response
		    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "euc-kr"));
			while (true)
			{
				String line = br.readLine();
				if (line == null)
					break;
				html.append(line);
			}
			br.close();
			
		}
		catch(Exception e)
		{
			Log.e(TAG, "error : " + e.toString());
			// Same "-1" failure value as GetHttpGet.
			return szResult;
		}
		szResult = html.toString();
		szResult.trim();
		return szResult;
	}
	
	
	 /**
	  * Available memory from ActivityManager, in whole megabytes; for example 2,097,152 bytes
	  * divided by 0x100000 gives 2. This one is an instance method, so it needs an SBUtil object.
	  */
	 public long GetFreeMemory(Context context) {
		 ActivityManager actvityManager = ( ActivityManager ) context.getSystemService( Context.ACTIVITY_SERVICE );
		 ActivityManager.MemoryInfo mInfo = new ActivityManager.MemoryInfo ();
		 actvityManager.getMemoryInfo( mInfo );

		 return mInfo.availMem / 0x100000L;
		}
	 
	 
	/**
	 * Defaults to 256 when the file is absent or the MemTotal line does not split into exactly
	 * three tokens.
	 */
	public static long GetTotalMemoryMB()
	{
		File MemInfoFile = new File("proc/meminfo");
		long lTotalMemory = 0x100;
 
		if (MemInfoFile.exists()) {
		 
			String MemInfoString = ReadMemFileToString(MemInfoFile);
	    
			String delims = "[ ]+";
			// A line such as "MemTotal: 2048000 kB" splits into three tokens, and 2048000 / 1024
			// gives 2000.
			String[] tokens = MemInfoString.split(delims);	       
	    
			if (tokens.length == 3)
			{
				lTotalMemory = Integer.parseInt(tokens[1])/1024;
			 
			}
		} else
		{
			Log.d(TAG, "no Proc Meminfo");
		}
		return lTotalMemory;
	}

	/**
	 * Returns only the first line containing "MemTotal", or an empty string when there is none or
	 * reading fails.
	 */
	public static String ReadMemFileToString(File aFile) {
        StringBuilder contents = new StringBuilder();        
        try {
          BufferedReader input =  new BufferedReader(new FileReader(aFile));
          try {
            String line = null; //not declared within while loop
            while (( line = input.readLine()) != null){
            	if( line.indexOf("MemTotal") != -1 ) {
            	     contents.append(line);	
            	     break;
            	}
            }
          }
          finally {
            input.close();
          }
        }
        catch (IOException ex){
          ex.printStackTrace();
        }
        
        return contents.toString();
      }
    
	/**
	 * Sends a HEAD request and returns true only for status 200; any exception returns false.
	 */
	public static boolean HttpFileExists(String URLName){
	        try {
	           // setFollowRedirects is static and changes the default for every HttpURLConnection
	           // in the process, so here a redirect status counts as not found.
	           HttpURLConnection.setFollowRedirects(false);
	           HttpURLConnection con = (HttpURLConnection) (new URL(URLName).openConnection());
	           con.setRequestMethod("HEAD");
	           return (con.getResponseCode() == HttpURLConnection.HTTP_OK);
	        }
	        catch (Exception e) {     
	        	e.printStackTrace();
	           return false;
	        }
	}
}
