package com.obvanex.appcloud.core.appui.beans;

import android.content.Context;

import com.obvanex.appcloud.node.CacheDirUtils;

import java.io.File;
import java.io.Serializable;

/**
 * A downloadable file (song or video): its URL, names, sizes and status; the lists of these are saved with FileStore.
 */
public class DownloadItem implements Serializable {

	/**
	 * Lists of these are saved by Java serialization, so changing this value makes lists saved
	 * earlier unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** status: 0 completed, 1 paused, 2 downloading, 3 failed */
	public static final int STATUS_DONE = 0;
	public static final int STATUS_PAUSED = 1;
	public static final int STATUS_DOWNLOADING = 2;
	public static final int STATUS_FAILED = 3;

	protected String url;
	protected String name;
	protected String title;
	protected String artist;
	protected long totalSize;
	protected long downloadedSize;
	/**
	 * A new item starts paused; only setStatus or loadState change it.
	 */
	protected int status = STATUS_PAUSED;

	public DownloadItem(String url, String name, String artist) {
		this.url = url;
		this.name = name;
		this.title = name;
		this.artist = artist;
	}

	/** The URL the file is downloaded from. */
	public final String getUrl() {
		return url;
	}

	public final String getName() {
		return name;
	}

	public final String getTitle() {
		return title;
	}

	public final String getArtist() {
		return artist;
	}

	public final long getTotalSize() {
		return totalSize;
	}

	public final void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public final long getDownloadedSize() {
		return downloadedSize;
	}

	public final void setDownloadedSize(long downloadedSize) {
		this.downloadedSize = downloadedSize;
	}

	public final int getStatus() {
		return status;
	}

	public final void setStatus(int status) {
		this.status = status;
	}

	/** File name in the download folder: the name (and artist) made safe, with the URL's extension. */
	public String getFileName() {
		// Example: name "My Song", artist "A B" gives "My Song-A B". A null name still yields the
		// text "null" rather than throwing.
		String base = (artist == null || artist.length() == 0) ? String.valueOf(name) : name + "-" + artist;
		// Runs of path-reserved characters and whitespace collapse to one underscore, so "My
		// Song-A B" becomes "My_Song-A_B".
		base = base.replaceAll("[\\\\/:*?\"<>|\\s]+", "_");
		String ext = "";
		if (url != null) {
			String path = url;
			// The query is cut first, so "x/a.mp3?k=1" gives ".mp3".
			int q = path.indexOf('?');
			if (q >= 0) {
				path = path.substring(0, q);
			}
			int slash = path.lastIndexOf('/');
			int dot = path.lastIndexOf('.');
			// The dot must follow the last slash, so a dot in the host or a folder is not taken.
			// The extension may be at most 5 characters with the dot (".mp3", ".webm"); anything
			// longer gives none.
			if (dot > slash && path.length() - dot <= 5) {
				ext = path.substring(dot);
			}
		}
		return base + ext;
	}

	/** Where the file is (or will be) written: the download folder. */
	public final File getFile(Context context) {
		return new File(CacheDirUtils.getDir(context, CacheDirUtils.DIR_DOWNLOAD), getFileName());
	}

	/** Restores progress and status from the file on disk (after a restart): complete files are done, others paused. */
	public final void loadState(Context context) {
		File file = getFile(context);
		downloadedSize = file.exists() ? file.length() : 0;
		// An unknown total (0) is never done, even when a file exists.
		if (totalSize > 0 && downloadedSize >= totalSize) {
			status = STATUS_DONE;
		} else {
			status = STATUS_PAUSED;
		}
	}

	/** Deletes the downloaded (or partial) file and resets the progress. */
	public final void removeFile(Context context) {
		File file = getFile(context);
		if (file.exists()) {
			file.delete();
		}
		// Progress is reset after the delete call whatever it returned.
		downloadedSize = 0;
	}

	/** Two items are the same download when their URLs are the same. */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Classes must match exactly, so a PlayListItem never equals a DownloadItem with the same
		// URL.
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		DownloadItem other = (DownloadItem) o;
		// Only the URL counts; keep this in step with hashCode.
		return url == null ? other.url == null : url.equals(other.url);
	}

	@Override
	public int hashCode() {
		return url == null ? 0 : url.hashCode();
	}

	@Override
	public String toString() {
		return name + " - " + artist + " (" + url + ", " + downloadedSize + "/" + totalSize + ", status " + status + ")";
	}
}
