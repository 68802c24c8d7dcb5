/*
 * Robolectric tests of MySoundManager. They cover music on its MediaPlayer (data source, looping,
 * volume, switching, stopping, shutdown), repeated or unknown music ids, and sound effects loaded
 * from assets into its SoundPool. A custom shadow and a file-descriptor transform turn opened
 * resources and assets into plain strings, so the tests can check which file was used.
 */
package com.briratra.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;

import com.briratra.thor.R;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MySoundManagerTest.ShadowAssetSoundPool.class)
public class MySoundManagerTest {
	/** Robolectric leaves SoundPool.load(AssetFileDescriptor) unshadowed: this loads it as a path named by its length */
	@Implements(SoundPool.class)
	public static class ShadowAssetSoundPool extends ShadowSoundPool {
		@Implementation
		protected int load(AssetFileDescriptor afd, int priority) {
			return load("asset of " + afd.getLength(), priority);
		}
	}

	private Activity mActivity;
	private MySoundManager mSound;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Robolectric names every file-descriptor data source through this transform; keeping only
		// the offset means a raw resource is identified by its start offset in the packaged
		// resources.
		DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
		mActivity = Robolectric.buildActivity(Activity.class).get();
		mSound = new MySoundManager(mActivity);
	}

	private DataSource raw(int resId) {
		// Must build the name exactly as the transform in setUp does, or the data-source
		// comparisons fail.
		return DataSource.toDataSource("offset " + mActivity.getResources().openRawResourceFd(resId).getStartOffset());
	}

	private boolean logged(String text) {
		return ShadowLog.getLogsForTag("thor").stream().anyMatch(l -> l.msg.equals(text));
	}

	@Test
	public void musicPlaysLoopingSwitchesAndStops() {
		MediaPlayer player = mSound.mMediaPlayer;
		mSound.playMusic(mSound.MUSIC_SET_0b);
		assertEquals(raw(R.raw.music_set_0b), shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());

		mSound.playMusic(mSound.MUSIC_SET_1);
		assertEquals(raw(R.raw.music_set_1), shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());

		mSound.setMusicVolume(0.25f);
		assertEquals(0.25f, shadowOf(player).getLeftVolume(), 0);
		mSound.stopMusic();
		assertFalse(player.isPlaying());

		mSound.playMusic(mSound.MUSIC_SET_0c);
		mSound.shutdown();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void playingSetIsNotRestartedAndUnknownIdIsIgnored() {
		mSound.playMusic(mSound.MUSIC_SET_0a);
		// Moves the main looper's clock forward two seconds, so the playing shadow player's
		// position reaches 2000 ms. The second request for the same set must leave it there rather
		// than restart from 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		mSound.playMusic(mSound.MUSIC_SET_0a);
		assertEquals(2000, mSound.mMediaPlayer.getCurrentPosition());

		// An id the manager does not know is logged and otherwise ignored: the loaded set and the
		// position stay as they were.
		mSound.playMusic(7);
		assertTrue(logged("Don't know music id 7"));
		assertEquals(mSound.MUSIC_SET_0a, mSound.mLoadedMusic);
		assertEquals(2000, mSound.mMediaPlayer.getCurrentPosition());
	}

	@Test
	public void effectLoadsFromAssetsAndPlays() {
		mSound.init();
		int sound = mSound.loadSoundfile("click.wav");
		mSound.play(sound);
		ShadowSoundPool pool = shadowOf(mSound.mSoundPool);
		// The custom shadow registered the asset as "asset of " plus its length, so the expected
		// path is rebuilt from the length of the test copy of click.wav.
		assertTrue(pool.wasPathPlayed("asset of " + new File("src/test/assets/audio/click.wav").length()));
		mSound.release();
		assertNull(mSound.mSoundPool);
	}

	@Test
	public void missingSoundFileGivesZero() {
		mSound.init();
		// A file that cannot be opened gives sound id 0 and a log line instead of an exception.
		assertEquals(0, mSound.loadSoundfile("missing.wav"));
		assertTrue(logged("Failed to open sound file missing.wav"));
	}
}
