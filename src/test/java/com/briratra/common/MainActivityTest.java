/*
 * Robolectric test that takes MainActivity through create, start and resume. It checks the
 * greeting text, the music that is playing, the update check's log line and the started statistics
 * service, with VendorRule's server answering the update request.
 */
package com.briratra.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.briratra.thor.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule
	public VendorRule mVendor = new VendorRule();

	@Test
	public void startShowsHelloPlaysMusicChecksForUpdateAndStartsStatistics() throws Exception {
		// Robolectric's MediaPlayer shadow needs media info for a data source before it can
		// prepare and play it; here every source is a 60-second track with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals("Hello, Thor!", ((TextView)activity.findViewById(R.id.txtView)).getText().toString());
		assertTrue(activity.mSoundManager.mMediaPlayer.isPlaying());
		assertEquals(activity.mSoundManager.MUSIC_SET_0a, activity.mSoundManager.mLoadedMusic);
		// The update check runs on its own thread, so the test joins it first; otherwise the log
		// assertion could run before the reply arrives.
		activity.mUpdaterThread.join();
		// VendorRule leaves update/thor empty, so the server's best version stays at the v
		// parameter and it answers "No update above" that value; the 10 is therefore the installed
		// version the thread sent.
		assertTrue(ShadowLog.getLogsForTag("thor").stream().anyMatch(l -> l.msg.contains("server responded with \"No update above 10\"")));
		assertEquals(StatisticService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}
}
