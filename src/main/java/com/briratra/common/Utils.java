/*
 * Finds the app's folders on external storage, creating them when they are absent and returning an
 * empty string when creation fails. The debug folder sits inside the data folder, so its lookup
 * first makes sure the parent exists and returns empty when the parent lookup does.
 */
package com.briratra.common;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class Utils {
	public static String getAppDataPath() {
		String appDataPath = Environment.getExternalStorageDirectory().getPath() + "/thor";
		File file = new File(appDataPath);
		if(!file.exists() && !file.mkdir()) {
			Log.e("thor", "Failed to make dir " + appDataPath);
			appDataPath = "";
		}
		return appDataPath;
	}
	public static String getAppDebugPath() {
		String appDataPath = Utils.getAppDataPath();
		if(appDataPath == null || appDataPath.isEmpty()) {
			return "";
		}
		
		appDataPath = appDataPath + "/debug";
		File file = new File(appDataPath);
		if(!file.exists() && !file.mkdir()) {
			Log.e("thor", "Failed to make dir " + appDataPath);
			appDataPath = "";
		}
		return appDataPath;		
	}
	
    /**
     * Implemented in native code; its native library must be loaded before this method is called.
     */
    public static native boolean catchCrashes();
}
