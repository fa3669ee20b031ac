package com.dalritra.blade_global_gl.common;

import android.app.ProgressDialog;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalritra.blade_global_gl.UE3JavaApp;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HttpFileDownLoadMgr's worker. Type 1 reads the page at the URL into m_szResult ("-1" on
 * failure), type 2 reads the remote file's size into m_nResultSize (-1 on failure), any other
 * type downloads the URL into the local file and tells m_CallBackHandler 5 on each new
 * percentage, 0 when the file is done and 2 on failure.
 */
class DownThread extends Thread {

	private static final int TIMEOUT = 15000;

	private String m_szUrl;
	private String m_szLocalFile;
	private byte m_bType = 0;
	private volatile boolean m_flagStop = false;

	public String m_szResult = "";
	public int m_nResultSize = 0;
	public ProgressDialog m_Progress;
	public Handler m_CallBackHandler;

	public DownThread(String szUrl, String szLocalFile) {
		m_szUrl = szUrl;
		m_szLocalFile = szLocalFile;
	}

	public void SetType(byte bType) {
		m_bType = bType;
	}

	/** The manager draws the progress itself on message 5, so the views are not kept here. */
	public void SetDisplayConfig(TextView pDownLoadPercent, ImageView pDownLoadBar, ViewGroup.MarginLayoutParams pIp) {
	}

	public void OnStop() {
		m_flagStop = true;
	}

	@Override
	public void run() {
		if (m_bType == 1) {
			ReadPage();
		} else if (m_bType == 2) {
			ReadFileSize();
		} else {
			DownLoad();
		}
	}

	private HttpURLConnection Open(String szMethod) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(m_szUrl).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setRequestMethod(szMethod);
		return conn;
	}

	private void ReadPage() {
		try {
			HttpURLConnection conn = Open("GET");
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder html = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				html.append(line);
			}
			br.close();
			// The manager compares the result with "" and "-1" by reference.
			m_szResult = html.length() == 0 ? "" : html.toString();
		} catch (Exception e) {
			UE3JavaApp.LogOut("DownThread ReadPage fail:" + m_szUrl + " " + e);
			m_szResult = "-1";
		}
	}

	private void ReadFileSize() {
		try {
			HttpURLConnection conn = Open("HEAD");
			m_nResultSize = conn.getResponseCode() == HttpURLConnection.HTTP_OK ? conn.getContentLength() : -1;
			conn.disconnect();
		} catch (Exception e) {
			UE3JavaApp.LogOut("DownThread ReadFileSize fail:" + m_szUrl + " " + e);
			m_nResultSize = -1;
		}
	}

	private void DownLoad() {
		HttpFileDownLoadMgr pMgr = HttpFileDownLoadMgr.getInstance();
		try {
			InputStream input = Open("GET").getInputStream();
			FileOutputStream output = new FileOutputStream(m_szLocalFile);
			byte[] data = new byte[32 * 1024];
			int count;
			while (!m_flagStop && (count = input.read(data)) != -1) {
				output.write(data, 0, count);
				HttpFileDownLoadMgr.m_nCurownLoadFileSize += count;

				int nPercent = 100;
				if (HttpFileDownLoadMgr.m_nDownLoadFileSize > 0) {
					nPercent = (int) ((long) HttpFileDownLoadMgr.m_nCurownLoadFileSize * 100 / HttpFileDownLoadMgr.m_nDownLoadFileSize);
				}
				if (nPercent != pMgr.m_nPercent) {
					pMgr.m_nPercent = nPercent;
					m_CallBackHandler.sendEmptyMessage(5);
				}
			}
			output.close();
			input.close();

			if (!m_flagStop) {
				m_CallBackHandler.sendEmptyMessage(0);
			}
		} catch (Exception e) {
			UE3JavaApp.LogOut("DownThread DownLoad fail:" + m_szUrl + " " + e);
			m_CallBackHandler.sendEmptyMessage(2);
		}
	}
}
