/*
 * Shows each MusicInfo as a row and previews at most one of them through a single MediaPlayer that
 * play creates or resets. getView binds a row and its click handlers: a tap on the play icon calls
 * play for any other row, or stopPlayback for the row already playing. play, the player's
 * completion and error callbacks, and stopPlayback all change playingPosition and then call
 * notifyDataSetChanged, so every row picks its icon again from that field. On a CutRingActivity
 * each row also gets a menu button that stops the preview and opens one reused RingMenuDialog for
 * that item.
 */
package com.obvanex.appcloud.ringtone;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvanex.appcloud.activity.CutRingActivity;
import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.core.appui.beans.MusicInfo;
import com.obvanex.appcloud.core.dialog.RingMenuDialog;

import java.io.IOException;
import java.util.List;

/**
 * List adapter for songs and cut rings: name and artist per row, one preview at a time through a
 * shared MediaPlayer, and on the cut-ring screen a menu to set the ring as a system sound.
 */
public final class MusicAdapter extends BaseAdapter {

	private Context context;
	private List<MusicInfo> items;
	/**
	 * Null until the first play, and null again after stopPlayback releases it.
	 */
	private MediaPlayer player;
	/** Row whose preview is playing, or -1. */
	int playingPosition = -1;
	private RingMenuDialog menuDialog;

	public MusicAdapter(Context context, List<MusicInfo> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public final int getCount() {
		// Reads the list given to the constructor, so changes made to that list show after
		// notifyDataSetChanged.
		return items.size();
	}

	@Override
	public final Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row keeps its ViewHolder as its tag, so the findViewById lookups run only
		// when a row is inflated.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_system_ring, null);
			holder = new ViewHolder();
			holder.playButton = (ImageView) convertView.findViewById(R.id.iv_play);
			holder.title = (TextView) convertView.findViewById(R.id.tv_name);
			holder.checkIcon = (ImageView) convertView.findViewById(R.id.iv_check);
			holder.menuButton = (ImageView) convertView.findViewById(R.id.iv_menu);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final MusicInfo item = items.get(position);
		String artist = item.getArtist();
		// A null or empty artist shows the name alone; name "a" with artist "b" shows "a - b".
		holder.title.setText(artist == null || artist.length() == 0 ? item.getName() : item.getName() + " - " + artist);
		holder.checkIcon.setVisibility(View.GONE);
		// Set on every bind, so a recycled view never keeps the pause icon of the row it showed
		// before.
		holder.playButton.setImageResource(playingPosition == position ? R.drawable.ic_ring_pause : R.drawable.ic_ring_play);

		holder.playButton.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				if (position == playingPosition) {
					stopPlayback();
				} else {
					play(position, item.getUrl());
				}
			}
		});

		// Only finished rings (on the cut-ring screen) are local files that can become system sounds.
		if (context instanceof CutRingActivity) {
			holder.menuButton.setVisibility(View.VISIBLE);
			holder.menuButton.setOnClickListener(new OnClickListener() {
				@Override
				public final void onClick(View v) {
					stopPlayback();
					if (menuDialog == null) {
						menuDialog = new RingMenuDialog(context);
					}
					menuDialog.open(item);
				}
			});
		} else {
			holder.menuButton.setVisibility(View.GONE);
		}
		return convertView;
	}

	private void play(int position, String url) {
		if (player == null) {
			player = new MediaPlayer();
		} else {
			// reset puts a used player back in the idle state, where setDataSource is allowed
			// again.
			player.reset();
		}
		try {
			player.setDataSource(url);
			player.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public final void onPrepared(MediaPlayer mp) {
					// Playback starts only when preparation ends; the pause icon already shows
					// before that, because playingPosition is set right after prepareAsync.
					mp.start();
				}
			});
			player.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public final void onCompletion(MediaPlayer mp) {
					playingPosition = -1;
					notifyDataSetChanged();
				}
			});
			player.setOnErrorListener(new OnErrorListener() {
				@Override
				public final boolean onError(MediaPlayer mp, int what, int extra) {
					playingPosition = -1;
					notifyDataSetChanged();
					// Returning true marks the error as handled, so MediaPlayer does not also call
					// the completion listener.
					return true;
				}
			});
			player.prepareAsync();
			playingPosition = position;
		} catch (IOException e) {
			e.printStackTrace();
			// A source that cannot be set leaves no row marked as playing.
			playingPosition = -1;
		}
		// Redraws every row so the previously playing one shows its play icon again.
		notifyDataSetChanged();
	}

	/**
	 * Stops and releases the preview player, if any; the adapter stays usable.
	 */
	public final void stopPlayback() {
		if (player != null) {
			try {
				// isPlaying can throw IllegalStateException in some player states; catching it
				// lets release still run.
				if (player.isPlaying()) {
					player.stop();
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			player.release();
			player = null;
		}
		// Redraws only when a row was marked, so stopping with nothing playing causes no redraw.
		if (playingPosition != -1) {
			playingPosition = -1;
			notifyDataSetChanged();
		}
	}

	final class ViewHolder {
		public ImageView playButton;
		public TextView title;
		public ImageView checkIcon;
		public ImageView menuButton;
	}
}
