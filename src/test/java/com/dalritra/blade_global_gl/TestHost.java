package com.dalritra.blade_global_gl;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** What the tests need of the device and the servers: storage figures, dialogs answered, content written. */
public final class TestHost {

	private TestHost() {
	}

	/** Runs the main looper until done holds (the background threads go on meanwhile). */
	public static void Await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for a dialog, answers it as a person would and returns its message. */
	public static String Answer(int button) throws InterruptedException {
		Await(() -> Showing() != null);
		AlertDialog dialog = Showing();
		String message = String.valueOf(shadowOf(dialog).getMessage());
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	private static AlertDialog Showing() {
		AlertDialog showing = null;
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog instanceof AlertDialog) {
				showing = (AlertDialog) dialog;
			}
		}
		return showing;
	}

	/** The device's storage figures, which Robolectric's StatFs reports only once registered. */
	public static File Storage(long freeBytes) {
		File dir = Environment.getExternalStorageDirectory();
		dir.mkdirs();
		ShadowStatFs.registerStats(dir, 1 << 20, (int) (freeBytes / 4096), (int) (freeBytes / 4096));
		return dir;
	}

	public static void Write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** A zip holding entryPath (with its folder entries) and text; returns its size. */
	public static long Zip(File file, String entryPath, String text) throws IOException {
		file.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			String dir = "";
			for (String part : entryPath.substring(0, entryPath.lastIndexOf('/') + 1).split("(?<=/)")) {
				if (part.isEmpty()) {
					continue;
				}
				dir += part;
				zip.putNextEntry(new ZipEntry(dir));
				zip.closeEntry();
			}
			zip.putNextEntry(new ZipEntry(entryPath));
			zip.write(text.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return file.length();
	}

	/**
	 * The UDW service state, file-set answer and an updateInfo.json of two zips (types t1, t2)
	 * under root, laid out where DLCDownloaderWithoutUDW2 looks for settings.xml's addresses.
	 */
	public static File UdwContent(File root, String fgid, String t1, String t2) throws IOException {
		Write(new File(root, "servicestate.json"), "{\"Code\":\"0\",\"Msg\":\"\",\"Url\":\"http://game.test/auth\"}");
		Write(new File(root, "udw/fileset.json"), "{\"FTT\":{\"@FileSetNo\":\"" + fgid + "\"}}");
		File dir = new File(root, "cdn/com.dalritra.blade_global_gl/1/12/1.0.0/" + fgid);
		long s1 = Zip(new File(dir, "DLC_A.zip"), "Game/A/a.txt", "A");
		long s2 = Zip(new File(dir, "DLC_B.zip"), "Game/B/b.txt", "B");
		Write(new File(dir, "updateInfo.json"), "{\"data\":{\"fgid\":\"" + fgid + "\",\"dlc\":["
				+ "{\"name\":\"DLC_A.zip\",\"size\":\"" + s1 + "\",\"version\":\"" + fgid + "\",\"url\":\"DLC_A.zip\",\"opt\":\"0\",\"type\":\"" + t1 + "\"},"
				+ "{\"name\":\"DLC_B.zip\",\"size\":\"" + s2 + "\",\"version\":\"" + fgid + "\",\"url\":\"DLC_B.zip\",\"opt\":\"1\",\"type\":\"" + t2 + "\"}]},\"cmd\":[]}");
		return dir;
	}

	/** The extras a download screen gives DLCDownloaderWithoutUDW2 for UdwContent served at base. */
	public static android.content.Intent UdwExtras(String base, String type) {
		return new android.content.Intent().putExtra("app_name", "Blade").putExtra("servicePlatformType", 1)
				.putExtra("szServiceStateUrl", base + "/servicestate.json").putExtra("szServiceStateUrlParam", "gameid=x")
				.putExtra("urlForUDW", base + "/udw/fileset.json").putExtra("szCDNDownloadUrl", base + "/cdn")
				.putExtra("szBundleId", "com.dalritra.blade_global_gl").putExtra("szVersion", "1.0.0").putExtra("szType", type)
				.putExtra("szServiceType", "1").putExtra("szMarketType", "12");
	}
}
