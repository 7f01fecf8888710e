/*
 * List adapter for the system ringtones of one type, letting the user preview each one and open a
 * setting dialog for it. All rows share one MediaPlayer, and playingPosition records which row is
 * playing so the play and pause icons are redrawn through notifyDataSetChanged. The row matching
 * the current default ringtone URI shows a check mark; that default is read at construction and
 * again each time the setting dialog closes. stopPlayback stops and releases the shared player,
 * and the next play tap creates a new one.
 */
package com.obvanex.appcloud.ringtone;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.core.appui.beans.SystemRingtoneBean;
import com.obvanex.appcloud.core.dialog.RingSettingDialog;

import java.io.IOException;
import java.util.List;

public final class RingtoneAdapter extends BaseAdapter {
	
	private Context context;
	private List<SystemRingtoneBean> items;
	private MediaPlayer player;
	/**
	 * RingtoneManager type, used both to read the default URI and to open the setting dialog.
	 */
	private int ringtoneType;

	/**
	 * Row index of the ringtone now playing, or -1 when none plays.
	 */
	int playingPosition = -1;
	private Uri defaultRingtoneUri;
	
	public RingtoneAdapter(Context ctx, List<SystemRingtoneBean> items, int ringtoneType) {
		super();
		this.context = ctx;
		this.items = items;
		this.ringtoneType = ringtoneType;
		
		this.loadDefaultRingtoneUri();
	}
	private void loadDefaultRingtoneUri() {
		// Refreshes the URI that the check marks are compared against.
		defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context, ringtoneType);
	}

	@Override
	public final int getCount() {
		return items.size();
	}

	@Override
	public final Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public final long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	/**
	 * One setting dialog reused for every row, created on the first menu tap.
	 */
	private RingSettingDialog menuDialog;
	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Rows are inflated once, then recycled with their ViewHolder kept in the view's tag.
		if(convertView==null){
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
		
		final SystemRingtoneBean item = items.get(position);
		final Ringtone currentRingtone = item.getRingtone();
		
		if(item.getUri().equals(defaultRingtoneUri)) {
			holder.checkIcon.setVisibility(View.VISIBLE);
		} else {
			holder.checkIcon.setVisibility(View.GONE);
		}
		
		holder.title.setText(currentRingtone.getTitle(context));
		// The icon is set from playingPosition on every bind, so a recycled row does not keep a
		// stale pause icon.
		if(playingPosition == position) {
			holder.playButton.setImageResource(R.drawable.ic_ring_pause);
		} else {
			holder.playButton.setImageResource(R.drawable.ic_ring_play);
		}
		
		holder.playButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public final void onClick(View v) {
				
				// Tapping the playing row stops it, and the player is kept for reuse.
				if(position==playingPosition) { // 点了正在播放的条目，停止相应播放
					if(player.isPlaying()) {
						player.stop();
						((ImageView) v).setImageResource(R.drawable.ic_ring_play);
						playingPosition = -1;
					}
				} else { // 播放
					final ImageView imageView = (ImageView) v;
					if(player == null) {
						player = new MediaPlayer();
					} else {
						// reset() stops the previous ringtone before the new data source is set.
						player.reset();
					}
					try {
						player.setDataSource(context, item.getUri());
						player.prepare();
						player.start();
						// Set only after start() succeeds; on an IOException no row is playing, since
						// reset() has stopped the one before.
						playingPosition = position;
						imageView.setImageResource(R.drawable.ic_ring_pause);
						// Completion and error both clear the playing row and redraw; returning
						// false from onError makes the player also call the completion listener.
						player.setOnCompletionListener(new OnCompletionListener() {

							@Override
							public final void onCompletion(MediaPlayer mp) {
								imageView.setImageResource(R.drawable.ic_ring_play);
								playingPosition = -1;
								notifyDataSetChanged();
							}
						});
						player.setOnErrorListener(new OnErrorListener() {

							@Override
							public final boolean onError(MediaPlayer mp, int what, int extra) {
								imageView.setImageResource(R.drawable.ic_ring_play);
								playingPosition = -1;
								notifyDataSetChanged();
								return false;
							}
						});
					} catch (IOException e) {
						e.printStackTrace();
						playingPosition = -1;
					}
					
					// Redraws all rows so the row that was playing before shows the play icon
					// again.
					notifyDataSetChanged();
				}
				
			}
		});
		
		holder.menuButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public final void onClick(View v) {
				
                if (menuDialog == null) {
                	menuDialog = new RingSettingDialog(context);
                }

                menuDialog.open(item.getUri(), ringtoneType);
                // The dismiss listener is set on each open; after the dialog closes, the default
                // URI is read again so the check mark follows any change.
                menuDialog.setOnDismissListener(new OnDismissListener() {

					@Override
					public final void onDismiss(DialogInterface dialog) {
						loadDefaultRingtoneUri();
						notifyDataSetChanged();
					}
				});

			}
		});
		return convertView;
	}
	
	final class ViewHolder{
		public ImageView playButton;
		public TextView title;
		public ImageView checkIcon;
		public ImageView menuButton;
	}
	
	/**
	 * Stops a playing player, then releases and clears it.
	 */
	public final void stopPlayback() {
		if(player != null) {
			if (player.isPlaying()) {
				player.stop();
			}
			player.release();
			player = null;
		}
	}
}
