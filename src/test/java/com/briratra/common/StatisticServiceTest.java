/*
 * Robolectric tests of StatisticService and Utils.getAppDebugPath. The service uploads the .stat
 * files in thor/debug on external storage to VendorRule's server under the stored uuid and removes
 * them locally. When the server is down, the files with content are kept. When the data folder
 * cannot be made, the debug path comes back empty.
 */
package com.briratra.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatisticServiceTest {
	@Rule
	public VendorRule mVendor = new VendorRule();
	private File mDebug;

	@Before
	public void setUp() throws Exception {
		// The server stores uploads under stats/ followed by the key query parameter; the stored
		// folder asserted below shows the service sends this uuid as that key.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("uuid", "key42").commit();
		mDebug = new File(Environment.getExternalStorageDirectory(), "thor/debug");
		mDebug.mkdirs();
		Files.write(new File(mDebug, "a.stat").toPath(), "first".getBytes());
		Files.write(new File(mDebug, "b.stat").toPath(), "second".getBytes());
		// Three files are created, but only two are stored and, with the server down, two remain,
		// so the empty one is removed without being uploaded.
		new File(mDebug, "empty.stat").createNewFile();
	}

	private void runService() {
		// Calls onHandleIntent directly on the created service, so the upload finishes on the test
		// thread before the assertions run.
		Robolectric.buildService(StatisticService.class).create().get().onHandleIntent(new Intent());
	}

	@Test
	public void filesAreUploadedUnderTheKeyAndDeleted() throws Exception {
		runService();
		File stored = new File(mVendor.mDir, "stats/key42");
		assertEquals("first", new String(Files.readAllBytes(new File(stored, "a.stat").toPath())));
		assertEquals("second", new String(Files.readAllBytes(new File(stored, "b.stat").toPath())));
		assertEquals(2, stored.list().length);
		assertEquals(0, mDebug.list().length);
	}

	@Test
	public void filesStayWhenTheVendorIsDown() {
		mVendor.mServer.stop(0);
		runService();
		assertEquals(2, mDebug.list().length);
	}

	@Test
	public void noDebugPathWhenTheDataFolderCannotBeMade() throws Exception {
		// External storage is pointed at a plain file, so no folder can be created beneath it.
		File plainFile = File.createTempFile("storage", "");
		ShadowEnvironment.setExternalStorageDirectory(plainFile.toPath());
		assertEquals("", Utils.getAppDebugPath());
		assertFalse(new File("/debug").exists());
	}
}
