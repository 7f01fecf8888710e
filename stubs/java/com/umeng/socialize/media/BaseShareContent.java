package com.umeng.socialize.media;

/**
 * Stand-in for the Umeng social SDK's share content (the SDK is not served by any registry): the
 * text, title, target URL and media of one share.
 */
public class BaseShareContent {

	private String shareContent;
	private String title;
	private String targetUrl;
	private UMediaObject shareMedia;

	public void setShareContent(String text) {
		this.shareContent = text;
	}

	public String getShareContent() {
		return shareContent;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setTargetUrl(String url) {
		this.targetUrl = url;
	}

	public String getTargetUrl() {
		return targetUrl;
	}

	public void setShareMedia(UMediaObject media) {
		this.shareMedia = media;
	}

	public UMediaObject getShareMedia() {
		return shareMedia;
	}
}
