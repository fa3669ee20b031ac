/*
 * Robolectric tests pin what SBUtil's static helpers return for byte-count formatting, the stored
 * fgid, the service type chosen from marker files, HTTP GET/POST/existence checks and free-space
 * lookup. Robolectric gives each test a fresh application and storage, so no test sees files or
 * settings written by another.
 */
package com.dorrovex.blade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.dalritra.blade_global_gl.ContentServer;
import com.dalritra.blade_global_gl.TestHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SBUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void memoryFormatterPicksTheLargestDecimalUnit() {
		// Below 1000 the count stays in bytes, with a space before the unit, unlike the larger
		// units.
		assertEquals("999.00 bytes", SBUtil.memoryFormatter(999));
		// The units are decimal: 1500 / 1000 gives 1.50KB, where dividing by 1024 would give
		// 1.46KB.
		assertEquals("1.50KB", SBUtil.memoryFormatter(1500));
		assertEquals("1.50MB", SBUtil.memoryFormatter(1500000));
		assertEquals("2.00GB", SBUtil.memoryFormatter(2000000000L));
	}

	@Test
	public void fgidIsSavedAndReadBack() {
		Application app = RuntimeEnvironment.getApplication();
		// Nothing has been stored yet in the fresh application, so the read gives 0.
		assertEquals(0, SBUtil.ReadFgid(app));
		assertTrue(SBUtil.SaveFgid(app, 2002));
		assertEquals(2002, SBUtil.ReadFgid(app));
	}

	@Test
	public void markerFilesChooseTheServiceType() throws Exception {
		File markers = new File(Environment.getExternalStorageDirectory(), "Blade");
		// With no marker file present, the live service is chosen.
		assertEquals(SBUtil.SERVICE_TYPE_LIVE, SBUtil.getQAVersion());
		TestHost.Write(new File(markers, "cdn_3.bin"), "");
		// Each added file moves the result to a higher-priority type while the earlier markers
		// stay in place, so dev.bin outranks QA1.bin, which outranks cdn_3.bin.
		assertEquals(SBUtil.SERVICE_TYPE_QA2, SBUtil.getQAVersion());
		TestHost.Write(new File(markers, "QA1.bin"), "");
		assertEquals(SBUtil.SERVICE_TYPE_QA1, SBUtil.getQAVersion());
		TestHost.Write(new File(markers, "dev.bin"), "");
		assertEquals(SBUtil.SERVICE_TYPE_DEV, SBUtil.getQAVersion());
	}

	@Test
	public void httpCallsAnswerFromTheServerAndFailWhenItIsDown() throws Exception {
		TestHost.Write(tmp.newFile("state.json"), "{\"Code\":\"0\"}\n");
		TestHost.Write(tmp.newFile("empty.json"), "");
		// Port 0 lets the system pick a free port, which getPort then reports.
		ContentServer server = new ContentServer(tmp.getRoot(), 0);
		String base = "http://127.0.0.1:" + server.getPort();
		// The served file ends in a newline that the returned text lacks, and the server ignores
		// the query string.
		assertEquals("{\"Code\":\"0\"}", SBUtil.GetHttpGet(base + "/state.json", "gameid=1"));
		assertEquals("{\"Code\":\"0\"}", SBUtil.GetHttpPost(base + "/state.json", "gameid=1"));
		assertEquals("", SBUtil.GetHttpPost(base + "/empty.json", "gameid=1")); // an empty reply is no failure
		assertTrue(SBUtil.HttpFileExists(base + "/state.json"));
		// The server answers 404 for a file it does not have, and that gives false.
		assertFalse(SBUtil.HttpFileExists(base + "/missing.json"));
		server.stop();

		// Once the server is stopped nothing listens on the port, so both calls return "-1", which
		// differs from the empty reply above.
		assertEquals("-1", SBUtil.GetHttpGet(base + "/state.json", ""));
		assertEquals("-1", SBUtil.GetHttpPost(base + "/state.json", ""));
		assertFalse(SBUtil.HttpFileExists(base + "/state.json"));
	}

	@Test
	public void freeSpaceComesFromStatFs() {
		// 8L << 20 is 8,388,608 bytes, that is 8 MiB.
		File storage = TestHost.Storage(8L << 20);
		assertEquals(8L << 20, SBUtil.getFreeSpaceForStorage(storage.getPath()));
		// A path that does not exist yields 0 rather than an exception.
		assertEquals(0, SBUtil.getFreeSpaceForStorage(new File(storage, "absent").getPath()));
	}
}
