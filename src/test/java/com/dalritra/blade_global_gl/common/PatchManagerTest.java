/*
 * Robolectric tests that serve two zips from a local ContentServer and drive HttpFileDownLoadMgr
 * in its required call order: SetUp, ConfigSetup, OnVersionCheck, OnCheckUpdateFile,
 * StartDownLoad, and then OnUnZipFile once message 3 has arrived. Progress reaches the test in
 * three ways: the percent TextView, the bar's layout params, and a main-looper Handler that
 * records each message's what. The manager is a single instance for the whole process, so setUp
 * clears its state with OnResume and m_nPercent before every test. Two version sources are
 * covered, a UDW file list and a version page, along with the no-update, failure and resume cases.
 */
package com.dalritra.blade_global_gl.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalritra.blade_global_gl.ContentServer;
import com.dalritra.blade_global_gl.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The patch manager driven as its caller does: version check, files to fetch, download, unzip. */
@RunWith(RobolectricTestRunner.class)
public class PatchManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ContentServer server;
	private String base;
	private File local;
	private File downloads;
	/**
	 * The what codes the manager sends to its parent handler, in arrival order; tests wait for 3,
	 * after which the download reads 100%, and 10, after which the files are unpacked.
	 */
	private final List<Integer> parent = new ArrayList<Integer>();
	/**
	 * getInstance hands back the same manager in every test, which is why setUp has to reset it.
	 */
	private final HttpFileDownLoadMgr mgr = HttpFileDownLoadMgr.getInstance();
	private TextView percent;
	private ViewGroup.MarginLayoutParams bar;
	private long sizeA;
	private long sizeB;

	@Before
	public void setUp() throws Exception {
		File root = tmp.newFolder("server");
		// The entry paths under Engine/ and ASoulBladeGame/ are where the unpacked files must
		// appear below the local folder.
		sizeA = TestHost.Zip(new File(root, "patch/files/a.zip"), "Engine/Shaders/a.txt", "A");
		sizeB = TestHost.Zip(new File(root, "patch/files/b.zip"), "ASoulBladeGame/CookedAndroid/b.txt", "B");
		// Port 0 lets the server pick a free port, which is read back with getPort to build base.
		server = new ContentServer(root, 0);
		base = "http://127.0.0.1:" + server.getPort();
		// The UDW list names both zips with their true sizes, absolute URLs and FileSetNo 7.
		TestHost.Write(new File(root, "patch/udw.json"), "{\"FTT\":{\"@UpdateFileCount\":\"2\",\"@FileSetNo\":\"7\",\"Update\":["
				+ "{\"@FileName\":\"a.zip\",\"@TargetFilePath\":\"" + base + "/patch/files/a.zip\",\"@FileType\":\"0\",\"@Opt\":\"0\",\"@FileVersion\":\"7\",\"@FileSize\":\"" + sizeA + "\"},"
				+ "{\"@FileName\":\"b.zip\",\"@TargetFilePath\":\"" + base + "/patch/files/b.zip\",\"@FileType\":\"0\",\"@Opt\":\"0\",\"@FileVersion\":\"7\",\"@FileSize\":\"" + sizeB + "\"}]}}");
		// The version page names the same two files at version 7; the first argument of
		// ConfigSetup is compared with it, so 6 leads to a download and 7 to nothing to fetch.
		TestHost.Write(new File(root, "patch/version.json"), "{\"version\":7,\"url\":\"" + base + "/patch/files\",\"patchfile\":[\"a.zip\",\"b.zip\"]}");

		local = new File(tmp.getRoot(), "Blade");
		downloads = new File(tmp.getRoot(), "Cache");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		percent = new TextView(activity);
		ImageView barView = new ImageView(activity);
		// The bar's full width is 400 px, and at 100% the manager must set bar.width to that same
		// 400.
		bar = new ViewGroup.MarginLayoutParams(400, 20);
		barView.setLayoutParams(bar);

		// local is where the files are unpacked; downloads receives a DownLoad subfolder for the
		// fetched zips, which must be empty again after the unzip.
		mgr.SetUp(activity, base, "patch/udw.json", local.getPath(), false, downloads.getPath());
		mgr.OnResume(); // the manager is one per process: clear what an earlier test left
		mgr.m_nPercent = 0;
		// Replacing the parent handler captures every message on the main looper, so messages are
		// recorded only while Await idles that looper.
		mgr.m_ParentCallBackHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				parent.add(msg.what);
			}
		};
		mgr.SetDisplayConfig(percent, barView, bar);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The shared end of the successful runs. The download runs off the main thread while Await
	 * idles the looper until message 3. Progress must then read 100% in the field, the text and
	 * the bar width. OnUnZipFile unpacks both files, message 10 marks its end, and the DownLoad
	 * folder must be left with no files.
	 */
	private void DownLoadAndUnzip() throws InterruptedException {
		mgr.StartDownLoad();
		TestHost.Await(() -> parent.contains(3));
		assertEquals(100, mgr.m_nPercent);
		assertEquals("100%", percent.getText().toString());
		assertEquals(400, bar.width);
		mgr.OnUnZipFile();
		TestHost.Await(() -> parent.contains(10));
		assertTrue(new File(local, "Engine/Shaders/a.txt").isFile());
		assertTrue(new File(local, "ASoulBladeGame/CookedAndroid/b.txt").isFile());
		assertArrayEquals(new String[0], new File(downloads, "DownLoad").list());
	}

	@Test
	public void udwFileListIsDownloadedAndUnpacked() throws Exception {
		// Local version 0 against the list's FileSetNo 7, with true selecting the UDW list, must
		// reach step 2 and take 7 as m_nVersion.
		mgr.ConfigSetup(0, (byte) 3);
		mgr.OnVersionCheck(true);
		assertEquals(2, mgr.GetStep());
		assertEquals(7, mgr.m_nVersion);
		mgr.OnCheckUpdateFile(true);
		// m_nDownLoadFileSize is static and must equal both @FileSize values added together, since
		// neither file is present locally yet.
		assertEquals(sizeA + sizeB, HttpFileDownLoadMgr.m_nDownLoadFileSize);
		DownLoadAndUnzip();
	}

	@Test
	public void versionPageFilesAreDownloadedAndUnpacked() throws Exception {
		// The page path is set before ConfigSetup, and false in OnVersionCheck selects this page
		// instead of the UDW list.
		mgr.m_szVersionCheckPage = "patch/version.json";
		mgr.ConfigSetup(6, (byte) 3);
		mgr.OnVersionCheck(false);
		assertEquals(2, mgr.GetStep());
		mgr.OnCheckUpdateFile(true);
		assertEquals(sizeA + sizeB, HttpFileDownLoadMgr.m_nDownLoadFileSize);
		DownLoadAndUnzip();
	}

	@Test
	public void versionCheckSaysNothingToFetchOrFailure() {
		mgr.m_szVersionCheckPage = "patch/version.json";
		mgr.ConfigSetup(7, (byte) 3);
		mgr.OnVersionCheck(false);
		// Local version 7 equals the page's version, so the check ends at step 5; a page the
		// server lacks then gives step 9.
		assertEquals(5, mgr.GetStep());

		mgr.m_szVersionCheckPage = "patch/missing.json";
		mgr.OnVersionCheck(false);
		assertEquals(9, mgr.GetStep());
	}

	@Test
	public void resumingSkipsAFileAlreadyDownloadedWhole() throws Exception {
		mgr.ConfigSetup(0, (byte) 3);
		mgr.OnVersionCheck(true);
		mgr.OnCheckUpdateFile(true);

		// interrupted; a.zip had come down whole before that
		Files.copy(new File(tmp.getRoot(), "server/patch/files/a.zip").toPath(), new File(downloads, "DownLoad/a.zip").toPath());
		// OnResume clears the run's state as setUp does but leaves the copied zip in place, so the
		// second pass must count only sizeB.
		mgr.OnResume();
		mgr.OnVersionCheck(true);
		mgr.OnCheckUpdateFile(true);
		assertEquals(sizeB, HttpFileDownLoadMgr.m_nDownLoadFileSize);
		DownLoadAndUnzip();
	}
}
