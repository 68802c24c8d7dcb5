/*
 * Initialises ACRA when the application process starts. ACRA takes its settings (report target,
 * toast mode and toast text) from the annotation on this class.
 */
package com.briratra.common;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

import com.briratra.thor.R;

@ReportsCrashes(formKey = "", formUri = "http://www.appvendor.example/crash/thor", mode = ReportingInteractionMode.TOAST, resToastText = R.string.crash_toast_text)
public class MyApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		ACRA.init(this);
	}
}
