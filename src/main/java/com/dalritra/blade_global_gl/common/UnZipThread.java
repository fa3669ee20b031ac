/*
 * Queued archive paths are extracted one by one by UnZip on this thread. OnStop's volatile flag is
 * seen between archives and between entries, and when run sees it before an archive it returns
 * without posting anything to m_CallBackHandler. All archives should be added before start,
 * because run walks a plain ArrayList that another thread must not change meanwhile.
 */
package com.dalritra.blade_global_gl.common;

import android.app.ProgressDialog;
import android.os.Handler;

import com.dalritra.blade_global_gl.UE3JavaApp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks the added archives, in the order added, into the local path, then tells
 * m_CallBackHandler 10, or 11 as soon as one fails.
 */
class UnZipThread extends Thread {

	private String m_szLocalPath;
	private ArrayList<String> m_listZipFile = new ArrayList<String>();
	private volatile boolean m_flagStop = false;

	public ProgressDialog m_Progress;
	public Handler m_CallBackHandler;

	public UnZipThread(String szLocalPath, String szDownLoadPath) {
		m_szLocalPath = szLocalPath;
	}

	public void AddZipFile(String szZipFile) {
		m_listZipFile.add(szZipFile);
	}

	public void OnStop() {
		m_flagStop = true;
	}

	@Override
	public void run() {
		for (String szZipFile : m_listZipFile) {
			if (m_flagStop) {
				return;
			}
			if (!UnZip(szZipFile)) {
				m_CallBackHandler.sendEmptyMessage(11);
				return;
			}
		}
		m_CallBackHandler.sendEmptyMessage(10);
	}

	private boolean UnZip(String szZipFile) {
		try {
			// The canonical base ends with a separator, so the prefix test below rejects a sibling
			// directory. For example, base /data/dlc/ does not match /data/dlc2/x.
			String szBase = new File(m_szLocalPath).getCanonicalPath() + File.separator;
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(szZipFile)));
			byte[] buffer = new byte[32 * 1024];
			ZipEntry ze;
			// The stop flag is tested only after the next entry is fetched, so a file already
			// being written is finished first.
			while ((ze = zis.getNextEntry()) != null && !m_flagStop) {
				File target = new File(szBase, ze.getName());
				if (!target.getCanonicalPath().startsWith(szBase)) {
					continue; // entries outside the local path are skipped
				}
				if (ze.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// Parents are created for each file, since an archive need not hold a directory
				// entry before its files.
				target.getParentFile().mkdirs();
				FileOutputStream fout = new FileOutputStream(target);
				int count;
				while ((count = zis.read(buffer)) != -1) {
					fout.write(buffer, 0, count);
				}
				fout.close();
				zis.closeEntry();
			}
			zis.close();
			return true;
		} catch (Exception e) {
			UE3JavaApp.LogOut("UnZipThread fail:" + szZipFile + " " + e);
			return false;
		}
	}
}
