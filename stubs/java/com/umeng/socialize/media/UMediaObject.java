package com.umeng.socialize.media;

/**
 * Stand-in for the Umeng social SDK's media object (the SDK is not served by any registry): the
 * URL of an image or a song attached to a share.
 */
public abstract class UMediaObject {

	private final String mediaUrl;

	protected UMediaObject(String mediaUrl) {
		this.mediaUrl = mediaUrl;
	}

	public final String toUrl() {
		return mediaUrl;
	}
}
