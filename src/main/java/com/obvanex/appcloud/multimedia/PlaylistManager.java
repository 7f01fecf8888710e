package com.obvanex.appcloud.multimedia;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obvanex.appcloud.core.appui.clazz.lyric.SongItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The playlist (songs and the index playing) and its list view, page 0 of the player screen.
 */
public final class PlaylistManager {

	private static PlaylistManager instance;

	private final List<SongItem> playlist = new ArrayList<SongItem>();
	private int currentIndex = -1;
	private ListView listView;
	/**
	 * One adapter serves every list view, so a view made by bindView shows the current list at
	 * once.
	 */
	private final PlaylistAdapter adapter = new PlaylistAdapter();
	private AdapterView.OnItemClickListener itemClickListener;

	private PlaylistManager() {
	}

	public static synchronized PlaylistManager getInstance() {
		if (instance == null) {
			instance = new PlaylistManager();
		}
		return instance;
	}

	public final List<SongItem> getPlaylist() {
		return playlist;
	}

	/** Replaces the songs; nothing is current until one is played. */
	public final void setPlaylist(List<SongItem> songs) {
		playlist.clear();
		playlist.addAll(songs);
		// -1 means nothing is current, so nextIndex then gives 0.
		currentIndex = -1;
		refresh();
	}

	/** Appends the songs not yet in the list. */
	public final void add(List<SongItem> songs) {
		for (SongItem song : songs) {
			// Duplicates, by SongItem's equals, are skipped.
			if (!playlist.contains(song)) {
				playlist.add(song);
			}
		}
		refresh();
	}

	/** Puts the song right after the current one (or finds it when listed) and returns its index. */
	public final int insert(SongItem song) {
		int index = playlist.indexOf(song);
		if (index < 0) {
			// With nothing current this inserts at 0. The current index needs no shift, since the
			// song lands after it.
			index = currentIndex + 1;
			playlist.add(index, song);
			refresh();
		}
		return index;
	}

	/** Removes the song with the id; returns true when it was the current one. */
	public final boolean remove(int id) {
		for (int i = 0; i < playlist.size(); i++) {
			if (playlist.get(i).getId() == id) {
				playlist.remove(i);
				boolean wasCurrent = i == currentIndex;
				// A removal before the current song moves its index down by one. Removing the
				// current song leaves none current.
				if (i < currentIndex) {
					currentIndex--;
				} else if (wasCurrent) {
					currentIndex = -1;
				}
				refresh();
				return wasCurrent;
			}
		}
		return false;
	}

	public final void clear() {
		playlist.clear();
		currentIndex = -1;
		refresh();
	}

	public final int size() {
		return playlist.size();
	}

	/** The song at the index, null outside the list. */
	public final SongItem get(int index) {
		return index >= 0 && index < playlist.size() ? playlist.get(index) : null;
	}

	public final int getCurrentIndex() {
		return currentIndex;
	}

	public final void setCurrentIndex(int index) {
		currentIndex = index;
		refresh();
	}

	/** Index after the current one, back to 0 after the last; -1 for an empty list. */
	public final int nextIndex() {
		// With 5 songs, current 4 gives 0 and current -1 gives 0.
		return playlist.isEmpty() ? -1 : (currentIndex + 1) % playlist.size();
	}

	/** Index before the current one, the last before the first; -1 for an empty list. */
	public final int previousIndex() {
		// With 5 songs, current 0 gives 4.
		return playlist.isEmpty() ? -1 : (currentIndex - 1 + playlist.size()) % playlist.size();
	}

	/** What a tap on a row does (the player plays that position). */
	public final void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		this.itemClickListener = listener;
		// Applied to the view at once and kept for views made later.
		if (listView != null) {
			listView.setOnItemClickListener(listener);
		}
	}

	/** Makes the list view for the screen of this context; the previous one is dropped. */
	public final void bindView(Context context) {
		listView = new ListView(context);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
	}

	public final View getPlaylistView() {
		return listView;
	}

	private void refresh() {
		adapter.notifyDataSetChanged();
	}

	private final class PlaylistAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return playlist.size();
		}

		@Override
		public Object getItem(int position) {
			return playlist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return playlist.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reused rows are always TextViews made here.
			TextView row = (TextView) convertView;
			if (row == null) {
				row = new TextView(parent.getContext());
				row.setTextSize(16);
				int pad = (int) (12 * parent.getResources().getDisplayMetrics().density);
				row.setPadding(pad, pad, pad, pad);
			}
			SongItem song = playlist.get(position);
			String artist = song.getArtist();
			// Numbering starts at 1; the artist part is left out when empty.
			row.setText((position + 1) + ". " + song.getTitle()
					+ (artist == null || artist.length() == 0 ? "" : " - " + artist));
			boolean current = position == currentIndex;
			row.setTextColor(current ? Color.WHITE : Color.LTGRAY);
			row.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
			return row;
		}
	}
}
