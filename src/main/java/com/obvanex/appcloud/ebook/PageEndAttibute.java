package com.obvanex.appcloud.ebook;

import java.io.Serializable;

/** One button of the reader's end page: whether it shows, its text and its link; passed as an intent extra. */
public class PageEndAttibute implements Serializable {
	/**
	 * Kept fixed so an instance read back from an intent extra matches this class.
	 */
	private static final long serialVersionUID = 1L;

	private int showFlag;
	private String text;
	private String link;

	/** showFlag 1 shows the button, any other value hides it. */
	public PageEndAttibute(int showFlag, String text, String link) {
		this.showFlag = showFlag;
		this.text = text;
		this.link = link;
	}

	public final int getShowFlag() {
		return showFlag;
	}

	public final String getText() {
		return text;
	}

	public final String getLink() {
		return link;
	}
}
