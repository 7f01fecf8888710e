package com.obvanex.appcloud.core.appui.beans;

/**
 * A node: its URL (or local layout name) and its JSON text.
 */
public final class NodeBean {
	/**
	 * Both values are fixed at construction; the bean has no setters.
	 */
	private final String url;
	private final String content;

	public NodeBean(String url, String content) {
		this.url = url;
		this.content = content;
	}

	public final String getUrl() {
		return url;
	}

	public final String getContent() {
		return content;
	}
}
