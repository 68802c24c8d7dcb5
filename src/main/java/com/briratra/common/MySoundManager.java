/*
 * Plays looping background music through one MediaPlayer and short sound effects through a
 * SoundPool. The constructor creates the player, but init must run before loadSoundfile or play,
 * because both use mSoundPool and it stays null until then. playMusic and stopMusic share
 * mLoadedMusic so that a request for the track already playing does not restart it. shutdown stops
 * and releases the player, while release frees only the pool.
 */
package com.briratra.common;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import com.briratra.thor.R;

import java.io.IOException;

public class MySoundManager implements MediaPlayer.OnErrorListener {
	private static final String TAG = "thor";
	/**
	 * Music ids accepted by playMusic; its switch maps each one to one raw resource.
	 */
	public final int MUSIC_SET_0a = 0;
	public final int MUSIC_SET_0b = 1;
	public final int MUSIC_SET_0c = 2;
	public final int MUSIC_SET_1 = 3;

	private AssetManager mAssets;
	
	public SoundPool mSoundPool = null;
	private Activity mActivity;

	MediaPlayer mMediaPlayer;
	/**
	 * Id of the track last started by playMusic, or -1 when none; it is compared only while the
	 * player is playing.
	 */
	int mLoadedMusic = -1;
	
	public MySoundManager(Activity activity) {
		mActivity = activity;
		mAssets = activity.getAssets();
		mMediaPlayer = new MediaPlayer(); 
		mMediaPlayer.setOnErrorListener(this);
	}

	public void shutdown() {
		stopMusic();
		try {
			mMediaPlayer.release();
		} 
		catch (Exception e) {
			Log.e(TAG, "Failed to release MediaPlayer");
		}
	}
	
	public void stopMusic() {
		if(mMediaPlayer.isPlaying()) {
			try {
				mMediaPlayer.stop();
			} 
			catch (Exception e) {
				Log.e(TAG, "Couldn't stop media player", e);
			}
		}
		
		// Cleared even when nothing was playing, so a later playMusic never treats the old track
		// as already loaded.
		mLoadedMusic = -1;
	}

	public void playMusic(int musicId) {
		int resId;

		switch(musicId) {
		case MUSIC_SET_0a:
			resId = R.raw.music_set_0a;
			break;
		case MUSIC_SET_0b:
			resId = R.raw.music_set_0b;
			break;
		case MUSIC_SET_0c:
			resId = R.raw.music_set_0c;
			break;
		case MUSIC_SET_1:
			resId = R.raw.music_set_1;
			break;
		default:
			Log.e(TAG, "Don't know music id " + musicId);
			return;
		}
		
		// Check if we're already playing the requested music
		if(mMediaPlayer.isPlaying()) {
			// The same id while playing returns without restarting; a different id stops the
			// current track first.
			if(mLoadedMusic == musicId) {
				// Already playing the requested music
				Log.d(TAG, "Already playing music " + musicId);
				return;
			}

			stopMusic();
		}

		// Open the sound resource
		AssetFileDescriptor afd = mActivity.getResources().openRawResourceFd(resId);
		if(afd == null) {
			Log.e(TAG, "Failed to find music for resource id " + resId);
		}
		else {
			try {
				// reset puts the player back into its idle state, so setDataSource is allowed
				// after an earlier track or a stop.
				mMediaPlayer.reset();
				// The raw resource is stored inside the package file, so the offset and length
				// pick its bytes out of the shared descriptor.
				mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				mMediaPlayer.prepare();
				mMediaPlayer.setLooping(true);
				mMediaPlayer.start();
				// Recorded only after start succeeds; on an exception the field keeps its previous
				// value.
				mLoadedMusic = musicId;
			} 
			catch (Exception e) {
				Log.e(TAG, "Failed load music", e);

			}
			finally {
				try {
					// Closed whether loading succeeded or not.
					afd.close();
				}
				catch(Exception x) {
					Log.e(TAG, "Couldn't close music fd", x);
				}
			}
		}
	}
	
	public void release() {
		if(mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
		}
	}
	
	public void init() {
		if(mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
		}
		
		// Allows up to three simultaneous streams on the music stream type; the last argument is
		// the sample-rate converter quality.
		mSoundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
	}

	public void play(int soundId) {
		// Full volume on both channels, priority 1, no loop and normal playback rate; soundId is
		// the value returned by loadSoundfile.
		mSoundPool.play(soundId, 1f, 1f, 1, 0, 1f);
	}

	public int loadSoundfile(String filename) {
		int sound = 0;
		try {
			AssetFileDescriptor afd = mAssets.openFd("audio/" + filename);
			// SoundPool loads asynchronously and returns 0 on failure; this method also returns 0
			// when the asset cannot be opened.
			sound = mSoundPool.load(afd, 1);
			afd.close();
			if(sound == 0) Log.e(TAG, "Failed to load sound, file: " + filename);
		} 
		catch(IOException io) {
			Log.e(TAG, "Failed to open sound file " + filename);
		}

		return sound;
	}
	
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "Error on MediaPlayer, what: " + what + ", extra: " + extra);
		// Returning false leaves the error unhandled, so MediaPlayer also calls any completion
		// listener.
		return false;
	}

	public void setMusicVolume(float scale) {
		try {
			// Applies the same scale to the left and right channels; MediaPlayer takes values from
			// 0.0 to 1.0.
			mMediaPlayer.setVolume(scale, scale);
		}
		catch(Exception e) {
			Log.e(TAG, "Failed to set volume", e);
		}
	}
}
