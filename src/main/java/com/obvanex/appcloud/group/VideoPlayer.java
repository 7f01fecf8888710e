package com.obvanex.appcloud.group;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.SeekBar;

import com.obvanex.appcloud.activity.AppcloudActivity;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Plays a video URL with a MediaPlayer on a SurfaceView; the seek bar follows the position and
 * seeks when dragged, and progress is reported once a second on the main thread.
 */
public class VideoPlayer implements SurfaceHolder.Callback, SeekBar.OnSeekBarChangeListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

	/** Receives "IDLE" until the video is playable, then the current time as formatTime text. */
	public interface ProgressListener {
		void onProgress(String s);
	}

	public MediaPlayer mediaPlayer;
	private final SurfaceHolder surfaceHolder;
	private final SeekBar seekBar;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private ProgressListener progressListener;
	private MediaPlayer.OnErrorListener errorListener;
	private Timer timer;
	private String url;
	private boolean surfaceReady = false;
	private boolean prepared = false;
	private boolean released = false;

	public VideoPlayer(SurfaceView surfaceView, SeekBar seekBar) {
		this.seekBar = seekBar;
		this.surfaceHolder = surfaceView.getHolder();
		this.surfaceHolder.addCallback(this);
		this.seekBar.setOnSeekBarChangeListener(this);
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnErrorListener(this);
	}

	public final void setOnProgressListener(ProgressListener listener) {
		progressListener = listener;
	}

	/** Told of load and playback errors (what, extra as MediaPlayer reports them). */
	public final void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		errorListener = listener;
	}

	/** "mm:ss", or "h:mm:ss" from one hour on. */
	public static String formatTime(int ms) {
		// Negative times count as 0. 65 000 ms gives "01:05", and 3 725 000 ms gives "1:02:05".
		int total = Math.max(0, ms) / 1000;
		int hours = total / 3600;
		int minutes = (total % 3600) / 60;
		int seconds = total % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%02d:%02d", minutes, seconds);
	}

	/** Loads url and starts playing it once prepared; progress reports run from now on. */
	public final void play(String url) {
		if (released) {
			return;
		}
		this.url = url;
		prepared = false;
		try {
			// setDataSource needs the idle state, so reset comes first, also on the first play.
			mediaPlayer.reset();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// Without a surface yet, surfaceCreated attaches the display later.
			if (surfaceReady) {
				mediaPlayer.setDisplay(surfaceHolder);
			}
			mediaPlayer.setDataSource(url);
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			// A failed setup is reported like a player error, and the progress timer is not
			// started.
			onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
			return;
		}
		// The timer starts before preparation ends, so the listener hears "IDLE" until onPrepared.
		startTimer();
	}

	public final boolean isPlaying() {
		return prepared && !released && mediaPlayer.isPlaying();
	}

	public final void start() {
		if (prepared && !released) {
			mediaPlayer.start();
		}
	}

	public final void pause() {
		if (isPlaying()) {
			mediaPlayer.pause();
		}
	}

	/** Stops playback and the progress reports. */
	public final void stop() {
		stopTimer();
		if (prepared && !released) {
			mediaPlayer.stop();
		}
		prepared = false;
	}

	/** Frees the MediaPlayer; the player can't be used afterwards. */
	public final void release() {
		stopTimer();
		if (!released) {
			released = true;
			prepared = false;
			surfaceHolder.removeCallback(this);
			mediaPlayer.release();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// A preparation finishing after release must not start the freed player.
		if (released) {
			return;
		}
		prepared = true;
		mp.start();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		prepared = false;
		stopTimer();
		if (errorListener != null) {
			errorListener.onError(mp, what, extra);
		}
		// Returning true tells MediaPlayer the error is handled.
		return true;
	}

	/** The first time the surface is ready, message 1 asks the page's handler to play its URL. */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		if (released) {
			return;
		}
		mediaPlayer.setDisplay(holder);
		// Sent only while no URL has been played. A surface recreated later just reattaches the
		// display.
		if (url == null && AppcloudActivity.mainHandler != null) {
			AppcloudActivity.mainHandler.sendEmptyMessage(1);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
		if (!released) {
			// The display is detached while the surface is gone, and reattached in surfaceCreated.
			mediaPlayer.setDisplay(null);
		}
	}

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		if (fromUser && prepared && !released && bar.getMax() > 0) {
			// The long math avoids int overflow. With max 1000, progress 250 and duration 200 000
			// ms, it seeks to 50 000 ms.
			mediaPlayer.seekTo((int) ((long) mediaPlayer.getDuration() * progress / bar.getMax()));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {
	}

	private void startTimer() {
		if (timer != null) {
			return;
		}
		// A daemon timer thread. Each tick is posted to the main thread because it touches the
		// seek bar and the listener.
		timer = new Timer(true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				mainHandler.post(new Runnable() {
					public void run() {
						reportProgress();
					}
				});
			}
		}, 0, 1000);
	}

	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/** Moves the seek bar to the position and tells the listener; "IDLE" while not yet playable. */
	private void reportProgress() {
		// A tick posted just before stopTimer still arrives, and timer == null drops it.
		if (released || timer == null) {
			return;
		}
		if (!prepared) {
			if (progressListener != null) {
				progressListener.onProgress("IDLE");
			}
			return;
		}
		int position = mediaPlayer.getCurrentPosition();
		int duration = mediaPlayer.getDuration();
		// Skipped while the bar is pressed, so it doesn't jump under the finger.
		if (duration > 0 && !seekBar.isPressed()) {
			// With max 100, position 30 000 ms and duration 120 000 ms, the progress is 25.
			seekBar.setProgress((int) ((long) seekBar.getMax() * position / duration));
		}
		if (progressListener != null) {
			progressListener.onProgress(formatTime(position));
		}
	}
}
