/*
 * Robolectric tests of UpdaterThread against VendorRule's server. An apk newer than the installed
 * version is downloaded into thor on external storage. It is kept and opened with the package
 * installer only if it is signed with the app's certificate, and older apks there are removed.
 * Keys and signed apks come from the JDK's keytool and jarsigner, and run() is called directly so
 * each test runs synchronously.
 */
package com.briratra.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdaterThreadTest {
	@Rule
	public VendorRule mVendor = new VendorRule();
	private MainActivity mActivity;
	private File mThor;

	@Before
	public void setUp() throws Exception {
		mActivity = Robolectric.buildActivity(MainActivity.class).get();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(keystore("app")), "secret".toCharArray());
		// Gives the app's package info the certificate from the "app" keystore, so an apk signed
		// with that key matches the app and one signed with "other" does not.
		shadowOf(mActivity.getPackageManager()).getInternalMutablePackageInfo(mActivity.getPackageName()).signatures = new Signature[] { new Signature(keys.getCertificate("thor").getEncoded()) };
		mThor = new File(Environment.getExternalStorageDirectory(), "thor");
	}

	private static File keystore(String name) throws Exception {
		// Keystores are named after the process id, so tests in one JVM reuse each generated key
		// pair and the app's certificate matches the apks signed in every test.
		File store = new File(System.getProperty("java.io.tmpdir"), "thor-" + ProcessHandle.current().pid() + "-" + name + ".p12");
		if(!store.exists()) {
			exec("keytool", "-genkeypair", "-keystore", store.getPath(), "-storepass", "secret", "-alias", "thor", "-dname", "CN=" + name, "-keyalg", "EC");
		}
		return store;
	}

	private static void exec(String tool, String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = System.getProperty("java.home") + "/bin/" + tool;
		System.arraycopy(args, 0, command, 1, args.length);
		// Runs the tool from the current JDK with the test's own output streams and fails the test
		// unless it exits with 0.
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	/** Puts the vendor's <version>.apk, a jar holding AndroidManifest.xml signed with the named key */
	private File vendorApk(int version, String key) throws Exception {
		File apk = new File(mVendor.mDir, "update/thor/" + version + ".apk");
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(apk));
		jar.putNextEntry(new ZipEntry("AndroidManifest.xml"));
		jar.write(("version " + version).getBytes());
		jar.close();
		exec("jarsigner", "-keystore", keystore(key).getPath(), "-storepass", "secret", apk.getPath(), "thor");
		return apk;
	}

	@Test
	public void newerApkSignedLikeTheAppIsDownloadedAndInstalled() throws Exception {
		File apk = vendorApk(11, "app");
		mThor.mkdirs();
		// These older apks must be gone afterwards, since the listing below expects only 11.apk.
		new File(mThor, "9.apk").createNewFile();
		new File(mThor, "10.apk").createNewFile();

		new UpdaterThread(mActivity).run();

		assertArrayEquals(new String[] { "11.apk" }, mThor.list());
		assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(new File(mThor, "11.apk").toPath()));
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertEquals(Uri.fromFile(new File(mThor, "11.apk")), intent.getData());
	}

	@Test
	public void nothingNewerMeansNothingDownloaded() throws Exception {
		// The newest apk offered equals the installed version sent as v, so the server answers
		// that there is no update.
		vendorApk(10, "app");
		new UpdaterThread(mActivity).run();
		// list() gives null for a missing folder, so this also requires the thread to have created
		// thor even though nothing was fetched.
		assertEquals(0, mThor.list().length);
		assertNull(shadowOf(mActivity).getNextStartedActivity());
	}

	@Test
	public void apkSignedWithAnotherKeyIsDeleted() throws Exception {
		vendorApk(11, "other");
		new UpdaterThread(mActivity).run();
		assertFalse(new File(mThor, "11.apk").exists());
		assertNull(shadowOf(mActivity).getNextStartedActivity());
	}

	@Test
	public void non200AnswerReachesTheVendorAsSilentReport() throws Exception {
		// Without the app folder the server answers the version request with 404. The report of it
		// reaches crashes/ only some time later, so the loop polls up to 100 times at 100 ms,
		// about ten seconds.
		new File(mVendor.mDir, "update/thor").delete();
		new UpdaterThread(mActivity).run();
		File crashes = new File(mVendor.mDir, "crashes");
		for(int i = 0; i < 100 && crashes.list() == null; i++) {
			Thread.sleep(100);
		}
		String report = new String(Files.readAllBytes(crashes.listFiles()[0].toPath()));
		// The report body is form-encoded, so spaces appear as + and the colon as %3A.
		assertTrue(report, report.contains("Unexpected+status+code+in+initial+request%3A+404"));
	}
}
