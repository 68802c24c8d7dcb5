/*
 * Background self-updater that asks a server whether a newer package exists, downloads it to
 * external storage and opens the system installer on it. run compiles the filename pattern and
 * then calls houseKeeping, checkForUpdate and installNewApk in that order; houseKeeping and
 * installNewApk read mVersionPattern, which run sets first. Packages are stored as a version
 * number followed by .apk, next to one temporary download name. The highest version above the
 * installed versionCode is offered for install only when its certificates cover this app's signing
 * certificates.
 */
package com.briratra.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.security.cert.Certificate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.acra.ErrorReporter;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpdaterThread extends Thread 
{
	public final String TAG = "thor";
	private MainActivity mActivity;
	/**
	 * Installed versionCode; it stays 0 if the package lookup in the constructor fails, and then
	 * houseKeeping deletes nothing and any numbered apk counts as newer.
	 */
	int mCurrentVersion = 0;
	private Pattern mVersionPattern; 

	final File sdPath = Environment.getExternalStorageDirectory();				
	final String appDataPath = sdPath.getPath() + "/thor";

	public UpdaterThread(MainActivity activity) {
		try {
			mActivity = activity;
			PackageManager pm = activity.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(activity.getPackageName(), 0);
			mCurrentVersion = packageInfo.versionCode;

			File file = new File(appDataPath);
			// mkdir creates only the last path element, so the external storage directory itself
			// must already exist.
			if(!file.exists() && !file.mkdir()) {
				Log.e(TAG, "Failed to make dir " + appDataPath);
			}
		}
		catch(PackageManager.NameNotFoundException nnfe) {
			ErrorReporter.getInstance().handleSilentException(nnfe);
			Log.e(TAG, "Thread fuck!", nnfe);
		}
	}

	public void run() {
		try {
			// Matches names such as 42.apk and captures 42; downloading.apk does not match, so
			// version checks ignore it.
			mVersionPattern = Pattern.compile("^([0-9]+)\\.apk$");
			houseKeeping();
			checkForUpdate();
			installNewApk();
		}
		catch (SocketException e) {
			Log.e(TAG, "Exception on update", e);
		}
		catch (ConnectTimeoutException e) {
			Log.e(TAG, "Exception on update", e);

		} 
		catch (Exception e) {
			ErrorReporter.getInstance().handleSilentException(e);
			Log.e(TAG, "UpdaterThread not successful", e);
		}
	}

	private void houseKeeping() {
		File dir = new File(appDataPath);
		String[] files = dir.list();
		if(files == null) {
			Log.e(TAG, "Null file list in " + appDataPath);
		}
		else {
			for(int i=0; i < files.length; i++) {
				String filename = files[i];
				int version = getFileVersion(filename);
				// Removes packages no newer than the installed app: with versionCode 12, 11.apk
				// and 12.apk are deleted and 13.apk stays.
				if(version > 0 && version <= mCurrentVersion) {
					File f = new File(appDataPath + "/" + filename);
					Log.d(TAG, "Deleting " + filename);
					f.delete();
				}
			}
		}
	}

	private int getFileVersion(String filename) {
		Matcher m = mVersionPattern.matcher(filename);
		if(!m.find()) {
			Log.i(TAG, "No match on " + filename);
			return 0;
		}
		// The group holds digits only, but a very long number overflows int and parseInt throws
		// NumberFormatException.
		return Integer.parseInt(m.group(1));
	}

	private void checkForUpdate() throws Exception {
		String url = "http://www.appvendor.example/update/thor?v=" + mCurrentVersion;
		String result = httpGetLine(url);
		result = result.trim();
		// A reply starting with http is taken as the package URL; any other reply means there is
		// no update.
		if(result.startsWith("http")) {
			downloadUpdate(result);
		}
		else {
			Log.d(TAG, "Not downloading anything, server responded with \"" + result + "\"");
		}
	}

	void installNewApk() {
		File dir = new File(appDataPath);
		String[] files = dir.list();
		if(files == null) {
			Log.e(TAG, "No list in " + appDataPath);
		}
		else {
			int max_version=0;
			String max_filename=null;
			for(int i=0; i < files.length; i++) {
				int version = getFileVersion(files[i]);
				// The strict comparison keeps the first of several names with equal versions, for
				// example 07.apk and 7.apk.
				if(version > max_version) {
					max_filename = files[i];
					max_version = version;
				}
			}

			// Install update if we find a newer apk
			if(max_version > mCurrentVersion) {
				File apkFile = new File(appDataPath + "/" + max_filename);
				// An apk whose certificates do not match is deleted, so later runs do not offer it
				// again.
				if(!isSignedLikeThisApp(apkFile)) {
					Log.e(TAG, "Signature of " + apkFile.getPath() + " does not match installed app");
					apkFile.delete();
					return;
				}
				Uri packageUri = Uri.fromFile(apkFile);
				Log.d(TAG, "Path: " + packageUri.getEncodedPath());
				// VIEW with the package-archive MIME type hands the file to the system installer.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(packageUri , "application/vnd.android.package-archive");
				mActivity.startActivity(intent);
			}
		}
	}

	private boolean isSignedLikeThisApp(File apk) {
		try {
			PackageInfo own = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), PackageManager.GET_SIGNATURES);
			if(own.signatures == null || own.signatures.length == 0) {
				return false;
			}
			JarFile jar = new JarFile(apk);
			try {
				JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
				if(entry == null) {
					return false;
				}
				// Certificates are only available after the entry has been read completely
				InputStream in = jar.getInputStream(entry);
				byte[] buf = new byte[8*1024];
				// Reads to the end of the stream and discards the bytes.
				while(in.read(buf, 0, buf.length) >= 0) {
				}
				in.close();
				Certificate[] certs = entry.getCertificates();
				if(certs == null || certs.length == 0) {
					return false;
				}
				// Each signature of the installed app must equal some certificate of the entry,
				// compared as encoded bytes; extra certificates in the apk are allowed.
				for(Signature sig : own.signatures) {
					boolean found = false;
					for(Certificate cert : certs) {
						if(java.util.Arrays.equals(sig.toByteArray(), cert.getEncoded())) {
							found = true;
							break;
						}
					}
					if(!found) {
						return false;
					}
				}
				return true;
			}
			finally {
				jar.close();
			}
		}
		catch(Exception e) {
			Log.e(TAG, "Failed to verify " + apk.getPath(), e);
			// Any failure to open or read the archive counts as a mismatch.
			return false;
		}
	}

	private boolean isWifiEnabled() {
		WifiManager wifiManager = (WifiManager)mActivity.getSystemService(Context.WIFI_SERVICE);
		// True only when Wi-Fi is on and the connection reports a non-zero IP address.
		if(wifiManager.isWifiEnabled() && wifiManager.getConnectionInfo() != null && wifiManager.getConnectionInfo().getIpAddress() != 0) {
			return true;
		}
		return false;
	}

	void downloadUpdate(String url) throws Exception {
		HttpEntity resEntity = httpGet(url);
		
		// Extract filename from url
		String[] url_parts = url.split("/");
		if(url_parts.length<1) throw new Exception("No filename could be extracted from url: " + url);
		// The last URL segment becomes the stored name, so a URL ending in /15.apk is saved as
		// 15.apk, which the version pattern then recognizes.
		final String filename = appDataPath + "/" + url_parts[url_parts.length-1];
		// Data goes to a fixed temporary name first, so a partial download never matches the
		// version pattern.
		final String temp_filename = appDataPath + "/downloading.apk";
		
		InputStream inStream = resEntity.getContent();
		File outFile = new File(temp_filename);
		if(outFile.exists()) {
			if(!outFile.delete()) {
				throw new Exception("Failed to delete downloading.apk");
			}
			Log.i(TAG, "Deleted already existing temporary file: " + outFile.getPath());
		}
		
		FileOutputStream fileOS = new FileOutputStream(outFile);
		try {
			int buffer_size = 8*1024;
			byte[] buffer = new byte[buffer_size];
			int num_read;
			// read returns -1 at the end of the stream and ends the copy; a read of 0 bytes writes
			// nothing.
			while((num_read = inStream.read(buffer, 0, buffer_size)) >= 0) {
				fileOS.write(buffer, 0, num_read);
			}
		}
		finally {
			fileOS.close();
			inStream.close();
		}

		// Make sure response is fully consumed
		resEntity.consumeContent();
		
		// Finally, rename temp file to "real" apk file
		File apkFile = new File(filename);
		// The rename happens only after the full copy, so the numbered apk that installNewApk sees
		// is complete.
		if(!outFile.renameTo(apkFile)) {
			throw new Exception("Failed to rename " + outFile.getPath() + " to " + apkFile.getPath());
		}
		return;
	}
	
	private HttpEntity httpGet(String url) throws Exception {
		HttpGet httpGet = new HttpGet(url);  
		Log.i(TAG, "Executing request " + httpGet.getRequestLine());

		// A new client is created for each request, so checkForUpdate and downloadUpdate each get
		// their own.
		HttpClient httpClient = new DefaultHttpClient();
		HttpResponse response = httpClient.execute(httpGet);
		HttpEntity resEntity = response.getEntity();
		Log.i(TAG, "HTTP Response status: " + response.getStatusLine());
		int http_result = response.getStatusLine().getStatusCode();
		// Any status other than 200 throws, and run then logs and reports it.
		if(http_result != HttpStatus.SC_OK) {
			throw new Exception("Unexpected status code in initial request: " + http_result);
		}
		if(resEntity == null) {
			throw new Exception("No reply from server");
		}
		return resEntity;
	}
	
	private String httpGetLine(String url) throws Exception {
		HttpEntity resEntity = httpGet(url);
		InputStream inStream = resEntity.getContent();
		BufferedReader rd = new BufferedReader(new InputStreamReader(inStream));
		String dataFromServer = "";
		String line;
		while ((line = rd.readLine()) != null) {
			dataFromServer += line + "\n";
		}

		// Make sure response is fully consumed
		resEntity.consumeContent();
		return dataFromServer;
	}
}
