package com.obvanex.appcloud.core.appui.beans;

/**
 * A video of a play list, downloaded by DownloadMgrService as type 2.
 */
public class PlayListItem extends DownloadItem {

	private static final long serialVersionUID = 1L;

	public PlayListItem(String url, String title, String artist) {
		// The title is passed as the name, so it is both the title and the base of the file name.
		super(url, title, artist);
	}
}
