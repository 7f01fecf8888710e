/*
 * Lets the user choose a song, mark a start and end on a range seek bar, preview that span and
 * open a dialog to save it as a ring. The local and online buttons start SearchMusicActivity for a
 * result. onActivityResult prepares the song in the shared MediaPlayer to learn its duration,
 * switches to the cut layout and sets the bar's range. The range listener keeps startTime and
 * endTime in milliseconds; play runs from startTime, progressUpdater stops playback once endTime
 * is passed, and save hands the song and range to RingCutDialog.
 */
package com.obvanex.appcloud.core.fragment;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvanex.appcloud.activity.CutRingActivity;
import com.obvanex.appcloud.activity.SearchMusicActivity;
import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.core.appui.beans.MusicInfo;
import com.obvanex.appcloud.core.dialog.RingCutDialog;
import com.obvanex.appcloud.core.view.RangeSeekBar;
import com.obvanex.appcloud.node.Constants;
import com.obvanex.appcloud.node.StringUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public final class MakeRingFragment extends Fragment implements View.OnClickListener {
	private LinearLayout defaultLayout, cutLayout;
	private Button localButton, onlineButton;
	private Button changeButton, saveButton; // 重新选择
	private TextView songNameView, singerView;
	TextView startTimeView, endTimeView;
	/**
	 * Milliseconds, as passed to MediaPlayer.seekTo and formatTime; endTime is set to the whole
	 * song's duration when a song is loaded.
	 */
	long startTime, endTime;
	ImageView playView;

	private RangeSeekBar seekBar;
	/**
	 * Built with the fragment so onCreateView can attach listeners; onDestroy releases it and sets
	 * it to null.
	 */
	MediaPlayer player = new MediaPlayer();
	private long duration;
	private MusicInfo selectedMusic;
	
	private RingCutDialog ringSaver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_make_ring, null);

		defaultLayout = (LinearLayout) root.findViewById(R.id.layout_defaul);
		cutLayout = (LinearLayout) root.findViewById(R.id.layout_cut);

		localButton = (Button) root.findViewById(R.id.btn_local);
		localButton.setOnClickListener(this);
		onlineButton = (Button) root.findViewById(R.id.btn_online);
		onlineButton.setOnClickListener(this);

		songNameView = (TextView) root.findViewById(R.id.tv_song_name);
		singerView = (TextView) root.findViewById(R.id.tv_singer);
		changeButton = (Button) root.findViewById(R.id.btn_change);
		changeButton.setOnClickListener(this);
		startTimeView = (TextView) root.findViewById(R.id.tv_start_time);
		endTimeView = (TextView) root.findViewById(R.id.tv_end_time);
		playView = (ImageView) root.findViewById(R.id.iv_play);
		playView.setOnClickListener(this);
		saveButton = (Button) root.findViewById(R.id.btn_save);
		saveButton.setOnClickListener(this);

		seekBar = (RangeSeekBar) root.findViewById(R.id.seekbar);
		// The bar spans 0 to 100 until onActivityResult sets it to run from 0 to the song's
		// duration.
		seekBar.setRange(0, 100);
		seekBar.setOnRangeChangeListener(new RangeSeekBar.OnRangeChangeListener() {
			@Override
			public void onRangeChanged(float start, float end) {
				// Only a moved start thumb seeks a playing preview, so playback jumps to the new
				// start; a moved end is picked up by progressUpdater's next check.
				if (startTime != (long) start) {
					if (player.isPlaying()) {
						player.seekTo((int) start);
					}
				}
				startTime = (long) start;
				endTime = (long) end;
				startTimeView.setText(formatTime(startTime));
				endTimeView.setText(formatTime(endTime));
			}
		});

		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				playView.setImageResource(R.drawable.ic_ring_cut_play);
			}
		});

		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				playView.setImageResource(R.drawable.ic_ring_cut_play);
				// Returning false makes MediaPlayer also call the completion listener, which
				// resets the icon as well.
				return false;
			}
		});

		return root;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_local:
			Intent localIntent = new Intent(getActivity(), SearchMusicActivity.class);
			startActivityForResult(localIntent, Constants.REQUEST_CODE_SELECT_MUSIC);
			break;
		case R.id.btn_online:
			Intent onlineIntent = new Intent(getActivity(), SearchMusicActivity.class);
			// The extra switches SearchMusicActivity to online search; the local button sends no
			// extra.
			onlineIntent.putExtra("isonline", true);
			startActivityForResult(onlineIntent, Constants.REQUEST_CODE_SELECT_MUSIC);
			break;
		case R.id.btn_change:
			defaultLayout.setVisibility(View.VISIBLE);
			cutLayout.setVisibility(View.GONE);
			break;
		case R.id.iv_play:
			if (selectedMusic != null) {
				if (player.isPlaying()) {
					// Uses stop rather than pause, so the next play resets and prepares the source
					// again and starts from startTime.
					player.stop();
					playView.setImageResource(R.drawable.ic_ring_cut_play);
				} else {
					String path = selectedMusic.getUrl();
					try {
						player.reset();
						player.setDataSource(path);
						player.prepare();
						player.seekTo((int) startTime);
						player.start();
						playView.setImageResource(R.drawable.ic_ring_cut_pause);
						// Polls once a second, so playback can run up to about a second past
						// endTime.
						playView.postDelayed(progressUpdater, 1000);
					} catch (IOException e) {
						e.printStackTrace();
					}
					((CutRingActivity) getActivity()).processCurrentFragment();
				}
			}
			break;
		case R.id.btn_save:
			if(ringSaver == null) {
				ringSaver = new RingCutDialog(getActivity());
			}
			// A range of zero or less opens no dialog; for example, start 5000 and end 5000 ms
			// does nothing.
			if (endTime - startTime > 0)
				ringSaver.open(selectedMusic, duration, startTime, endTime);
			break;
		}
	}

	/**
	 * The format works on milliseconds as a UTC date, so the minutes wrap past 59; 125000 ms shows
	 * "02:05".
	 */
	private static String formatTime(long time) {
		SimpleDateFormat format = new SimpleDateFormat("mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(time);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == Constants.REQUEST_CODE_SELECT_MUSIC) {
			if (resultCode == getActivity().RESULT_OK) {
				selectedMusic = (MusicInfo) data.getSerializableExtra("music");
				if (selectedMusic != null) {
					defaultLayout.setVisibility(View.GONE);
					cutLayout.setVisibility(View.VISIBLE);
					songNameView.setText(selectedMusic.getName());
					if (StringUtils.isEmpty(selectedMusic.getArtist())) {
						singerView.setVisibility(View.GONE);
					} else {
						singerView.setText(selectedMusic.getArtist());
						singerView.setVisibility(View.VISIBLE);
					}
					// onDestroy() may have set player to null, so a new one is made here.
					if (player == null) {
						player = new MediaPlayer();
					}
					try {
						player.reset();
						player.setDataSource(selectedMusic.getUrl());
						player.prepare();
						// Duration in milliseconds; the bar, the end label and endTime all take
						// it, so the initial range is the whole song.
						duration = player.getDuration();
						endTimeView.setText(formatTime(duration));
						seekBar.setDuration(duration);
						seekBar.setRange(0, duration);
						endTime = duration;
					} catch (IOException e) {
						e.printStackTrace();
						// Reuses the change button's handler to show the song choice again.
						onClick(changeButton); // the song can't be cut: back to the choice
						Toast.makeText(getActivity(), "资源加载出错", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	/**
	 * onDestroy() stops the preview and releases the player; it is made again only on the next song pick.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removing the poller first keeps it from running against a released player; the poller
		// also checks for null itself.
		playView.removeCallbacks(progressUpdater);
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
			}
			player.release();
			player = null;
		}
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (player != null && player.isPlaying()) {
				// With endTime 30000, a check at position 30400 stops playback and resets the
				// icon; a check at 29800 reschedules the poller.
				if (player.getCurrentPosition() >= endTime) {
					player.stop();
					playView.setImageResource(R.drawable.ic_ring_cut_play);
				} else
					playView.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Pausing makes isPlaying false, so the poller stops rescheduling, and the play icon is left
	 * unchanged.
	 */
	public void pausePlayer() {
		if (player != null && player.isPlaying())
			player.pause();
	}
}
