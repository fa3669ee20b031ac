/*
 * Robolectric tests that build each DLC downloader AsyncTask on a blank Activity, whose intent
 * extras carry the settings the task reads. Each task is fed files from a ContentServer rooted in
 * a temporary folder, and TestHost.Answer replies to the dialogs it raises. The parent Handler
 * records every message's what in messages, and AwaitEnd returns that list once the task is
 * FINISHED, so each run is checked for a single code. Before every test, 100 MB of free storage is
 * registered. Files are unpacked into Blade/DLC under that storage, and the saved set number is
 * read from the SoulBladeLocalData preferences.
 */
package com.dorrovex.blade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Each DLC downloader run as a download screen drives it (construct, views, execute, then the
 * Handler's 0 done, 1 cancelled, 3 failed, 4 not enough space), against the stand-in content server.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ContentServer server;
	private String base;
	private File storage;
	private File dlc;
	/**
	 * Codes from the parent handler in arrival order; a test that starts several runs clears the
	 * list between them, because it lasts for the whole test.
	 */
	private final List<Integer> messages = new ArrayList<Integer>();
	/**
	 * The handler is bound to the main looper, so codes are added on the test thread and only
	 * while Await idles that looper.
	 */
	private final Handler parent = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			messages.add(msg.what);
		}
	};

	@Before
	public void serve() throws Exception {
		// The server serves tmp's root, so a path given to File(path) is both where content is
		// written and the URL path after base.
		server = new ContentServer(tmp.getRoot(), 0);
		base = "http://127.0.0.1:" + server.getPort();
		// 100L << 20 is 104,857,600 bytes, which Storage registers as 25,600 free blocks of 4096
		// bytes.
		storage = TestHost.Storage(100L << 20);
		dlc = new File(storage, "Blade/DLC");
	}

	@After
	public void stop() {
		server.stop();
	}

	private static Activity Screen(Intent extras) {
		// A plain Activity is enough: the downloaders read their settings from the Intent extras
		// passed here.
		return Robolectric.buildActivity(Activity.class, extras).setup().get();
	}

	/** Waits for the task to end and gives what it told the parent: one message, 0 only when all went well. */
	private List<Integer> AwaitEnd(AsyncTask<?, ?, ?> task) throws InterruptedException {
		// Await ends with one more idle(), which delivers anything queued up to the moment the
		// status turned FINISHED.
		TestHost.Await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		return messages;
	}

	private File File(String path) {
		// A path under the served root, which also serves as the path part of its URL after base.
		return new File(tmp.getRoot(), path);
	}

	@Test
	public void withUdwDownloadsAndUnpacksTheUpdateInfoSet() throws Exception {
		long a = TestHost.Zip(File("files/DLC_A.zip"), "Game/A/a.txt", "A");
		long b = FlatZip(File("files/DLC_B.zip"), "Game/B/b.txt", "B"); // no folder entries
		// A UDW list of two zips at FileSetNo 3, with real sizes, absolute URLs and Opt 0 and 1.
		TestHost.Write(File("udw/UpdateInfo.json"), "{\"FTT\":{\"@FileSetNo\":\"3\",\"Update\":["
				+ "{\"@FileName\":\"DLC_A.zip\",\"@FileSize\":\"" + a + "\",\"@FileVersion\":\"3\",\"@TargetFilePath\":\"" + base + "/files/DLC_A.zip\",\"@Opt\":\"0\"},"
				+ "{\"@FileName\":\"DLC_B.zip\",\"@FileSize\":\"" + b + "\",\"@FileVersion\":\"3\",\"@TargetFilePath\":\"" + base + "/files/DLC_B.zip\",\"@Opt\":\"1\"}]}}");
		DLCDownloaderWithUDW task = StartWithUdw("/udw/UpdateInfo.json");
		for (int prompt = 0; prompt < 3; prompt++) { // once, then after each file while Wi-Fi is off
			TestHost.Answer(AlertDialog.BUTTON_POSITIVE);
		}

		// The run must end with one 0 and both files unpacked, including the zip with no folder
		// entries, whose Game/B folder the unzip has to create itself.
		assertEquals(Arrays.asList(0), AwaitEnd(task));
		assertTrue(new File(dlc, "Game/A/a.txt").isFile());
		assertTrue(new File(dlc, "Game/B/b.txt").isFile());
		// Set 3 is saved here, whereas the failure runs below leave it at 0.
		assertEquals(3, SavedFileSetNo());
	}

	/**
	 * Runs DLCDownloaderWithUDW with the string parameters "etc", the update-info URL and "false";
	 * both TextView pairs and a 300 px bar are given before execute.
	 */
	private DLCDownloaderWithUDW StartWithUdw(String updateInfo) {
		Activity screen = Screen(new Intent());
		DLCDownloaderWithUDW task = new DLCDownloaderWithUDW(screen, parent);
		task.SetTextViewInfo(new TextView(screen), new TextView(screen));
		task.SetDisplayConfig(new TextView(screen), new ImageView(screen), new ViewGroup.MarginLayoutParams(300, 10));
		// THREAD_POOL_EXECUTOR lets the background work go on while the test thread idles the main
		// looper to answer dialogs.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "etc", base + updateInfo, "false");
		return task;
	}

	private static int SavedFileSetNo() {
		// Reads the int FileSetNo from SoulBladeLocalData, giving 0 when none has been saved.
		return org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("SoulBladeLocalData", Context.MODE_PRIVATE).getInt("FileSetNo", 0);
	}

	/**
	 * Unlike TestHost.Zip, this writes only the file entry and no folder entries; closing the
	 * stream in try-with-resources completes the archive before its length is read.
	 */
	private static long FlatZip(File file, String entryPath, String text) throws IOException {
		file.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry(entryPath));
			zip.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return file.length();
	}

	@Test
	public void withUdwFailuresEndTheRunWithoutDone() throws Exception {
		// the update info can't be fetched: the failure alert, and no "done" after it
		DLCDownloaderWithUDW task = StartWithUdw("/udw/missing.json");
		// Answer returns the alert's message, which is compared with the app's own string resource
		// rather than with literal text.
		assertEquals(RString(R.string.dlc_download_failed), TestHost.Answer(AlertDialog.BUTTON_POSITIVE));
		assertEquals(Arrays.asList(3), AwaitEnd(task));
		messages.clear();

		// a command file that fails stops the run before the obb file after it
		long o = TestHost.Zip(File("files/DLC_O.zip"), "Game/O/o.txt", "O");
		// cmd.txt is never written under files/, so the first entry, with Opt cmd, must fail; the
		// zip with Opt obb after it is served but must not be unpacked.
		TestHost.Write(File("udw/cmd.json"), "{\"FTT\":{\"@FileSetNo\":\"4\",\"Update\":["
				+ "{\"@FileName\":\"cmd.txt\",\"@FileSize\":\"9\",\"@FileVersion\":\"4\",\"@TargetFilePath\":\"" + base + "/files/cmd.txt\",\"@Opt\":\"cmd\"},"
				+ "{\"@FileName\":\"DLC_O.zip\",\"@FileSize\":\"" + o + "\",\"@FileVersion\":\"4\",\"@TargetFilePath\":\"" + base + "/files/DLC_O.zip\",\"@Opt\":\"obb\"}]}}");
		task = StartWithUdw("/udw/cmd.json");
		// The Wi-Fi prompt comes first, and the failure alert only follows it.
		assertEquals(RString(R.string.wifi_disabled), TestHost.Answer(AlertDialog.BUTTON_POSITIVE));
		assertEquals(RString(R.string.dlc_download_failed), TestHost.Answer(AlertDialog.BUTTON_POSITIVE));
		assertEquals(Arrays.asList(3), AwaitEnd(task));
		assertFalse(new File(storage, "Blade/Game/O/o.txt").exists());
		assertEquals(0, SavedFileSetNo());
		messages.clear();

		// an entry without its fields: what came before it is fetched, the set number is not advanced
		long a = TestHost.Zip(File("files/DLC_A.zip"), "Game/A/a.txt", "A");
		// The second entry carries only its file name.
		TestHost.Write(File("udw/bad.json"), "{\"FTT\":{\"@FileSetNo\":\"5\",\"Update\":["
				+ "{\"@FileName\":\"DLC_A.zip\",\"@FileSize\":\"" + a + "\",\"@FileVersion\":\"5\",\"@TargetFilePath\":\"" + base + "/files/DLC_A.zip\",\"@Opt\":\"0\"},"
				+ "{\"@FileName\":\"DLC_B.zip\"}]}}");
		task = StartWithUdw("/udw/bad.json");
		// Two prompts are expected: one at the start and one after DLC_A.
		for (int prompt = 0; prompt < 2; prompt++) {
			TestHost.Answer(AlertDialog.BUTTON_POSITIVE);
		}
		// The run still reports 0 with DLC_A unpacked, yet set number 5 is not saved.
		assertEquals(Arrays.asList(0), AwaitEnd(task));
		assertTrue(new File(dlc, "Game/A/a.txt").isFile());
		assertEquals(0, SavedFileSetNo());
	}

	@Test
	public void withoutUdwDownloadsTheVersionInfoSet() throws Exception {
		// Without UDW, versionInfo.json sits at szBundleId/szMarket/szVersion, here b/12/1.0; it
		// names version 1.0.1 and fgid 5, so the zips and UpdateInfo.json go under b/12/1.0.1/5.
		TestHost.Write(File("b/12/1.0/versionInfo.json"), "{\"servicestate\":\"0\",\"version\":\"1.0.1\",\"fgid\":\"5\"}");
		long a = TestHost.Zip(File("b/12/1.0.1/5/DLC_A.zip"), "Game/A/a.txt", "A");
		long b = TestHost.Zip(File("b/12/1.0.1/5/DLC_B.zip"), "Game/B/b.txt", "B");
		// This task's own JSON layout, with lowercase field names and urls relative to the set's
		// folder.
		TestHost.Write(File("b/12/1.0.1/5/UpdateInfo.json"), "{\"Blade\":{\"FGID\":\"5\",\"Update\":["
				+ "{\"filename\":\"DLC_A.zip\",\"filesize\":\"" + a + "\",\"fileversion\":\"5\",\"url\":\"DLC_A.zip\",\"opt\":\"0\",\"filetype\":\"3\"},"
				+ "{\"filename\":\"DLC_B.zip\",\"filesize\":\"" + b + "\",\"fileversion\":\"5\",\"url\":\"DLC_B.zip\",\"opt\":\"1\",\"filetype\":\"3\"}]}}");
		DLCDownloaderWithoutUDW task = StartWithoutUdw();
		for (int prompt = 0; prompt < 3; prompt++) {
			TestHost.Answer(AlertDialog.BUTTON_POSITIVE);
		}

		assertEquals(Arrays.asList(0), AwaitEnd(task));
		assertTrue(new File(dlc, "Game/A/a.txt").isFile());
		assertTrue(new File(dlc, "Game/B/b.txt").isFile());
		// fgid 5 from the version info is what gets saved as FileSetNo.
		assertEquals(5, SavedFileSetNo());
	}

	private DLCDownloaderWithoutUDW StartWithoutUdw() {
		// szBaseUrl, szBundleId, szMarket and szVersion build the version-info path; szType is
		// given as 3, the type of both entries above.
		Activity screen = Screen(new Intent().putExtra("szBaseUrl", base).putExtra("szBundleId", "b").putExtra("szVersion", "1.0")
				.putExtra("szMarket", "12").putExtra("szType", "3"));
		DLCDownloaderWithoutUDW task = new DLCDownloaderWithoutUDW(screen, parent);
		task.SetTextViewInfo(new TextView(screen), new TextView(screen));
		task.SetDisplayConfig(new TextView(screen), new ImageView(screen), new ViewGroup.MarginLayoutParams(300, 10));
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return task;
	}

	@Test
	public void withoutUdwFailuresEndTheRunWithoutDone() throws Exception {
		// the version info can't be fetched
		DLCDownloaderWithoutUDW task = StartWithoutUdw();
		assertEquals(RString(R.string.dlc_download_failed), TestHost.Answer(AlertDialog.BUTTON_POSITIVE));
		assertEquals(Arrays.asList(3), AwaitEnd(task));
		messages.clear();

		// a command file that fails stops the run before the obb file after it
		TestHost.Write(File("b/12/1.0/versionInfo.json"), "{\"servicestate\":\"0\",\"version\":\"1.0.1\",\"fgid\":\"5\"}");
		long o = TestHost.Zip(File("b/12/1.0.1/5/DLC_O.zip"), "Game/O/o.txt", "O");
		TestHost.Write(File("b/12/1.0.1/5/UpdateInfo.json"), "{\"Blade\":{\"FGID\":\"5\",\"Update\":["
				+ "{\"filename\":\"cmd.txt\",\"filesize\":\"9\",\"fileversion\":\"5\",\"url\":\"cmd.txt\",\"opt\":\"cmd\",\"filetype\":\"3\"},"
				+ "{\"filename\":\"DLC_O.zip\",\"filesize\":\"" + o + "\",\"fileversion\":\"5\",\"url\":\"DLC_O.zip\",\"opt\":\"obb\",\"filetype\":\"3\"}]}}");
		task = StartWithoutUdw();
		assertEquals(RString(R.string.wifi_disabled), TestHost.Answer(AlertDialog.BUTTON_POSITIVE));
		assertEquals(RString(R.string.dlc_download_failed), TestHost.Answer(AlertDialog.BUTTON_POSITIVE));
		assertEquals(Arrays.asList(3), AwaitEnd(task));
		assertFalse(new File(storage, "Blade/Game/O/o.txt").exists());
		assertEquals(0, SavedFileSetNo());
	}

	@Test
	public void withoutUdw3DownloadsTheVersionInfoJsonSet() throws Exception {
		// In the UDW3 layout, versionInfo.json sits at cdn/szBundleId/szServiceType/szMarketType
		// and the set at szVersion/fgid below that; its serverinfo must come back in AUTH_SERVER.
		TestHost.Write(File("cdn/b/1/12/versionInfo.json"), "{\"json_version\":\"1.0.0\",\"servicestate\":\"0\",\"notice\":\"\",\"fgid\":\"6\",\"serverinfo\":\"auth.test\"}");
		long a = TestHost.Zip(File("cdn/b/1/12/1.0/6/DLC_A.zip"), "Game/A/a.txt", "A");
		TestHost.Write(File("cdn/b/1/12/1.0/6/updateInfo.json"), "{\"data\":{\"fgid\":\"6\",\"dlc\":["
				+ "{\"name\":\"DLC_A.zip\",\"size\":\"" + a + "\",\"version\":\"6\",\"url\":\"DLC_A.zip\",\"opt\":\"0\",\"type\":\"3\"}]}}");
		Activity screen = Screen(new Intent().putExtra("servicePlatformType", 3).putExtra("szCDNDownloadUrl", base + "/cdn")
				.putExtra("szBundleId", "b").putExtra("szServiceType", "1").putExtra("szMarketType", "12")
				.putExtra("szVersion", "1.0").putExtra("szType", "3"));

		DLCDownloaderWithoutUDW3 task = new DLCDownloaderWithoutUDW3(screen, parent);
		task.SetTextViewInfo(new TextView(screen), new TextView(screen));
		task.SetDisplayConfig(new TextView(screen), new ImageView(screen), new ViewGroup.MarginLayoutParams(300, 10));
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// One prompt only, since the set holds a single file.
		TestHost.Answer(AlertDialog.BUTTON_POSITIVE);

		assertEquals(Arrays.asList(0), AwaitEnd(task));
		assertEquals("auth.test", task.AUTH_SERVER);
		assertTrue(new File(dlc, "Game/A/a.txt").isFile());
		// The saved set number is read through the screen's preferences, the same store
		// SavedFileSetNo reads.
		assertEquals(6, screen.getSharedPreferences("SoulBladeLocalData", Context.MODE_PRIVATE).getInt("FileSetNo", 0));
	}

	@Test
	public void udwAndAgwPlatformTypesFindTheirFileSet() throws Exception {
		long a = TestHost.Zip(File("cdn/b/1/12/1.0/8/DLC_A.zip"), "Game/A/a.txt", "A");
		TestHost.Write(File("cdn/b/1/12/1.0/8/updateInfo.json"), "{\"data\":{\"fgid\":\"8\",\"dlc\":["
				+ "{\"name\":\"DLC_A.zip\",\"size\":\"" + a + "\",\"version\":\"8\",\"url\":\"DLC_A.zip\",\"opt\":\"0\",\"type\":\"0\"}]}}");
		// The UDW code answer's Url must become AUTH_SERVER in the platform type 1 run, and the
		// file-set answer names set 8.
		TestHost.Write(File("udw/code.json"), "{\"Code\":\"3\",\"Url\":\"auth.udw\"}");
		TestHost.Write(File("udw/fileset.json"), "{\"FTT\":{\"@FileSetNo\":\"8\"}}");
		// The shared extras point szCDNDownloadUrl at /nowhere, so the AGW runs can only find set
		// 8 through this cdnurl, which is URL-encoded here.
		TestHost.Write(File("agw/versionInfo"), "{\"json_version\":\"1.0.0\",\"servicestate\":\"0\",\"notice\":\"\",\"fgid\":\"8\",\"serverinfo\":\"auth.agw\","
				+ "\"cdnurl\":\"" + java.net.URLEncoder.encode(base + "/cdn", "UTF-8") + "\"}");
		Intent common = new Intent().putExtra("szBundleId", "b").putExtra("szServiceType", "1").putExtra("szMarketType", "12")
				.putExtra("szVersion", "1.0").putExtra("szType", "3").putExtra("szCDNDownloadUrl", base + "/nowhere")
				.putExtra("szServiceStateUrl", base + "/agw/versionInfo").putExtra("szPlatform", "1");
		// The UDW extras replace the CDN URL with the real /cdn and add the UDW code and file-set
		// addresses.
		Intent udw = new Intent(common).putExtra("servicePlatformType", 1).putExtra("szCDNDownloadUrl", base + "/cdn")
				.putExtra("urlForUDW", base + "/udw/code.json").putExtra("updateInfoForUDW", base + "/udw/fileset.json");
		Intent agw = new Intent(common).putExtra("servicePlatformType", 2);

		// Expected AUTH_SERVER for each run: UDW3 with the UDW extras, UDW3 with the AGW extras,
		// then UDW2 with the AGW extras.
		String[] servers = { "auth.udw", "auth.agw", "auth.agw" };
		for (int run = 0; run < 3; run++) {
			Activity screen = Screen(run == 0 ? udw : agw);
			DLCDownloaderWithoutUDW3 udw3 = new DLCDownloaderWithoutUDW3(screen, parent);
			DLCDownloaderWithoutUDW2 udw2 = new DLCDownloaderWithoutUDW2(screen, parent);
			udw3.SetDisplayConfig(new TextView(screen), new ImageView(screen), new ViewGroup.MarginLayoutParams(300, 10));
			udw2.SetDisplayConfig(new TextView(screen), new ImageView(screen), new ViewGroup.MarginLayoutParams(300, 10));
			// Both tasks are built each pass, but only the one picked here is executed.
			AsyncTask<String, Integer, Integer> task = run < 2 ? udw3 : udw2;
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			TestHost.Answer(AlertDialog.BUTTON_POSITIVE);
			assertEquals(Arrays.asList(0), AwaitEnd(task));
			assertEquals(servers[run], run < 2 ? udw3.AUTH_SERVER : udw2.AUTH_SERVER);
			// Deleting the unpacked file, the saved preferences and fgid.txt from the files folder
			// gives each run the same empty local state.
			assertTrue(new File(dlc, "Game/A/a.txt").delete());
			messages.clear();
			screen.getSharedPreferences("SoulBladeLocalData", Context.MODE_PRIVATE).edit().clear().commit();
			new File(screen.getFilesDir(), "fgid.txt").delete();
		}
	}

	/** DLCDownloaderWithoutUDW2, the app's own, over a UDW set whose second file is of type t2. */
	private DLCDownloaderWithoutUDW2 StartUdw2(String type, String t2) throws Exception {
		// Set 2002, with DLC_A of type 0 and DLC_B of type t2, under
		// cdn/com.dalritra.blade_global_gl/1/12/1.0.0/2002.
		TestHost.UdwContent(tmp.getRoot(), "2002", "0", t2);
		Activity screen = Screen(TestHost.UdwExtras(base, type));
		DLCDownloaderWithoutUDW2 task = new DLCDownloaderWithoutUDW2(screen, parent);
		task.SetTextViewInfo(new TextView(screen), new TextView(screen));
		task.SetDisplayConfig(new TextView(screen), new ImageView(screen), new ViewGroup.MarginLayoutParams(300, 10));
		// The task is returned unstarted, so the caller can change the served content before
		// execute.
		return task;
	}

	@Test
	public void serviceStateOneShowsTheNoticeAndFails() throws Exception {
		DLCDownloaderWithoutUDW2 task = StartUdw2("3", "0");
		// The service state is overwritten with Code 1 before execute, so its Msg is what the
		// alert shows and SERVICE_STATE keeps "1".
		TestHost.Write(File("servicestate.json"), "{\"Code\":\"1\",\"Msg\":\"Maintenance until 10:00\"}");
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		assertEquals("Maintenance until 10:00", TestHost.Answer(AlertDialog.BUTTON_POSITIVE));
		assertEquals(Arrays.asList(3), AwaitEnd(task));
		assertEquals("1", task.SERVICE_STATE);
	}

	@Test
	public void aFileTheServerLacksEndsWithTheFailureAlert() throws Exception {
		DLCDownloaderWithoutUDW2 task = StartUdw2("3", "0");
		// DLC_B is deleted while updateInfo.json still lists it, so its fetch fails after the
		// Wi-Fi prompt.
		File("cdn/com.dalritra.blade_global_gl/1/12/1.0.0/2002/DLC_B.zip").delete();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		TestHost.Answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(RString(R.string.dlc_download_failed), TestHost.Answer(AlertDialog.BUTTON_POSITIVE));
		assertEquals(Arrays.asList(3), AwaitEnd(task));
	}

	@Test
	public void aFailedOptionalGroupIsReportedAndKeptForTheNextRun() throws Exception {
		// a group the server lacks, for WithoutUDW2 (UDW set) and WithoutUDW3 (versionInfo.json set)
		String updateInfo = "{\"data\":{\"fgid\":\"2002\",\"dlc\":["
				+ "{\"name\":\"DLC_@_X.zip\",\"size\":\"9\",\"version\":\"2002\",\"url\":\"DLC_@_X.zip\",\"opt\":\"0\",\"type\":\"0\"}]},\"cmd\":[]}";
		TestHost.UdwContent(tmp.getRoot(), "2002", "0", "0");
		TestHost.Write(File("cdn/com.dalritra.blade_global_gl/1/12/1.0.0/2002/updateInfo.json"), updateInfo);
		TestHost.Write(File("cdn/b/1/12/versionInfo.json"), "{\"json_version\":\"1.0.0\",\"servicestate\":\"0\",\"notice\":\"\",\"fgid\":\"2002\",\"serverinfo\":\"auth.test\"}");
		TestHost.Write(File("cdn/b/1/12/1.0/2002/updateInfo.json"), updateInfo);
		// The UDW2 run uses the extras from UdwExtras; the UDW3 run uses platform type 3 with the
		// versionInfo.json set written above.
		Intent[] extras = { TestHost.UdwExtras(base, "3"), new Intent().putExtra("servicePlatformType", 3).putExtra("szCDNDownloadUrl", base + "/cdn")
				.putExtra("szBundleId", "b").putExtra("szServiceType", "1").putExtra("szMarketType", "12").putExtra("szVersion", "1.0").putExtra("szType", "3") };

		for (Intent extra : extras) {
			// Both runs get the sz@_ extra set to DLC_@_X, and the OptionalDownloadDLCTarget
			// preference is set to the same value beforehand.
			Activity screen = Screen(extra.putExtra("sz@_", "DLC_@_X"));
			screen.getSharedPreferences("SoulBladeLocalData", Context.MODE_PRIVATE).edit().putString("OptionalDownloadDLCTarget", "DLC_@_X").commit();
			AsyncTask<String, Integer, Integer> task = extra == extras[0] ? new DLCDownloaderWithoutUDW2(screen, parent) : new DLCDownloaderWithoutUDW3(screen, parent);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			assertEquals(RString(R.string.wifi_disabled), TestHost.Answer(AlertDialog.BUTTON_POSITIVE));
			assertEquals(RString(R.string.dlc_download_failed), TestHost.Answer(AlertDialog.BUTTON_POSITIVE));
			assertEquals(Arrays.asList(3), AwaitEnd(task));
			// After the failure the preference must still hold DLC_@_X, not the empty default.
			assertEquals("DLC_@_X", screen.getSharedPreferences("SoulBladeLocalData", Context.MODE_PRIVATE).getString("OptionalDownloadDLCTarget", ""));
			messages.clear();
		}
	}

	@Test
	public void tooLittleSpaceAsksForRoom() throws Exception {
		// Only 1024 free bytes are registered, and 1024 / 4096 is 0 blocks under Storage's integer
		// division, so the set cannot fit.
		TestHost.Storage(1024);
		DLCDownloaderWithoutUDW2 task = StartUdw2("3", "0");
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		assertTrue(TestHost.Answer(AlertDialog.BUTTON_POSITIVE).startsWith("Not enough storage space."));
		// The run ends with code 4 and nothing is unpacked.
		assertEquals(Arrays.asList(4), AwaitEnd(task));
		assertFalse(new File(dlc, "Game/A/a.txt").exists());
	}

	@Test
	public void refusingMobileDataCancels() throws Exception {
		DLCDownloaderWithoutUDW2 task = StartUdw2("3", "0");
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// Refusing the Wi-Fi prompt must end the run with code 1 before anything is fetched.
		assertEquals(RString(R.string.wifi_disabled), TestHost.Answer(AlertDialog.BUTTON_NEGATIVE));
		assertEquals(Arrays.asList(1), AwaitEnd(task));
		assertFalse(new File(dlc, "Game/A/a.txt").exists());
	}

	@Test
	public void savedVersionsCommandsAndRendererTypeShapeTheDownload() throws Exception {
		DLCDownloaderWithoutUDW2 task = StartUdw2("3", "1");
		String set = "cdn/com.dalritra.blade_global_gl/1/12/1.0.0/2002/";
		// DLC_A is saved at this version already, DLC_B is for PVRTC (1) and this GPU is ETC (3): neither is fetched
		File(set + "DLC_A.zip").delete();
		// Both zips are deleted from the server, so any attempt to fetch either would fail the
		// run; a 0 result shows they were skipped.
		File(set + "DLC_B.zip").delete();
		long c = TestHost.Zip(File(set + "sub/DLC_C.zip"), "Game/C/c.txt", "C"); // its url has a folder
		// The cmd list has @d with target Old and @f with target stale.txt; the asserts expect the
		// Old folder and stale.txt to be gone and kept.txt to be untouched.
		TestHost.Write(File(set + "updateInfo.json"), "{\"data\":{\"fgid\":\"2002\",\"dlc\":["
				+ "{\"name\":\"DLC_A.zip\",\"size\":\"9\",\"version\":\"2002\",\"url\":\"DLC_A.zip\",\"opt\":\"0\",\"type\":\"0\"},"
				+ "{\"name\":\"DLC_B.zip\",\"size\":\"9\",\"version\":\"2002\",\"url\":\"DLC_B.zip\",\"opt\":\"1\",\"type\":\"1\"},"
				+ "{\"name\":\"DLC_C.zip\",\"size\":\"" + c + "\",\"version\":\"2002\",\"url\":\"sub/DLC_C.zip\",\"opt\":\"1\",\"type\":\"3\"}]},"
				+ "\"cmd\":[{\"command\":\"@d\",\"target\":\"Old\",\"fgid\":\"2002\"},{\"command\":\"@f\",\"target\":\"stale.txt\",\"fgid\":\"2002\"}]}");
		TestHost.Write(new File(dlc, "Old/x.txt"), "x");
		TestHost.Write(new File(dlc, "stale.txt"), "x");
		TestHost.Write(new File(dlc, "kept.txt"), "x");
		// Storing DLC_A.zip under version 2002 is what marks it as already current.
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("SoulBladeLocalData", Context.MODE_PRIVATE)
				.edit().putString("DLC_A.zip", "2002").commit();

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// One prompt only, since DLC_C is the only file fetched.
		TestHost.Answer(AlertDialog.BUTTON_POSITIVE);

		assertEquals(Arrays.asList(0), AwaitEnd(task));
		assertTrue(new File(dlc, "Game/C/c.txt").isFile());
		assertFalse(new File(dlc, "Old").exists());
		assertFalse(new File(dlc, "stale.txt").exists());
		assertTrue(new File(dlc, "kept.txt").exists());
	}

	private static String RString(int id) {
		// Resolves the app's string resource, so dialog messages are compared with exactly what
		// the app shows.
		return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
	}
}
