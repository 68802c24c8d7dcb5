/*
 * Main screen. On creation it shows the main layout, sets up the sound manager, starts the
 * update-check thread and starts the statistics service. Music set 0a plays while the activity is
 * in the foreground and stops on pause. The sound manager is shut down and released on destroy.
 */
package com.briratra.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.briratra.thor.R;

public class MainActivity extends Activity {
	MySoundManager mSoundManager;
	UpdaterThread mUpdaterThread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		mSoundManager = new MySoundManager(this);
		mSoundManager.init();

		mUpdaterThread = new UpdaterThread(this);
		mUpdaterThread.start();
		startService(new Intent(this, StatisticService.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		mSoundManager.playMusic(mSoundManager.MUSIC_SET_0a);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mSoundManager.stopMusic();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mSoundManager.shutdown();
		mSoundManager.release();
	}
}
