package com.obvanex.appcloud.core.appui.clazz.lyric;

import com.obvanex.appcloud.core.appui.beans.DownloadItem;
import com.obvanex.appcloud.node.JsonUtil;

import org.json.JSONObject;

/**
 * A song of the playlist, read from the page's song JSON
 * ({"id", "name", "title", "artist", "url", "img_url", "lrc_url", "ringid"}); also downloadable.
 */
public class SongItem extends DownloadItem {

	/**
	 * Equality and hashing also depend on id, which defaults to 0 when the JSON has none.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String imageUrl;
	private String lyricUrl;
	private String ringId;

	/** Server root (root_path without the trailing slash) for the favourite and ring pages. */
	public String serverUrl;
	/** Query parameters naming the app, e.g. "appid=..". */
	public String urlParams;

	public SongItem(int id, String name, String artist, String url) {
		super(url, name, artist);
		this.id = id;
	}

	/** Builds a song from one entry of the page's song JSON; null when there is no play URL. */
	public static SongItem fromJson(JSONObject json) {
		if (json == null) {
			return null;
		}
		// A song without a play URL cannot be played, so no item is made for it.
		String url = JsonUtil.optString(json, "url", "");
		if (url.length() == 0) {
			return null;
		}
		String name = JsonUtil.optString(json, "name", "");
		SongItem item = new SongItem(JsonUtil.optInt(json, "id", 0), name, JsonUtil.optString(json, "artist", ""), url);
		// The title falls back to the name, and an empty name to the title. When both are missing,
		// both stay "".
		item.title = JsonUtil.optString(json, "title", name);
		if (item.name.length() == 0) {
			item.name = item.title;
		}
		// Image and lyric URLs stay null when absent, while ringId defaults to "".
		item.imageUrl = JsonUtil.optString(json, "img_url", null);
		item.lyricUrl = JsonUtil.optString(json, "lrc_url", null);
		item.ringId = JsonUtil.optString(json, "ringid", "");
		return item;
	}

	public final int getId() {
		return id;
	}

	public final String getPlayUrl() {
		return url;
	}

	public final String getImageUrl() {
		return imageUrl;
	}

	public final String getLyricUrl() {
		return lyricUrl;
	}

	public final String getRingId() {
		return ringId;
	}

	/** Fills the details the player reports for the song playing (setSongInfo). */
	public final void setInfo(String title, String artist, String imageUrl, String lyricUrl) {
		this.title = title;
		this.artist = artist;
		this.imageUrl = imageUrl;
		this.lyricUrl = lyricUrl;
	}

	/** The same song: same id and same play URL. */
	@Override
	public boolean equals(Object o) {
		return super.equals(o) && ((SongItem) o).id == id;
	}

	@Override
	public int hashCode() {
		// Mixes id in the same way equals does, so equal songs hash alike.
		return super.hashCode() * 31 + id;
	}
}
