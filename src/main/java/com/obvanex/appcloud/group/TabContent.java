package com.obvanex.appcloud.group;

/**
 * One tab of the discover node: its title and the URL of its page.
 */
public final class TabContent {
	private final String title;
	private final String url;

	/**
	 * UiStatusReceiver builds these with the URL already resolved against the root path.
	 */
	public TabContent(String title, String url) {
		this.title = title;
		this.url = url;
	}

	public final String getTitle() {
		return title;
	}

	public final String getUrl() {
		return url;
	}
}
