/*
 * Background worker that uploads each non-empty file in the app's debug directory to a statistics
 * endpoint and deletes it once the server acknowledges it. onHandleIntent puts the stored uuid
 * preference into the upload URL and creates one HTTP client. send then posts each file as a
 * multipart part and reports success only when the reply body starts with "1". Empty files are
 * deleted without upload, and files whose upload fails stay for a later run.
 */
package com.briratra.common;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class StatisticService extends IntentService {
	private String mUUID;
	private String mStatFileURL;
	private DefaultHttpClient mHttpClient;
	private SharedPreferences mPreferences;

	public StatisticService() {
		super("StatisticsService");
	}

	protected void onHandleIntent(Intent intent) {
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Falls back to the literal NotSet when no uuid has been stored, so uploads still carry a
		// key.
		mUUID = mPreferences.getString("uuid", "NotSet");
		mStatFileURL = "http://www.appvendor.example/spikie/StatFile?key=" + mUUID;

		mHttpClient = new DefaultHttpClient();

		String debugPath = Utils.getAppDebugPath();
		File dir = new File(debugPath);
		String[] files = dir.list();
		if(files == null) {
			Log.e("thor", "Null file list in " + debugPath);
		}
		else {
			for(int i=0; i < files.length; i++) {
				String filename = files[i];
				File file = new File(debugPath + "/" + filename);
				// Zero-length files are removed without contacting the server.
				if(file.length() == 0) {
					file.delete();
				}
				else if(send(file)) {
					file.delete();
				}
			}
		}
	}

	private boolean send(File f) {
		boolean successfulUpload = false;
		try {
			HttpPost httpPost = new HttpPost(mStatFileURL);
			FileBody fileBody = new FileBody(f);
			MultipartEntity reqEntity = new MultipartEntity();
			// The server receives the file under the form field name statfile.
			reqEntity.addPart("statfile", fileBody);
			httpPost.setEntity(reqEntity);

			Log.d("thor", "Executing request  " + httpPost.getRequestLine());
			HttpResponse response = mHttpClient.execute(httpPost);
			HttpEntity resEntity = response.getEntity();
			if(resEntity == null) {
				throw new IOException("No reply from server ?");
			}
			Log.i("thor", "HTTP Response status: " + response.getStatusLine());
			Log.i("thor", "Response content length: " + resEntity.getContentLength());
			Log.d("thor", "Chunked?: " + resEntity.isChunked());

			BufferedReader rd = new BufferedReader(new InputStreamReader(resEntity.getContent()));
			String dataFromServer = "";
			String line;
			// Each line is joined back with a newline, so the startsWith check below sees the
			// first character of the body.
			while ((line = rd.readLine()) != null) {
				dataFromServer += line + "\n";
			}
			dataFromServer.trim();

			Log.d("thor", dataFromServer);
			
			// Make sure the response body is fully consumed
			resEntity.consumeContent();

			// All good if the reply starts with 1
			if(dataFromServer.startsWith("1")) {
				successfulUpload = true;
			}
		}
		catch(Exception e) {
			Log.e("thor", "Failed to upload file", e);
		}			

		return successfulUpload;
	}
}
