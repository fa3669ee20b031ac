/*
 * Drives a game resource patch: it asks a server for a patch list, picks which archives to fetch,
 * downloads them one at a time into a download folder, unzips them into the local data folder,
 * then clears the downloaded archives. A caller sets up the single instance with SetUp and gives
 * the current version with ConfigSetup. It then runs OnVersionCheck and reads GetStep, calls
 * OnCheckUpdateFile, and starts downloading. DownThread and UnZipThread objects report back
 * through the internal handler, which moves to the next file or forwards the result code to
 * m_ParentCallBackHandler. The file, URL and size lists are parallel lists matched by position, so
 * their order must stay aligned.
 */
package com.dalritra.blade_global_gl.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalritra.blade_global_gl.UE3JavaApp;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpFileDownLoadMgr  {	
	
	private ArrayList<String>			m_listFile;
	private ArrayList<String>			m_listUrlPath;
	/**
	 * Holds the entries of m_listFile that still need fetching, filled by OnCheckUpdateFile;
	 * m_listDownLoadUrlPath and m_listDownLoadFileSize hold the URL and byte size at the same
	 * index.
	 */
	private ArrayList<String>			m_listDownLoadFile;	
	private ArrayList<String>			m_listDownLoadUrlPath;
	/**
	 * Holds size strings for full-package entries, and for every file in the non-UDW path;
	 * OnCheckUpdateFile reads it when m_OffSet is 0, and reads m_listFileSizePart for part entries
	 * when m_OffSet is 1.
	 */
	private ArrayList<String>			m_listFileSize;
	private ArrayList<String>			m_listFileSizePart;
	/**
	 * Starts with 10 slots from SetUp and is replaced with a larger array only when more than 10
	 * files are listed; it is indexed the same way as m_listDownLoadFile.
	 */
	private int							m_listDownLoadFileSize[];	
	DownThread           				m_DownLoadThread;	
	UnZipThread          				m_UnZipThread;	
	
	public  String		m_szHttpUrl;
	public  String		m_szVersionCheckPage;
	private String   	m_szPatchFileUrl;	 	
	private String   	m_szLocalPath;
	private String   	m_szDownLoadPath;
	private String   	m_szDownLoadBasePath;
	private String		m_szPackageVersion;
	private String		m_szPackageName;	
	private String		m_szObbDirPath;	
	private String		m_szObbLocalFileName;	
	public  boolean     m_flagShipping;
	public  boolean     m_flagUDW = false;		
	
	/**
	 * These static counters are shared by the whole process; m_nDownLoadFileSize holds the total
	 * bytes to fetch, summed in OnCheckUpdateFile, and OnResume clears both.
	 */
	public static int	m_nDownLoadFileSize = 0;
	public static int	m_nCurownLoadFileSize = 0;
	
	public  int			m_nCurVersion = 0;		//////// 현재 사용 버전....
	public  int			m_nVersion    = 0; 		//////// 서버에서 받은 패치 버전....	
	public  byte        m_bRendererType;
	public  byte        m_bStep    = 0;  	 ////// 0:대기, 1:Json다운로드, 2:파일 목록 준비, 3:파일다운로드 완료, 5:패치없음, 9:Json다운로드실패.
	/**
	 * Position in m_listDownLoadFile of the next file StartDownLoad will fetch; it is advanced
	 * before that download starts.
	 */
	public  int         m_nDownLoadIndex = 0;
	public  int         m_nFileDownLoadType = 1;
	Handler             m_Handler;	
	public  int         m_nPercent     = 0;
	public  int         m_PatchFileSize = 0;
	public  boolean     m_flagStop = false;
	public  boolean     m_flagPause = false;
	
	TextView            m_DownLoadPercent;
	ImageView           m_DownLoadBar;
	public  TextView    m_DownLoadDisplay;
	public  TextView    m_DownLoadDisplay1;
	public  int         m_nWidth;	
	ViewGroup.MarginLayoutParams  m_lp;
	public  int         m_OffSet;	 ////////// 0:Full Patch, 1:Part Patch
	
	ProgressDialog	m_DownLoadProgress;
	ProgressDialog	m_UnzipProgress;
	public  JSONObject 		m_pJsonObject;	
	
	public  Handler 		m_ParentCallBackHandler;
	
	/**
	 * Created lazily by getInstance; the private constructor does nothing, so the lists, paths and
	 * handler stay null until SetUp runs.
	 */
	private static HttpFileDownLoadMgr instance = null;	
	/**
	 * Runs on the Looper of the thread that called SetUp, because it is built with the no-argument
	 * Handler constructor; the worker threads are given this handler to post their status codes.
	 */
	private final class HandlerExtension extends Handler{			
		
	    @Override
	    public void handleMessage(Message msg) {			
	    	
		// Case 0 calls StartDownLoad again, which takes the next index each time, so files are
		// fetched strictly one after another until the list runs out and step 3 is reported.
		switch(msg.what){
		  case 0://////  Down Load Start
              StartDownLoad();			  
              break; 
		  case 1: ////////DownLoad Complete
 		  case 2: ///// DownLoad Failsss
				if(  m_DownLoadProgress != null)  {   m_DownLoadProgress.dismiss(); }
				// m_ParentCallBackHandler is public and is not set by SetUp, so the caller must
				// assign it before any worker reports back.
				m_ParentCallBackHandler.sendEmptyMessage(msg.what);	
			   break;	
		  case 5:  //////  DownLoad Percent Change......	
              OnChangeDisplay();				  
			   break;	
		  case 10:////////  Unzip Complete
               if(m_UnzipProgress!=null){  m_UnzipProgress.dismiss();}			  
			   // Archives are deleted only after a completed unzip; codes 11 and 12 leave them in
			   // the download folder.
			   OnDeleteDownLoadAllFile();
			   m_ParentCallBackHandler.sendEmptyMessage(msg.what);			   
		   	   break;
		   
		  case 11:////////  Unzip Failss
	 	  case 12:////////  Unzip SUCCESS
              if(m_UnzipProgress!=null){  m_UnzipProgress.dismiss();}			  
			  m_ParentCallBackHandler.sendEmptyMessage(msg.what);			  
		   	  break;		  
		 default:
	    	
		}
	    }
    }
	// make singletone 
	public static HttpFileDownLoadMgr getInstance(){
	  
		 if (instance == null) {
	        synchronized (HttpFileDownLoadMgr.class) {
	            if (instance == null) {
	                instance = new HttpFileDownLoadMgr();
	            }
	        }
		 }

		 return instance;
	} 	
	
	
	
	private HttpFileDownLoadMgr(){ 
		
	}   

	/**
	 * Returns true when anything exists at the path, whether a file or a folder.
	 */
	public static boolean HaveBladeFolder(String szLocalPath) {  ////// 블레이드 폴더가 있는지 체크...
		
		File dir = new File(szLocalPath );
		if(dir.exists() == false) {
			return false;
		}

		return true;
	}
	
	public void SetUp(Activity activity, String szHttpUrl, String szVersionCheckPage, String szLocalPath, boolean flagShipping, String szDownLoadBasePath ) {
		Context context = activity.getApplicationContext();
		m_szHttpUrl          = szHttpUrl;
		m_szVersionCheckPage = szVersionCheckPage;		
        m_szPackageName      = context.getPackageName();
		m_szLocalPath        = szLocalPath;
		// The OBB path follows the Android expansion file layout: main.<versionCode>.<package>.obb
		// under obb/<package>.
		m_szObbDirPath       = m_szLocalPath + "/obb/" + m_szPackageName;		
        m_flagShipping       = flagShipping;	       
        m_szDownLoadBasePath = szDownLoadBasePath;	       
        
        int nVersionNumber = 0;
		// If the package lookup fails, version code 0 and name "1.0" are used, giving
		// main.0.<package>.obb.
		try{		     
			nVersionNumber     = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			m_szPackageVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e){
			nVersionNumber     = 0;
			m_szPackageVersion = "1.0";
		}
        
        String szObbFileName     = "main." + nVersionNumber + "." + m_szPackageName + ".obb";
        m_szObbLocalFileName     = m_szObbDirPath + "/" + szObbFileName;
		m_szDownLoadPath         = szDownLoadBasePath + "/" + "DownLoad";
		// MakeDirectory reads m_szDownLoadPath, so it must run after the path fields are set.
		MakeDirectory();	
		
		// The handler is built here, on the calling thread, so SetUp must run on a thread that has
		// a Looper, such as the UI thread.
		m_Handler                = new HandlerExtension();		
		m_listFile               = new ArrayList<String>();
		m_listUrlPath            = new ArrayList<String>();
		m_listDownLoadFile       = new ArrayList<String>();	
		m_listDownLoadUrlPath    = new ArrayList<String>();
		m_listFileSize           = new ArrayList<String>();
		m_listFileSizePart       = new ArrayList<String>();
		m_listDownLoadFileSize   = new int[10];
		
		for(int nCnt = 0; nCnt < 10; nCnt++) {
			m_listDownLoadFileSize[nCnt] = 0;
		}
		
		m_bStep = 0;		
		m_DownLoadProgress=null;
		m_UnzipProgress =null;	
		m_DownLoadDisplay = null;
		m_DownLoadDisplay1 = null;
		m_DownLoadPercent = null;
		m_DownLoadBar = null;
		m_lp = null;	
	}
	
	public void SetDisplayConfig(TextView pDownLoadPercent, ImageView pDownLoadBar, ViewGroup.MarginLayoutParams pIp){
		m_DownLoadPercent  = pDownLoadPercent;
		m_DownLoadBar      = pDownLoadBar;
		m_lp               = pIp;
		// The full bar width is captured once here and OnChangeDisplay scales from it, so this
		// must be called while the bar is still at full width.
		m_nWidth           = m_lp.width;
	}
	
	public void OnChangeDisplay() {   /////////  Display DownLoading Percent
		UE3JavaApp.LogOut("callback DownLoad " + m_nPercent + "%");
		
		if( m_DownLoadBar == null) {
			UE3JavaApp.LogOut("m_DownLoadBar == null");
		}
		
		if( m_DownLoadPercent == null){
			UE3JavaApp.LogOut("m_DownLoadPercent == null");
		}
		
		if(m_lp == null){
			UE3JavaApp.LogOut("m_lp == null");
		}
		
		if( m_DownLoadBar == null ||  m_lp == null || m_DownLoadPercent == null){
		 return;	
		}			
	    
		// Integer scaling: at 40% with a full width of 600, the bar becomes 240 wide.
		m_lp.width     =  (m_nPercent * m_nWidth)/100;
	    m_DownLoadBar.setLayoutParams(m_lp);
		String strPercent = m_nPercent+"%";
		m_DownLoadPercent.setText(strPercent);				
	}
	
	/**
	 * Clears the lists and counters that OnVersionCheck and OnCheckUpdateFile append to, so a
	 * fresh check does not mix with a previous list; m_OffSet and the size array keep their
	 * values.
	 */
	public  void OnResume(){
		m_listFile           = new ArrayList<String>();
		m_listUrlPath        = new ArrayList<String>();
		m_listDownLoadFile   = new ArrayList<String>();	
		m_listDownLoadUrlPath = new ArrayList<String>();
		m_listFileSize       = new ArrayList<String>();	
		m_listFileSizePart   = new ArrayList<String>();		
		m_bStep = 0;
		m_nDownLoadFileSize    = 0;
		m_nCurownLoadFileSize  = 0;
		m_nDownLoadIndex       = 0;
				
	}
	
	public void ConfigSetup(int nCurVersion, byte bRendererType) { ///// 현재 사용하고 있는 파일의 버전이 무엇인지..... 를 체크해서 Patch가 필요한지.. 판단해서...
		m_nCurVersion   = nCurVersion;
		m_bRendererType = bRendererType;
	}
	
	/**
	 * File.mkdir makes one level only, so each parent is created before its child; reordering
	 * these would leave later folders missing.
	 */
	public void MakeDirectory() {
		   File dir = new File ( m_szLocalPath );
		   if ( !dir.exists() ) {
		    dir.mkdir();  //폴더 생성합니다.
		   }

		     dir = new File ( m_szDownLoadBasePath   );
		   if ( !dir.exists() ) {
		    dir.mkdir();  //폴더 생성합니다.
		   }
		   
		     dir = new File ( m_szDownLoadPath   );
		   if ( !dir.exists() ) {
		    dir.mkdir();  //폴더 생성합니다.
		   }		   
		   
		   dir = new File ( m_szLocalPath + "/ASoulBladeGame" );
		   if ( !dir.exists() ) {
		    dir.mkdir();  //폴더 생성합니다.
		   }
		   
		   dir = new File ( m_szLocalPath + "/ASoulBladeGame/CookedAndroid" );
		   if ( !dir.exists() ) {
		    dir.mkdir();  //폴더 생성합니다.
		   }
		   
		   dir = new File ( m_szLocalPath + "/Engine" );
		   if ( !dir.exists() ) {
		    dir.mkdir();  //폴더 생성합니다.
		   }
		   
		   dir = new File ( m_szLocalPath + "/Engine/Shaders" );
		   if ( !dir.exists() ) {
		    dir.mkdir();  //폴더 생성합니다.
		   }
		   
		   dir = new File ( m_szLocalPath + "/Engine/Shaders/Mobile" );
		   if ( !dir.exists() ) {
		    dir.mkdir();  //폴더 생성합니다.
		   }
		   
		   
	}	
	
	public byte GetStep(){
		return m_bStep;
	}
	
    int GetParseInt(String szData){  ///// 빈 문자열은 0, 숫자가 아니면 -1.
    	int nData = -1;
    	
    	// Returns 0 for empty text and -1 for null or anything Integer.parseInt rejects; for
    	// example "12a" gives -1.
    	if( "".equals(szData)) {
	 	    nData = 0;
    	} else {
	    	try {
	    		nData    = Integer.parseInt(szData);      
	    	}catch(Exception e) {}    	
    	}
    	return nData;
    }
	
    public void OnUDWPatchFileList()  {
    	String szUrl = m_szHttpUrl + "/" + m_szVersionCheckPage;
    	m_flagUDW = true;
    	UE3JavaApp.LogOut("OnUDWPatchFileList URL:" + szUrl);
    	
		m_bStep = 1;
		// Blocks the calling thread until the JSON request finishes.
		String szJson  = GetDownLoadVersionJson(szUrl);		
		if( szJson == "-1") {
			m_bStep = 9;
		} else if( szJson == "" ) {
			UE3JavaApp.LogOut("szUrl:" + szUrl + " szDownLoadJson: " + szJson);
			m_bStep = 5;
		} else {
			
			try {
				JSONObject pJsonObject = new JSONObject(szJson);		
			
				if(pJsonObject != null) {
					JSONObject pJsonFileUpdate = pJsonObject.getJSONObject("FTT");
					if( pJsonFileUpdate != null ) {
						String szUpdateFileCount = pJsonFileUpdate.getString("@UpdateFileCount");
						String szFileSetNo       = pJsonFileUpdate.getString("@FileSetNo");

						UE3JavaApp.LogOut("szUpdateFileCount:" + szUpdateFileCount + " szFileSetNo: " + szFileSetNo);

						// A non-numeric @FileSetNo throws NumberFormatException, which the
						// JSONException handler below does not catch.
						m_nVersion = Integer.parseInt(szFileSetNo);

						JSONArray array = pJsonFileUpdate.getJSONArray("Update");
						UE3JavaApp.LogOut("array:" + array );

						ArrayList<String>  listFullFile     = new ArrayList<String>();
						ArrayList<String>  listFullFilePath = new ArrayList<String>();
						ArrayList<String>  listFullFileSize = new ArrayList<String>();
						ArrayList<String>  listPartFile     = new ArrayList<String>();
						ArrayList<String>  listPartFilePath = new ArrayList<String>();
						ArrayList<String>  listPartFileSize = new ArrayList<String>();
						boolean            flagFullPatch     = false;   ////// Full Patch인지 여부 체크.

						for(int nCnt = 0; nCnt < array.length() ; nCnt++){
							JSONObject pJsonPatchInfo = array.optJSONObject(nCnt);                  

							String szPatchFile       = pJsonPatchInfo.getString("@FileName");
							String szPatchFileUrl    = pJsonPatchInfo.getString("@TargetFilePath");
							pJsonPatchInfo.getString("@FileType");
							String szOption          = pJsonPatchInfo.getString("@Opt");
							String szFileVersion     = pJsonPatchInfo.getString("@FileVersion");
							String szFileSize     = pJsonPatchInfo.getString("@FileSize");

							UE3JavaApp.LogOut("szFileSize://///////////////:" + szFileSize);					

							int nOption        = GetParseInt(szOption);
							int nFileVersion   = GetParseInt(szFileVersion);
							
							// Any part entry whose version differs from the current one forces a
							// full patch, and so does any part entry at all when the current
							// version is 0. With current version 3, part entries at versions 3 and
							// 3 keep a part patch, but one at version 4 switches to full.
							if(nOption != 0 && ( m_nCurVersion == 0 || nFileVersion != m_nCurVersion )) {
								flagFullPatch = true;
							}						

							UE3JavaApp.LogOut("szPatchFile:" + szPatchFile + " szPatchFileUrl:" + szPatchFileUrl + " szOption:" + szOption + " szFileVersion:" + szFileVersion);

							if(nOption == 0) {
								listFullFile.add(szPatchFile);
								listFullFilePath.add(szPatchFileUrl);
								listFullFileSize.add(szFileSize);
								m_listFileSize.add(szFileSize);
							} else {
								listPartFile.add(szPatchFile);
								listPartFilePath.add(szPatchFileUrl);	
								listPartFileSize.add(szFileSize);
								m_listFileSizePart.add(szFileSize);
							}

						}								

						// With no part entries the full list is used; m_OffSet 0 or 1 tells
						// OnCheckUpdateFile which size list lines up with m_listFile.
						if(listPartFile.size() == 0) {
							flagFullPatch = true;
							m_OffSet = 0;
						} else if(flagFullPatch) {
							m_OffSet = 0;
						} else {
							m_OffSet = 1;							
						}

						if(flagFullPatch) {
							int nFileCnt = 0;
							// A full patch wipes the local data folder before the file list is
							// built.
							OnbaseDirDelete();

							for(String szFile : listFullFile) {	
								String szFilePath = listFullFilePath.get(nFileCnt++);							
								m_listFile.add(szFile);
								m_listUrlPath.add(szFilePath);
								UE3JavaApp.LogOut("listFullFileSize!!!!!!:END");
							}
						} else {						
							int nFileCnt = 0;
							
							for(String szFile : listPartFile) {
								String szFilePath = listPartFilePath.get(nFileCnt++);							
								m_listFile.add(szFile);
								m_listUrlPath.add(szFilePath);
								UE3JavaApp.LogOut("listPartFileSize!!!!!!:END");
								
							}						
						}

						m_bStep = 2;
					}
				}
			} catch(JSONException e) {
				e.printStackTrace();
				UE3JavaApp.LogOut("OnUDWPatchFileList JSONException error:" + e);		
				m_bStep = 9;				
			}						

		}
    }
	
	
	public void OnVersionCheck(boolean flagUDW) {

		if(flagUDW)  { 
			
			OnUDWPatchFileList();
			
			return;
		} 
		
		// The non-UDW query sends the renderer type and current version, e.g.
		// ...?nRendererType=2&nVersion=5.
		String szUrl = m_szHttpUrl + "/" + m_szVersionCheckPage + "?nRendererType=" + m_bRendererType + "&nVersion=" + m_nCurVersion;
		
		UE3JavaApp.LogOut("OnVersionCheck:" + szUrl);
		
		m_bStep = 1;
		String szJson = GetDownLoadVersionJson(szUrl);
		if( szJson == "-1") {
			m_bStep = 9;
		} else if( szJson == "" ) {
			UE3JavaApp.LogOut("szUrl:" + szUrl + " szJson: " + szJson);
			m_bStep = 5;
		} else {
			try {
				m_pJsonObject       = new JSONObject(szJson);			
		        m_nVersion          = m_pJsonObject.getInt("version");
		        m_szPatchFileUrl    = m_pJsonObject.getString("url");
		        UE3JavaApp.LogOut("m_szPatchFileUrl:" + m_szPatchFileUrl);
		        
		        JSONArray array   = m_pJsonObject.getJSONArray("patchfile");
		        for(int nCnt = 0; nCnt < array.length() ; nCnt ++ ){
		        	String szFile = (String) array.get(nCnt);		
		        	m_listFile.add(szFile);
		        	String szPath = m_szPatchFileUrl + "/" + szFile;
		        	m_listUrlPath.add(szPath);
		        	// Each file's size comes from a separate blocking request made here, one
		        	// request per file.
		        	m_listFileSize.add(String.valueOf(GetDownLoadFileSize(szPath)));
		        	UE3JavaApp.LogOut("patchfile:" + szFile);
		        }
			
		        // Equal server and current versions give step 5 even though the file lists have
		        // already been filled.
		        if(m_nVersion == m_nCurVersion ){
		        	m_bStep = 5;
		        } else {
		        	m_bStep = 2;
		        }	        
			} catch(JSONException e) {
				e.printStackTrace();		
				m_bStep = 9;
			}
		}
	}

	/**
	 * Runs a type 1 DownThread and waits for it with join, so the caller is blocked for the whole
	 * request; an interrupted wait returns "-1".
	 */
	public String GetDownLoadVersionJson(String szUrl) {
		String  szJson = "";
		
    	DownThread pDownThread =  new DownThread(szUrl, ""); 	
    	pDownThread.SetType((byte)1);
    	pDownThread.start();
    	
    	try {
    		pDownThread.join();
		} catch ( InterruptedException e )  {
			e.printStackTrace();
			UE3JavaApp.LogOut("GetDownLoadVersionJson fail");
			return "-1";
		}     	
    	    	
		szJson = pDownThread.m_szResult;
		// Drops any text before the first brace, e.g. "OK{...}" becomes "{...}"; a brace at
		// position 0, or no brace, leaves the text as it is.
		int nStart = szJson.indexOf("{"); 
		if(nStart > 0) {
		   szJson = szJson.substring(nStart);
		}
		
		UE3JavaApp.LogOut("szUrl:" + szUrl + " HtmlContent: " + szJson);		
		
		return szJson;
	}
	
	/**
	 * Makes the same blocking type 1 request as GetDownLoadVersionJson, but is static and does no
	 * brace trimming; an interrupted wait is only logged.
	 */
	public static String GetHtmlContent(String szUrl) {
		String  szHtmlContent = "";
		
    	DownThread pDownThread =  new DownThread(szUrl, ""); 	
    	pDownThread.SetType((byte)1);
    	pDownThread.start();
    	
    	try {
			pDownThread.join();
		} catch ( InterruptedException e )  {
			e.printStackTrace();
		}     	
    	    	
    	szHtmlContent = pDownThread.m_szResult;
		if(szHtmlContent == "-1") {
			szHtmlContent = "";
		}
		UE3JavaApp.LogOut("szUrl:" + szUrl + " HtmlContent: " + szHtmlContent);		
		
		return szHtmlContent;
		 
	}   
	
	/**
	 * Runs a type 2 DownThread and returns its m_nResultSize; an interrupted wait still reads
	 * whatever value the thread holds.
	 */
	public int GetDownLoadFileSize(String szUrl) {
		int nFileSize = 0;
		
    	DownThread pDownThread =  new DownThread(szUrl, ""); 	
    	pDownThread.SetType((byte)2);
    	pDownThread.start();
    	
    	try {
    		pDownThread.join();
		} catch ( InterruptedException e )  {
			e.printStackTrace();
		}     	
    	    	
    	nFileSize = pDownThread.m_nResultSize;
		
		UE3JavaApp.LogOut("szUrl:" + szUrl + " nFileSize: " + nFileSize);		
		
		return nFileSize;
		
	}
	
	/**
	 * Sums the sizes and fills the download lists from m_listFile; passing flagDownLoad as true
	 * allows skipping files that are already complete on disk.
	 */
	public void  OnCheckUpdateFile(boolean flagDownLoad) { /////// 이미 다운로드 된 파일이 있는지 확인.

		ArrayList<String>  listRemoveFile        = new ArrayList<String>();
		ArrayList<String>  listRemoveUrlPathFile = new ArrayList<String>();
		int nCnt = 0;
		int nIndex = 0;		
		
		m_nDownLoadFileSize = 0;
		if(m_listFile.size() > 10) {
			m_listDownLoadFileSize = new int[m_listFile.size()];
		}
		
		for( String szFile : m_listFile) {
			String   szPath       = m_listUrlPath.get(nCnt);
			String   szFileSize = "";
			// Sizes are looked up at the same position as in m_listFile, from whichever list
			// m_OffSet selects.
			if(m_OffSet == 0){
				szFileSize = m_listFileSize.get(nCnt); 
			} else {
				szFileSize = m_listFileSizePart.get(nCnt);
			}
			
			int nFileSize    = GetParseInt(szFileSize);
			
			UE3JavaApp.LogOut("nFileSize ====111 nFileSize:" + nFileSize);
			
			// An unparseable size marks the entry for removal; removal waits until after the loop
			// because m_listFile cannot be changed while the for-each loop runs over it.
			if(nFileSize < 0) {
				listRemoveFile.add(szFile);
				listRemoveUrlPathFile.add(szPath);
			}  else if(IsUpdateFile(flagDownLoad, szFile, nFileSize)) {
				m_nDownLoadFileSize += nFileSize;
				m_listDownLoadFile.add(szFile);
				m_listDownLoadFileSize[nIndex++] = nFileSize;
				m_listDownLoadUrlPath.add(szPath);				
				UE3JavaApp.LogOut("m_nDownLoadFileSize:" + m_nDownLoadFileSize + " m_listDownLoadFile:" + m_listDownLoadFile.size());				
			} else {
				UE3JavaApp.LogOut("No IsUpdateFile:" + szFile);				
			}				
			nCnt++;
		}
		
		// remove(Object) drops the first equal string, so a duplicated name loses only its first
		// copy.
		for(String szFile : listRemoveFile) {
			m_listFile.remove(szFile);
		}
		
		for(String szUrlPathFile : listRemoveUrlPathFile) {
			m_listUrlPath.remove(szUrlPathFile);
		}
		
	}
	
	/**
	 * Returns false only when resuming and the local copy's length equals the expected size; with
	 * 1048576 expected and a 500000-byte partial file, the file is fetched again.
	 */
	public boolean IsUpdateFile(boolean flagDownLoad, String szDownLoadFile, int nDownLoadFileSize) {
		String szLocalFile = m_szDownLoadPath + "/" + szDownLoadFile;
		UE3JavaApp.LogOut("szLocalFile:" + szLocalFile);
		File pFile = new File(szLocalFile);
		if(pFile.exists()) {
			if(!flagDownLoad) {  /////// 다운로드 이어 받기 상태가 아니므로 무조건 다시 받음.
				return true;
			}
			long nFileSize = pFile.length();
			if(nDownLoadFileSize == nFileSize) {
				return false;
			}
		}	  
		
		return true;
	}

	public void OnDisplyDownLoad(String szDisplay, String szDisplay1) {
		if(m_DownLoadDisplay != null) {
			m_DownLoadDisplay.setText(szDisplay);
		}		
		
		if(m_DownLoadDisplay1 != null) {
			m_DownLoadDisplay1.setText(szDisplay1);
		}		
	}
	
	/**
	 * Each call fetches one file, and the handler's case 0 leads back here for the next. When the
	 * index reaches the list size, it sets step 3, sends message 3 to the parent and shows the
	 * finished text.
	 */
	public void StartDownLoad(){   /////////////  DownLoad 시작들어가자....
		
		m_flagStop = false;
		UE3JavaApp.LogOut("StartDownLoad() m_listDownLoadFile:" + m_listDownLoadFile.size() + " m_nDownLoadIndex:" + m_nDownLoadIndex);
		if(m_listDownLoadFile.size() <= m_nDownLoadIndex) {
			m_bStep = 3;
			m_ParentCallBackHandler.sendEmptyMessage(3);
			if( m_DownLoadProgress != null) {
				m_DownLoadProgress.dismiss();
			}			
			String szDisplay       = "다운로드 완료!";
			String szDisplay1      = "";		 
			
			OnDisplyDownLoad(szDisplay, szDisplay1);		
			return;
		}
				
		int nIndex = m_nDownLoadIndex++;
		String szDownFile = "";
		String szDownUrlPath = "";		
		
		szDownFile    = m_listDownLoadFile.get(nIndex);
		szDownUrlPath = m_listDownLoadUrlPath.get(nIndex);
		String szLocalPathFile = m_szDownLoadPath + "/" + szDownFile;
		
		UE3JavaApp.LogOut("StartDownLoad szUrl:" + szDownUrlPath + " szLocalPathFile:" + szLocalPathFile );
		
		// Counts whole megabytes by integer division, e.g. 5500000 bytes shows as 5MB.
		int nMegaFileSize = m_listDownLoadFileSize[nIndex] / (1024 *1024);		
		String szDisplay       = "리소스를 다운로드 중입니다.";
		// Uses m_nDownLoadIndex after the increment, so the first file reads (1/N).
		String szDisplay1      = "잠시만 기다려 주세요!  " + nMegaFileSize  + "MB "+ "("+ m_nDownLoadIndex + "/" + m_listDownLoadFile.size() + ")";				
		
		OnDisplyDownLoad(szDisplay, szDisplay1);		
		
		OnDownLoadFile(szDownUrlPath, szLocalPathFile);		
	}
	
    public void OnDownLoadFile(String szUrl, String szLocalFile) {
		// Each call replaces m_DownLoadThread, so OnStop reaches only the most recent download
		// thread.
		m_DownLoadThread = new DownThread(szUrl, szLocalFile);
		m_DownLoadThread.m_Progress         = m_DownLoadProgress;
        m_DownLoadThread.m_CallBackHandler  = m_Handler;

    	m_DownLoadThread.SetDisplayConfig(m_DownLoadPercent, m_DownLoadBar, m_lp);		
		
		m_DownLoadThread.start();	
	}	

	public void OnUnZipFile() {
		
		m_flagStop = false;
		m_UnZipThread = new UnZipThread(m_szLocalPath, m_szDownLoadPath);		
		
		 int    nCnt = m_listFile.size();
		 boolean flagReverse = false;
		 
		 // When there are several archives and the first name contains COMMON or common after its
		 // first character, the archives are queued in reverse. For [X_COMMON.zip, Y.zip], Y.zip
		 // is queued before X_COMMON.zip.
		 if(nCnt > 1) {
			 String szFileName = m_listFile.get(0);
			 if( szFileName.indexOf("COMMON") > 0 || szFileName.indexOf("common") > 0) {
				 flagReverse = true;
			 }
		 }	
		 
		 if(flagReverse) {
			 for( nCnt = nCnt - 1; nCnt >= 0; nCnt --) {
				 String   szZipFile   = m_listFile.get(nCnt);		
				 String   szFile      = m_szDownLoadPath + "/" + szZipFile;					
				 m_UnZipThread.AddZipFile(szFile);
			 }			 
		 } else {
			 for( String szZipFile : m_listFile) {					        	
					String   szFile      = m_szDownLoadPath + "/" + szZipFile;					
					m_UnZipThread.AddZipFile(szFile);
			 }
		 }
		
		UE3JavaApp.LogOut("OnUnZipFile m_szLocalPath:" + m_szLocalPath + " m_listFile:" + m_listFile.size());
				
		String szDisplay     = "압축 해제 중입니다.";
		String szDisplay1    = "잠시만 기다려 주세요.";		
		OnDisplyDownLoad(szDisplay, szDisplay1);		
		
		m_UnZipThread.m_Progress = m_UnzipProgress;
		m_UnZipThread.m_CallBackHandler = m_Handler;
		m_UnZipThread.start();	
	}
	
	/**
	 * Deletes the direct entries of the download folder; File.delete leaves non-empty subfolders
	 * in place, and any exception is swallowed.
	 */
	public void OnDeleteDownLoadAllFile() {

		try {

			String szPathName =  m_szDownLoadPath;
			File pFile = new File( szPathName );
			if( pFile.isDirectory() ){

				File[] childFileList = pFile.listFiles();

				UE3JavaApp.LogOut("child file count:" + childFileList.length);

				if ( childFileList != null && childFileList.length > 0 ) {
					for(int nCnt=0; nCnt<childFileList.length; nCnt++) {						

						File childFile = childFileList[nCnt];   					
						UE3JavaApp.LogOut("child file:" + childFile.toString());		
						childFile.delete();
					}
				}			
			}
		} catch(Exception e) {

		}
	}
	
	/**
	 * Removes files and folders up to four levels below m_szLocalPath, deepest first so that each
	 * folder is empty when deleted. It then removes the root and rebuilds the folder tree with
	 * MakeDirectory.
	 */
	public void OnbaseDirDelete() {
		
		UE3JavaApp.LogOut( "OnUnZipFile OnbaseDirDelete" );
		
		try {

			String szPathName =  m_szLocalPath;
			File pDir = new File( szPathName );
			UE3JavaApp.LogOut( "OnUnZipFile m_szLocalPath:" + m_szLocalPath);
			if(pDir.isDirectory() ){
				File[] childFileList = pDir.listFiles();			
				for(int nCnt=0; nCnt<childFileList.length; nCnt++) {
					
					File childFile = childFileList[nCnt];			 				
					UE3JavaApp.LogOut("child file:" + childFile.toString());
					
					if(childFile.isDirectory()) {
						File[] childFileList_2 = childFile.listFiles();
						for(int nCnt_2 = 0; nCnt_2 < childFileList_2.length; nCnt_2++) {
							
							File childFile_2 = childFileList_2[nCnt_2];
							UE3JavaApp.LogOut("child file2:" + childFile_2.toString());
							if( childFile_2.isDirectory() ) {
								
								File[] childFileList_3 = childFile_2.listFiles();
								for(int nCnt_3 = 0; nCnt_3 < childFileList_3.length; nCnt_3++) {
									 
									File childFile_3 = childFileList_3[nCnt_3];
									if(childFile_3.isDirectory() ) {									
									   File[] childFileList_4 = childFile_3.listFiles();
										for(int nCnt_4 = 0; nCnt_4 < childFileList_4.length; nCnt_4++) {										
												File childFile_4 = childFileList_4[nCnt_4];
												// At the fourth level only files are deleted;
												// folders there remain, so their parents remain too,
												// since File.delete removes only empty folders.
												if(!childFile_4.isDirectory() ) {								   
													childFile_4.delete();
												}
										}
									    childFile_3.delete();	
									   								   
									} else {
										childFile_3.delete();								
									}
								}
								childFile_2.delete();								   
							} else {
								childFile_2.delete();								
							}
						}
						childFile.delete();
						
					} else {
						childFile.delete();
					}
				}
			}
				
			pDir.delete();	   	    
			MakeDirectory();	   	        
		
		} catch(Exception e) {
			UE3JavaApp.LogOut( "error OnbaseDirDelete:" );
		}
	}
	
	/**
	 * Returns true when the list holds at least one archive, as it does after OnVersionCheck or
	 * OnUDWPatchFileList fills it.
	 */
	public boolean IsHaveZipFile() {
		if(m_listFile.size() == 0) {
			return false;
		}
		
		return true;
	}
	
	void OnViewDownLoadProgressDialog() {

	}
	
	void OnViewUnzipProgressDialog(){


	}
	
    public void OnCloseProgressDialog()  {
    }
	
	/**
	 * Signals stop to the current download and unzip threads; StartDownLoad and OnUnZipFile clear
	 * m_flagStop again.
	 */
	public void OnStop() {
		if( m_DownLoadThread !=null) {
			m_DownLoadThread.OnStop();
		}
		if(m_UnZipThread != null) {
			m_UnZipThread.OnStop();
		}
		m_flagStop = true;
	}
	
    
}
