package com.obvanex.appcloud.multimedia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.core.appui.clazz.lyric.SongItem;
import com.obvanex.appcloud.node.Constants;

/**
 * The app's one MediaPlayer: plays a song's URL and broadcasts ACTION_STATUS (extra "state") on every state change;
 * its notification shows the song with the controls the activity's AudioControlReceiver handles.
 */
public final class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {

	public static final String TAG = "AudioPlayer";
	public static final String ACTION_STATUS = "com.obvanex.appcloud.action.AUDIO_STATUS";
	public static final String EXTRA_STATE = "state";
	/** true in an ACTION_STATUS broadcast when the song played to its end */
	public static final String EXTRA_COMPLETED = "completed";

	public static final int STATE_IDLE = 0;
	public static final int STATE_PREPARING = 1;
	public static final int STATE_PLAYING = 2;
	public static final int STATE_PAUSED = 3;
	/** paused by the app (a phone call), not by the user */
	public static final int STATE_FORE_PAUSED = 4;
	public static final int STATE_STOPPED = 5;
	public static final int STATE_ERROR = 6;

	/** id of the playback notification */
	public static final int NOTIFICATION_ID = 0x5011;
	private static final String CHANNEL_ID = "playback";

	/**
	 * Static, so every window reads the same state. It is set before each broadcast.
	 */
	public static int playState = STATE_IDLE;

	private static AudioPlayer instance;

	public SongItem currentItem;

	private final Context context;
	private MediaPlayer mediaPlayer;
	/** the song's data is prepared (a pause while preparing keeps it from starting) */
	private boolean prepared;

	private AudioPlayer(Context context) {
		// The application context, so the singleton holds no activity.
		this.context = context.getApplicationContext();
	}

	public static synchronized AudioPlayer getInstance(Context context) {
		if (instance == null) {
			instance = new AudioPlayer(context);
		}
		return instance;
	}

	/** Starts the song from its beginning (the previous one is dropped). */
	public final void play(SongItem item) {
		currentItem = item;
		prepared = false;
		// The player is made once and reused; reset returns it to idle for the new data source.
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
		} else {
			mediaPlayer.reset();
		}
		try {
			mediaPlayer.setDataSource(item.getPlayUrl());
			// PREPARING is set before prepareAsync, so onPrepared finds it and starts.
			setState(STATE_PREPARING, false);
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e(TAG, "play " + item.getPlayUrl(), e);
			setState(STATE_ERROR, false);
		}
	}

	/** Resumes after a pause (goes on preparing when paused before it was ready); does nothing in any other state. */
	public final void resume() {
		if (playState == STATE_PAUSED || playState == STATE_FORE_PAUSED) {
			if (prepared) {
				mediaPlayer.start();
			}
			// A pause before preparation ended goes back to PREPARING, and onPrepared then starts
			// it.
			setState(prepared ? STATE_PLAYING : STATE_PREPARING, false);
		}
	}

	public final void pause() {
		pause(STATE_PAUSED);
	}

	/** Pause forced by the app (phone call): resumed when the call ends. */
	public final void forePause() {
		pause(STATE_FORE_PAUSED);
	}

	private void pause(int state) {
		if (playState == STATE_PLAYING) {
			mediaPlayer.pause();
			setState(state, false);
		} else if (playState == STATE_PREPARING) {
			setState(state, false);
		}
	}

	public final void stop() {
		if (mediaPlayer != null && (playState == STATE_PLAYING || playState == STATE_PAUSED
				|| playState == STATE_FORE_PAUSED || playState == STATE_PREPARING)) {
			mediaPlayer.stop();
			setState(STATE_STOPPED, false);
		}
	}

	/** Plays the current song again from the start. */
	public final void restart() {
		// Seeks only with prepared data; otherwise the current song loads again. With no song,
		// nothing happens.
		if (prepared && (playState == STATE_PLAYING || playState == STATE_PAUSED || playState == STATE_FORE_PAUSED)) {
			mediaPlayer.seekTo(0);
			mediaPlayer.start();
			setState(STATE_PLAYING, false);
		} else if (currentItem != null) {
			play(currentItem);
		}
	}

	public final boolean isPlaying() {
		return playState == STATE_PLAYING;
	}

	/** Play position in ms, 0 when nothing is loaded. */
	public final int getPosition() {
		// Before preparation the player holds no song, so it is not asked.
		if (!prepared) {
			return 0;
		}
		return mediaPlayer.getCurrentPosition();
	}

	/** Duration in ms, 0 when unknown. */
	public final int getDuration() {
		if (!prepared) {
			return 0;
		}
		return mediaPlayer.getDuration();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// A pause or stop during preparation leaves the song prepared but silent.
		if (playState == STATE_PREPARING) {
			mp.start();
			setState(STATE_PLAYING, false);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// completed = true marks the song's end, so listeners can move on.
		setState(STATE_STOPPED, true);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "error " + what + "/" + extra);
		// reset returns the player to idle, so the next play can set a data source.
		mp.reset();
		prepared = false;
		setState(STATE_ERROR, false);
		return true;
	}

	private void setState(int state, boolean completed) {
		// The state is set before the broadcast, so receivers reading playState see the new value.
		playState = state;
		Intent intent = new Intent(ACTION_STATUS);
		// setPackage keeps the broadcast inside this app.
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_STATE, state);
		intent.putExtra(EXTRA_COMPLETED, completed);
		context.sendBroadcast(intent);
		showNotification();
	}

	/** Posts the notification of the song and state: previous, pause or play, next; gone once playback has stopped. */
	public final void showNotification() {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		boolean going = playState == STATE_PLAYING || playState == STATE_PREPARING;
		// && binds before ||. The notification goes when there is no song, or in idle, stopped and
		// error.
		if (currentItem == null || !going && playState != STATE_PAUSED && playState != STATE_FORE_PAUSED) {
			nm.cancel(NOTIFICATION_ID);
			return;
		}
		Notification.Builder builder = new Notification.Builder(context).setSmallIcon(R.drawable.icon)
				.setContentTitle(currentItem.getTitle()).setContentText(currentItem.getArtist()).setOngoing(true)
				.addAction(0, "上一首", control(Constants.ACTION_AUDIO_PREVIOUS))
				.addAction(0, going ? "暂停" : "播放", control(going ? Constants.ACTION_AUDIO_PAUSE : Constants.ACTION_AUDIO_PLAY))
				.addAction(0, "下一首", control(Constants.ACTION_AUDIO_NEXT));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Android 8 and later need a channel. Creating one with an existing id leaves it as it
			// is.
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "播放", NotificationManager.IMPORTANCE_LOW));
			builder.setChannelId(CHANNEL_ID);
		}
		nm.notify(NOTIFICATION_ID, builder.getNotification());
	}

	private PendingIntent control(String action) {
		// All share request code 0; the actions differ, so each button gets its own PendingIntent.
		return PendingIntent.getBroadcast(context, 0, new Intent(action).setPackage(context.getPackageName()),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
