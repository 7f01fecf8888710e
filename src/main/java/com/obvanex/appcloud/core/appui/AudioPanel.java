package com.obvanex.appcloud.core.appui;

import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.core.appui.clazz.AppUiBase;
import com.obvanex.appcloud.core.appui.clazz.lyric.SongItem;
import com.obvanex.appcloud.core.layout.LayerIds;
import com.obvanex.appcloud.core.view.MusicActionDialog;
import com.obvanex.appcloud.multimedia.AudioPlayer;
import com.obvanex.appcloud.multimedia.PlaylistManager;
import com.obvanex.appcloud.net.HttpHelper;
import com.obvanex.appcloud.net.HttpTask;
import com.obvanex.appcloud.node.AppConfig;
import com.obvanex.appcloud.node.BitmapUtils;
import com.obvanex.appcloud.node.CacheDirUtils;
import com.obvanex.appcloud.node.Constants;
import com.obvanex.appcloud.node.FileStore;
import com.obvanex.appcloud.node.JsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The page's music player: playlist and playback (AudioPlayer), the mini panel at the bottom of the page and
 * the full player screen (PlayerPagerView) it expands to.
 */
public final class AudioPanel extends AppUiBase {

	private static final String TAG = "AudioPanel";

	/** setStatus values from the page */
	public static final int STATUS_FINISHED = 0;
	public static final int STATUS_PLAYING = 1;
	public static final int STATUS_ERROR = -1;
	public static final int STATUS_NO_PLAYLIST = -2;

	private final AudioPlayer player;
	private final PlaylistManager playlistManager;

	/**
	 * Volatile because showMiniMusic sets it on the caller's thread while other threads read it.
	 */
	private volatile boolean attributeSet = false;
	private LinearLayout miniView;
	private ImageView miniCover;
	private TextView miniTitle;
	private TextView miniInfo;
	private ImageButton playButton;
	private ImageButton expandButton;
	private JSONObject style;

	private PlayerPagerView playerView;
	private SongItem shownItem;
	private boolean expanded = false;
	private int duration = 0;
	private String statusText = "";

	public AudioPanel(AppcloudActivity activity) {
		super(activity);
		player = AudioPlayer.getInstance(activity);
		playlistManager = PlaylistManager.getInstance();
	}

	/** Back from another screen: shows the player's state again. */
	public final void onActivityResult() {
		refreshMini();
	}

	/** true once the page has made the music component (mini panel). */
	public final boolean isAttributeSetOnce() {
		return attributeSet;
	}

	/** Duration (ms) of the song as the page knows it, shown in the mini panel. */
	public final void setDuration(int duration) {
		this.duration = duration;
		refreshMini();
	}

	/** Opens the full player screen over the page. */
	public final void expand() {
		if (playerView == null) {
			// the playlist page is made for this screen, its rows play here
			playlistManager.bindView(activity);
			playlistManager.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					playPos(position);
				}
			});
			// a long press opens the song's actions; their delete takes the song off the playlist
			((ListView) playlistManager.getPlaylistView()).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					MusicActionDialog actions = new MusicActionDialog(activity);
					actions.setActionListener(new MusicActionDialog.ActionListener() {
						@Override
						public void onAction(SongItem song) {
							// Taking off the song playing stops it; see removePlaylist.
							removePlaylist(new JSONArray().put(song.getId()));
						}
					});
					actions.showFor(playlistManager.get(position));
					return true;
				}
			});
			playerView = new PlayerPagerView(activity);
			// On the first opening the screen shows the song already playing, if there is one,
			// with its lyric.
			SongItem item = player.currentItem;
			if (item != null) {
				playerView.showCover(item);
				loadLyric(item);
			}
		} else {
			layout.showLayer(LayerIds.PLAYER, -1, null);
			// the song's title goes back into the title bar that pucker gave back to the page
			playerView.setCurrentItem(player.currentItem);
		}
		expanded = true;
		// Mirrored in Constants so the player screen's state can be read without this panel.
		Constants.playerShown = true;
		if (miniView != null) {
			miniView.setVisibility(View.GONE);
		}
	}

	/** Closes the full player screen back to the mini panel. */
	public final void pucker() {
		if (playerView != null) {
			// Only when the screen has been made; otherwise there is no layer to hide.
			layout.hideLayer(LayerIds.PLAYER);
			// the player screen put the song in the title bar: the page's own bar comes back
			activity.networkHelper.renderer.rebuildBars();
		}
		expanded = false;
		Constants.playerShown = false;
		if (miniView != null) {
			miniView.setVisibility(View.VISIBLE);
		}
		// The mini panel may be stale from while it was hidden.
		refreshMini();
	}

	/** Page status: 0 finished, 1 playing, -1 error, -2 no playlist. */
	public final void setStatus(int status) {
		// An unknown status keeps the previous text but still refreshes the panel.
		switch (status) {
		case STATUS_FINISHED:
			statusText = "播放完成";
			break;
		case STATUS_PLAYING:
			statusText = "";
			break;
		case STATUS_ERROR:
			statusText = "播放出错";
			break;
		case STATUS_NO_PLAYLIST:
			statusText = "没有播放列表";
			break;
		default:
			break;
		}
		refreshMini();
	}

	/** Makes the music component: the mini panel at the bottom of the page (may be called off the UI thread). */
	public final void showMiniMusic() {
		// Set before posting, so isAttributeSetOnce and reDisplay see it at once, even before the
		// panel exists.
		attributeSet = true;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (miniView == null) {
					createMini();
				}
				// A panel made while the full screen is open stays hidden until pucker.
				miniView.setVisibility(expanded ? View.GONE : View.VISIBLE);
				refreshMini();
			}
		});
	}

	/** Details of the song playing, as the page has them. */
	public final void setSongInfo(String title, String artist, String album, String imageUrl, String lyricUrl) {
		SongItem item = player.currentItem;
		// With no current song the details have nowhere to go and are dropped.
		if (item == null) {
			return;
		}
		item.setInfo(title, artist, imageUrl, lyricUrl);
		onSongChanged(item);
		player.showNotification();
	}

	/** Mini panel style: "bgColor" and "textColor" ("#RRGGBB" or "0xAARRGGBB"). */
	public final void setStyle(JSONObject style) {
		this.style = style;
		applyStyle();
	}

	public final void removePlaylist(JSONArray ids) {
		boolean removedCurrent = false;
		// Taken before removal. After removal the following song slides into this slot. The slot
		// is clamped to the new end: removing the last of 5 songs (index 4) plays index min(4, 3)
		// = 3.
		int index = playlistManager.getCurrentIndex();
		for (int i = 0; i < ids.length(); i++) {
			// Entries that are not integers are skipped. MIN_VALUE is the marker for them, so a
			// real id of Integer.MIN_VALUE is skipped too.
			int id = ids.optInt(i, Integer.MIN_VALUE);
			// A true from remove for any id stops playback below.
			if (id != Integer.MIN_VALUE && playlistManager.remove(id)) {
				removedCurrent = true;
			}
		}
		if (removedCurrent) {
			boolean wasPlaying = player.isPlaying();
			player.stop();
			// Only a song that was playing goes on to another. A paused or stopped one stays
			// stopped.
			if (wasPlaying && playlistManager.size() > 0) {
				playIndex(Math.min(index, playlistManager.size() - 1));
			} else if (playlistManager.size() == 0) {
				setStatus(STATUS_NO_PLAYLIST);
			}
		}
	}

	public final void addPlaylist(JSONArray songs) {
		playlistManager.add(parseSongs(songs));
	}

	/** Plays the song at the position of the playlist. */
	public final void playPos(int position) {
		// A position with no song is logged and ignored.
		if (playlistManager.get(position) == null) {
			Log.w(TAG, "no song at " + position + " of " + playlistManager.size());
			return;
		}
		playIndex(position);
	}

	/**
	 * Puts the songs after the one playing; plays the first of them when playNow. Returns that first song (null
	 * when the JSON has none). May be called off the UI thread.
	 */
	public final SongItem playSongs(JSONArray songs, final boolean playNow) {
		// Parsed on the calling thread; the playlist itself is changed only on the UI thread.
		final List<SongItem> items = parseSongs(songs);
		if (items.isEmpty()) {
			return null;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int first = -1;
				// Inserted last first. When each insert goes right after the song playing, the
				// JSON order comes out unchanged: A, B, C are inserted as C, B, A and read A, B,
				// C.
				for (int i = items.size() - 1; i >= 0; i--) {
					first = playlistManager.insert(items.get(i));
				}
				if (playNow) {
					// Looked up after all the inserts, since each insert may shift positions.
					playIndex(playlistManager.getPlaylist().indexOf(items.get(0)));
				} else if (first >= 0) {
					refreshMini();
				}
			}
		});
		// Returned at once; the songs may not be in the playlist yet when the caller gets this.
		return items.get(0);
	}

	/** Hands the playlist's songs with these ids to the download manager. */
	public final void download(JSONArray ids) {
		for (int i = 0; i < ids.length(); i++) {
			// Ids not in the playlist are skipped; for a repeated id only the first matching song
			// is handed over.
			int id = ids.optInt(i, Integer.MIN_VALUE);
			for (SongItem song : playlistManager.getPlaylist()) {
				if (song.getId() == id) {
					activity.controller.downloadManager.download(song, false, 1);
					break;
				}
			}
		}
	}

	/** Replaces the playlist; plays its first song when playNow, else keeps the song playing. */
	public final void setPlaylist(JSONArray songs, boolean playNow) {
		playlistManager.setPlaylist(parseSongs(songs));
		if (playlistManager.size() == 0) {
			setStatus(STATUS_NO_PLAYLIST);
			return;
		}
		if (playNow) {
			playIndex(0);
		} else {
			// Keeps the playing song's place in the new list. The place is -1 when nothing plays
			// or the song is not in the list.
			playlistManager.setCurrentIndex(player.currentItem == null ? -1
					: playlistManager.getPlaylist().indexOf(player.currentItem));
			refreshMini();
		}
	}

	public final void clearPlaylist() {
		// Stopped before clearing, so no song keeps playing from an emptied list.
		player.stop();
		playlistManager.clear();
		setStatus(STATUS_NO_PLAYLIST);
	}

	/** Resumes a pause, or plays the current (else the first) song; an empty playlist is reported. */
	public final void play() {
		int state = AudioPlayer.playState;
		// A pause forced by a call resumes the same way as the user's pause.
		if (state == AudioPlayer.STATE_PAUSED || state == AudioPlayer.STATE_FORE_PAUSED) {
			player.resume();
		} else if (state == AudioPlayer.STATE_PLAYING || state == AudioPlayer.STATE_PREPARING) {
			// Already playing or loading: a second tap does not restart the song.
			return;
		} else if (playlistManager.size() == 0) {
			setStatus(STATUS_NO_PLAYLIST);
			Toast.makeText(activity, "播放列表为空", Toast.LENGTH_SHORT).show();
		} else {
			int index = playlistManager.getCurrentIndex();
			// No current song yet (-1) starts from the first.
			playIndex(index < 0 ? 0 : index);
		}
	}

	/** Pause forced by a phone call. */
	public final void forePause() {
		player.forePause();
	}

	public final void pause() {
		player.pause();
	}

	public final void stop() {
		player.stop();
	}

	public final void restart() {
		player.restart();
	}

	public final void next() {
		int index = playlistManager.nextIndex();
		// A negative index means there is no song to move to.
		if (index < 0) {
			setStatus(STATUS_NO_PLAYLIST);
			return;
		}
		playIndex(index);
	}

	public final void previous() {
		int index = playlistManager.previousIndex();
		if (index < 0) {
			setStatus(STATUS_NO_PLAYLIST);
			return;
		}
		playIndex(index);
	}

	/** true while the full player screen is shown. */
	public final boolean isShowing() {
		return expanded;
	}

	/** The activity goes: its views and the lyric clock are dropped; playback goes on. */
	public final void onDestroy(AppcloudActivity activity) {
		// release also stops the lyric clock; a later expand makes a new screen.
		if (playerView != null) {
			playerView.release();
			playerView = null;
		}
		// Detached so the finished activity's layout no longer holds the panel; the player itself
		// keeps playing.
		if (miniView != null && miniView.getParent() instanceof ViewGroup) {
			((ViewGroup) miniView.getParent()).removeView(miniView);
		}
		miniView = null;
	}

	public final boolean isPlaying() {
		return player.isPlaying();
	}

	/** Play position in ms. */
	public final int getPlayPosition() {
		return player.getPosition();
	}

	public final SongItem getCurrentItem() {
		return player.currentItem;
	}

	public final int getCurrentId() {
		SongItem item = player.currentItem;
		return item == null ? -1 : item.getId();
	}

	public final int getPlayState() {
		return AudioPlayer.playState;
	}

	/** The player screen turned a page: shows the current song's cover. */
	public final void onViewPagerSwitchPos() {
		if (playerView != null) {
			playerView.showCover(player.currentItem);
		}
	}

	/** Shows the panel again as it was (after the page was rebuilt). */
	public final void reDisplay() {
		if (expanded) {
			// expand rebuilds the screen if onDestroy dropped it, else shows the layer again.
			expand();
		} else if (attributeSet) {
			showMiniMusic();
		}
	}

	/** A player state change (ACTION_STATUS): updates the views; a finished song goes on to the next one. */
	public final void onPlayerStatus(int state, boolean completed) {
		if (state == AudioPlayer.STATE_PLAYING) {
			statusText = "";
		} else if (state == AudioPlayer.STATE_ERROR) {
			statusText = "播放出错";
		}
		if (playerView != null) {
			// Compared by identity: any other object counts as a new song.
			if (player.currentItem != null && player.currentItem != shownItem) {
				onSongChanged(player.currentItem); // another window changed the song
			}
			playerView.onPlayStateChanged(state);
		}
		refreshMini();
		// Only a completed song moves on, and only while the playlist has songs.
		if (completed && playlistManager.size() > 0) {
			next();
		}
	}

	private void playIndex(int index) {
		SongItem item = playlistManager.get(index);
		if (item == null) {
			return;
		}
		// Set first so the playlist's current index matches the song handed to the player.
		playlistManager.setCurrentIndex(index);
		player.play(item);
		onSongChanged(item);
	}

	private void onSongChanged(SongItem item) {
		// Remembered so onPlayerStatus can tell when the player's song was changed elsewhere.
		shownItem = item;
		if (playerView != null) {
			playerView.setCurrentItem(item);
			playerView.showCover(item);
		}
		loadLyric(item);
		refreshMini();
	}

	/** Fetches the song's LRC file once (kept in the cache folder) and hands it to the lyrics page. */
	private void loadLyric(final SongItem item) {
		final String lyricUrl = item.getLyricUrl();
		if (lyricUrl == null || lyricUrl.length() == 0) {
			return;
		}
		final String dir = CacheDirUtils.getDir(activity, CacheDirUtils.DIR_CACHE);
		// The name is taken from the URL, so each lyric URL is fetched once and later songs with
		// it read the cached file.
		final String name = Constants.toFileName(lyricUrl) + ".lrc";
		File file = new File(dir, name);
		if (file.isFile()) {
			// With no player screen the file is left for expand to load.
			if (playerView != null) {
				playerView.loadLyric(file, item);
			}
			return;
		}
		new HttpTask(activity, item, new HttpHelper.Callback() {
			@Override
			public void onResult(Object result, Object tag) {
				// A failed fetch caches nothing, so the next call tries again.
				if (result == null) {
					return;
				}
				FileStore.write(dir, name, (String) result);
				if (playerView != null) {
					// The song passed as tag is used, not the current one: the answer may arrive
					// after the song changed.
					playerView.loadLyric(new File(dir, name), (SongItem) tag);
				}
			}
		}).start(new String[] { lyricUrl });
	}

	private List<SongItem> parseSongs(JSONArray songs) {
		List<SongItem> items = new ArrayList<SongItem>();
		if (songs == null) {
			return items;
		}
		AppConfig config = AppConfig.getInstance(activity);
		String root = config.getRawRootPath();
		// A root ending in "/" loses that slash, e.g. "/music/" becomes "/music".
		if (root != null && root.endsWith("/")) {
			root = root.substring(0, root.length() - 1);
		}
		for (int i = 0; i < songs.length(); i++) {
			SongItem item = SongItem.fromJson(songs.optJSONObject(i));
			// Entries fromJson cannot read are left out of the list.
			if (item != null) {
				item.serverUrl = root;
				item.urlParams = "appid=" + config.getAppId();
				items.add(item);
			}
		}
		return items;
	}

	private void createMini() {
		int pad = BitmapUtils.dip2px(6);
		miniView = new LinearLayout(activity);
		miniView.setOrientation(LinearLayout.HORIZONTAL);
		miniView.setGravity(Gravity.CENTER_VERTICAL);
		miniView.setPadding(pad, pad, pad, pad);
		miniView.setBackgroundColor(0xE0222222);

		miniCover = new ImageView(activity);
		miniCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
		miniCover.setImageResource(R.drawable.icon);
		miniView.addView(miniCover, new LinearLayout.LayoutParams(BitmapUtils.dip2px(44), BitmapUtils.dip2px(44)));

		LinearLayout texts = new LinearLayout(activity);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setPadding(pad * 2, 0, pad, 0);
		miniTitle = new TextView(activity);
		miniTitle.setTextColor(Color.WHITE);
		miniTitle.setTextSize(15);
		miniTitle.setSingleLine(true);
		miniInfo = new TextView(activity);
		miniInfo.setTextColor(Color.LTGRAY);
		miniInfo.setTextSize(12);
		miniInfo.setSingleLine(true);
		texts.addView(miniTitle);
		texts.addView(miniInfo);
		// Width 0 with weight 1: the texts take all space the cover and buttons leave.
		miniView.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		playButton = new ImageButton(activity);
		playButton.setBackgroundResource(R.drawable.audio_play);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (player.isPlaying()) {
					pause();
				} else {
					play();
				}
			}
		});
		miniView.addView(playButton, new LinearLayout.LayoutParams(BitmapUtils.dip2px(40), BitmapUtils.dip2px(40)));

		expandButton = new ImageButton(activity);
		expandButton.setBackgroundResource(R.drawable.mini_allout);
		expandButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				expand();
			}
		});
		LinearLayout.LayoutParams expandParams = new LinearLayout.LayoutParams(BitmapUtils.dip2px(32), BitmapUtils.dip2px(32));
		expandParams.leftMargin = pad * 2;
		miniView.addView(expandButton, expandParams);
		// A tap anywhere on the panel also opens the full screen.
		miniView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				expand();
			}
		});

		// Laid over the page at the bottom of the content layout.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
		layout.contentLayout.addView(miniView, params);
		applyStyle();
	}

	private void applyStyle() {
		if (style == null || miniView == null) {
			return;
		}
		int bg = Constants.parseColor(JsonUtil.optString(style, "bgColor", null));
		// -2 means parseColor found no colour, and the panel keeps its default. As ARGB, -2 is
		// 0xFFFFFFFE, so that colour cannot be set here.
		if (bg != -2) {
			miniView.setBackgroundColor(bg);
		}
		int textColor = Constants.parseColor(JsonUtil.optString(style, "textColor", null));
		// Only the title takes textColor; the info line keeps its light grey.
		if (textColor != -2) {
			miniTitle.setTextColor(textColor);
		}
	}

	/** Shows song, artist, state and duration in the mini panel. */
	private void refreshMini() {
		if (miniView == null) {
			return;
		}
		SongItem item = player.currentItem;
		if (item == null) {
			miniTitle.setText(playlistManager.size() == 0 ? "没有播放列表" : "播放器");
		} else {
			miniTitle.setText(item.getTitle());
			if (item.getImageUrl() != null && item.getImageUrl().length() > 0) {
				ImageLoader.getInstance().displayImage(item.getImageUrl(), miniCover);
			}
		}
		StringBuilder info = new StringBuilder();
		if (item != null && item.getArtist() != null) {
			info.append(item.getArtist());
		}
		// The duration the page gave wins over the player's own.
		int total = duration > 0 ? duration : player.getDuration();
		if (total > 0) {
			// Parts are joined with two spaces, and an empty part adds no separator.
			info.append(info.length() > 0 ? "  " : "").append(formatTime(total));
		}
		if (statusText.length() > 0) {
			info.append(info.length() > 0 ? "  " : "").append(statusText);
		}
		miniInfo.setText(info.toString());
		// The button shows pause while playing, play otherwise.
		playButton.setBackgroundResource(player.isPlaying() ? R.drawable.audio_pause : R.drawable.audio_play);
		expandButton.setBackgroundResource(expanded ? R.drawable.mini_allin : R.drawable.mini_allout);
	}

	private static String formatTime(int ms) {
		// Milliseconds are cut, not rounded, and minutes are not capped: 245999 ms gives "04:05"
		// and 3725000 ms gives "62:05".
		int seconds = ms / 1000;
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}
}
