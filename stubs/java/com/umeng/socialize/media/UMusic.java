package com.umeng.socialize.media;

/**
 * Stand-in for the Umeng social SDK's UMusic (the SDK is not served by any registry): a song given
 * by its play URL, with author, title and cover.
 */
public final class UMusic extends UMediaObject {

	private String author;
	private String title;
	private String thumb;

	public UMusic(String musicUrl) {
		super(musicUrl);
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getAuthor() {
		return author;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setThumb(String thumbUrl) {
		this.thumb = thumbUrl;
	}

	public String getThumb() {
		return thumb;
	}
}
