package com.obvanex.appcloud.core.appui;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.node.Constants;

/**
 * Plays one whisper (悄悄话) voice clip at a time; when a clip ends or is stopped or replaced, runs the page
 * function named by its closePretab so the page can close that clip's playing state.
 */
public final class WhisperPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {

	private static final String TAG = "WhisperPlayer";

	private final AppcloudActivity activity;
	private MediaPlayer mediaPlayer;
	private String url;
	private String closePretab;

	public WhisperPlayer(AppcloudActivity activity) {
		this.activity = activity;
	}

	/** Plays the clip at url (any clip playing is stopped first). */
	public final synchronized void play(String url, String closePretab) {
		// Stopping first runs the previous clip's closePretab before the new one is stored below.
		pause();
		this.url = url;
		this.closePretab = closePretab;
		// An empty url still counts: the old clip is stopped and nothing new starts.
		if (url == null || url.length() == 0) {
			return;
		}
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setDataSource(url);
			// Asynchronous; playback begins in onPrepared.
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e(TAG, "play " + url, e);
			finish();
		}
	}

	/** Stops the clip playing, if any. */
	public final synchronized void pause() {
		if (mediaPlayer != null) {
			finish();
		}
	}

	@Override
	public synchronized void onPrepared(MediaPlayer mp) {
		// Callbacks from a player already replaced or released are ignored.
		if (mp == mediaPlayer) {
			mp.start();
		}
	}

	@Override
	public synchronized void onCompletion(MediaPlayer mp) {
		if (mp == mediaPlayer) {
			finish();
		}
	}

	@Override
	public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "error " + what + "/" + extra + " " + url);
		if (mp == mediaPlayer) {
			finish();
		}
		// Returning true marks the error handled, so onCompletion is not called for it as well.
		return true;
	}

	private void finish() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// Taken and cleared first, so each closePretab runs at most once.
		final String callback = closePretab;
		closePretab = null;
		if (callback != null && callback.length() > 0) {
			// The page script runs on the UI thread; this can be reached from media player
			// callbacks.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.layoutManager.executeScript(Constants.JS_PREFIX + callback + "()");
				}
			});
		}
	}
}
