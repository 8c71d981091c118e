/*
 * Plays streamed music through a single MediaPlayer and short sounds through a SoundPool, keeping
 * both in static fields so the static methods can be called without an instance. The constructor
 * must run first: it stores the activity, sends the hardware volume keys to the music stream and
 * sizes the SoundPool from the native channel count. soundLoad and soundPlay rely on those fields.
 * musicStarted_ and musicPaused_ record the music state, and musicPlay, musicPause, musicResume
 * and musicStop keep them in step.
 */
package uk.co.rentanix.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.io.IOException;

import uk.co.rentanix.io.CLfileManager;
import uk.co.rentanix.snowman2014.library.libActivity;
import uk.co.rentanix.util.CLlog;

public class CLaudioSystem {

	private static final String TAG = "audioSystem";

	// music
	public static MediaPlayer mediaPlayer_ = null;
	public static String currentMusic_;
	public static boolean musicStarted_ = false;
	public static boolean musicPaused_ = false;

	// sounds
	public static SoundPool sounds_;

	private static libActivity activity_;
	
	public CLaudioSystem(Context context, libActivity activity) {
		activity_ = activity;

		activity_.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		int numChannels = nativeGetMaxSoundChannels();
		sounds_ = new SoundPool(numChannels, AudioManager.STREAM_MUSIC, 0);
		CLlog.d(TAG, "[java] CLaudioSystem initialise sound pool with "
				+ numChannels);

	}

	public static boolean musicPlay(String fname, boolean loop) {
		CLlog.v(TAG, "musicPlay " + fname);
		boolean success = false;
		try {
			// The flag is checked first, so a null currentMusic_ is never dereferenced before
			// music has started. If the same file is asked for again, it resumes instead of
			// restarting; if it is already playing, musicResume does nothing.
			if (musicStarted_ && currentMusic_.equals(fname)) {
				musicResume();
				success = true;
			} else {
				// The old player is stopped and released before a new one is built, so only one
				// player ever holds the audio.
				musicStop();

				if (mediaPlayer_ != null) {
					mediaPlayer_.release();
					mediaPlayer_ = null;
				}

				CLfileManager fileManager = libActivity.getFileManager();

				AssetFileDescriptor fd = fileManager.getAssetFileDescriptor(fname);
				if (fd != null) {
					currentMusic_ = fname;

					mediaPlayer_ = new MediaPlayer();
					mediaPlayer_.setDataSource(fd.getFileDescriptor(),
							fd.getStartOffset(), fd.getLength());
					// MediaPlayer keeps its own reference after setDataSource, so the descriptor
					// can be closed straight away.
					fd.close();
					mediaPlayer_.setLooping(loop);
					// prepare blocks until the player is ready, so start can follow it at once.
					mediaPlayer_.prepare();
					mediaPlayer_.start();

					musicStarted_ = true;
					musicPaused_ = false;

					success = true;

				}else{
					// With no asset, the name is cleared and the method returns false.
					currentMusic_ = "";
				}
			}
		} catch (IOException e) {
			CLlog.v(TAG, "failed to play " + fname);
		}
		return success;
	}

	public static void musicPause() {
		if (musicStarted_ && !musicPaused_) {
			if (mediaPlayer_ != null) {
				mediaPlayer_.pause();
				musicPaused_ = true;
			}
		}
	}

	public static void musicResume() {
		if (musicStarted_ && musicPaused_) {
			if (mediaPlayer_ != null) {
				mediaPlayer_.start();
				musicPaused_ = false;
			}
		}
	}

	public static void musicStop() {
		if (mediaPlayer_ != null) {
			CLlog.v(TAG, "Stop music");
			musicVolume(0.0f);
			mediaPlayer_.stop();
		}
		// This is cleared even when there is no player. musicPaused_ is left unchanged, and the
		// next successful musicPlay resets it.
		musicStarted_ = false;
	}

	public static void musicVolume(float v) {
		if (mediaPlayer_ != null) {
			mediaPlayer_.setVolume(v, v);
		}
	}

	public static int soundLoad(String fname) {
		CLlog.v(TAG, "sound_load " + fname);

		// Stays -1 if the asset can't be opened. Unlike musicPlay, this reads from the activity's
		// assets directly.
		int sid = -1;
		AssetManager am = activity_.getAssets();
		try {

			AssetFileDescriptor fd = am.openFd(fname);

			// Priority 1. SoundPool loads asynchronously, so the id comes back before the sample
			// is ready.
			sid = sounds_.load(fd.getFileDescriptor(), fd.getStartOffset(),
					fd.getLength(), 1);
			fd.close();
			CLlog.v(TAG, "Loaded soundid " + sid);

		} catch (IOException e) {
			CLlog.v(TAG, "failed to load " + fname);
		}

		return sid;
	}

	public static int soundPlay(final int sid, final float v,
			final float pitch, final boolean loop) {
		CLlog.v(TAG, "playing sound " + sid);

		// The same volume goes to both channels at priority 0. A loop value of -1 repeats forever
		// and 0 plays once. A result of 0 means no stream was started.
		int streamID = sounds_.play(sid, v, v, 0, loop ? -1 : 0, pitch);
		if (streamID == 0) {
			CLlog.v(TAG, "failed to play sound");
		}
		return streamID;
	}

	/**
	 * This and the stream methods below are instance methods, unlike the rest of the class, but
	 * they act on the shared static pool.
	 */
	public void soundPause(int streamID) {
		sounds_.pause(streamID);
	}

	public void soundStop(int streamID) {
		sounds_.stop(streamID);
	}

	public void soundResume(int streamID) {
		sounds_.resume(streamID);
	}

	public void soundSetPitch(int streamID, float pitch) {
		sounds_.setRate(streamID, pitch);
	}

	public void soundSetVolume(int streamID, float volume) {
		sounds_.setVolume(streamID, volume, volume);
	}

	private static native int nativeGetMaxSoundChannels();

}
