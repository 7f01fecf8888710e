package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.sso.UMSsoHandler;

/**
 * Stand-in for the Umeng social SDK's UMSocialService (the SDK is not served by any registry):
 * keeps the content to share and hands it to the chosen platform's handler.
 */
public final class UMSocialService {

	private final SocializeConfig config = new SocializeConfig();
	private BaseShareContent shareContent;

	public SocializeConfig getConfig() {
		return config;
	}

	public synchronized void setShareMedia(BaseShareContent content) {
		this.shareContent = content;
	}

	/**
	 * Hands the content set last to the platform's handler; false when the platform has no
	 * handler or there is nothing to share.
	 */
	public synchronized boolean postShare(Context context, SHARE_MEDIA platform) {
		UMSsoHandler handler = config.getSsoHandler(platform);
		if (handler == null || shareContent == null) {
			return false;
		}
		handler.share(shareContent);
		return true;
	}
}
