package com.obvanex.appcloud.multimedia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.activity.BaseActivity;
import com.obvanex.appcloud.core.appui.AudioPanel;
import com.obvanex.appcloud.core.appui.api.Audio_API;
import com.obvanex.appcloud.node.Constants;

import java.util.List;

/**
 * Drives the player from broadcasts: player state changes (ACTION_STATUS) to the panel, notification controls
 * (play / pause / next / previous), and calls (ringing or off-hook pauses, idle resumes what the call paused).
 * Every open window has one; controls and a song's end move the shared player in the newest window only.
 */
public class AudioControlReceiver extends BroadcastReceiver {

	private static final String TAG = "AudioControlReceiver";

	private final AppcloudActivity activity;

	public AudioControlReceiver(AppcloudActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Audio_API audio = getAudioApi();
		Log.i(TAG, "receive " + action);
		// Until the controller has made the audio API, every broadcast is ignored.
		if (audio == null || action == null) {
			return;
		}
		if (AudioPlayer.ACTION_STATUS.equals(action)) {
			AudioPanel panel = audio.mAudioPanel;
			if (panel != null) {
				panel.onPlayerStatus(intent.getIntExtra(AudioPlayer.EXTRA_STATE, AudioPlayer.STATE_IDLE),
						intent.getBooleanExtra(AudioPlayer.EXTRA_COMPLETED, false) && movesPlayer());
			}
		} else if (Constants.ACTION_AUDIO_PLAY.equals(action) && movesPlayer()) {
			audio.play();
		} else if (Constants.ACTION_AUDIO_PAUSE.equals(action) && movesPlayer()) {
			audio.pause();
		} else if (Constants.ACTION_AUDIO_NEXT.equals(action) && movesPlayer()) {
			audio.next();
		} else if (Constants.ACTION_AUDIO_PREVIOUS.equals(action) && movesPlayer()) {
			if (audio.mAudioPanel != null) {
				audio.mAudioPanel.previous();
			}
		} else if (Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
			// Calls pause in every window, as a fore-pause that the call's end can resume.
			audio.forePause();
		} else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
			String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			if (TelephonyManager.EXTRA_STATE_RINGING.equals(state) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
				audio.forePause();
			} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)
					&& AudioPlayer.playState == AudioPlayer.STATE_FORE_PAUSED) {
				audio.play();
			}
		}
	}

	/** true for the newest open window: every window gets the broadcast, it alone moves the shared player. */
	private boolean movesPlayer() {
		List<BaseActivity> open = BaseActivity.getOpenActivities();
		// Searches from the end for the newest AppcloudActivity, skipping other activity types.
		// With none open, this window moves the player.
		for (int i = open.size() - 1; i >= 0; i--) {
			if (open.get(i) instanceof AppcloudActivity) {
				return open.get(i) == activity;
			}
		}
		return true;
	}

	/** The page's "audio" API of this activity, null before the controller has made it. */
	private Audio_API getAudioApi() {
		if (activity.controller == null) {
			return null;
		}
		return (Audio_API) activity.controller.getApi(Audio_API.INTERFACE_NAME);
	}
}
