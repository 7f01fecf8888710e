package com.umeng.socialize.media;

import android.content.Context;

/**
 * Stand-in for the Umeng social SDK's UMImage (the SDK is not served by any registry): an image
 * given by its URL.
 */
public final class UMImage extends UMediaObject {

	public UMImage(Context context, String imageUrl) {
		super(imageUrl);
	}
}
