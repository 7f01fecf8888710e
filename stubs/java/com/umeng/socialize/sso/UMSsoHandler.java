package com.umeng.socialize.sso;

import android.app.Activity;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.BaseShareContent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Umeng social SDK's UMSsoHandler (the SDK is not served by any registry): one
 * platform's handler. It records the shares handed to it and the SSO result passed back to it.
 */
public class UMSsoHandler {

	private final SHARE_MEDIA platform;
	private final List<BaseShareContent> shared = new ArrayList<BaseShareContent>();
	private boolean authorized;
	private Intent authData;

	public UMSsoHandler(SHARE_MEDIA platform, String appId) {
		this.platform = platform;
	}

	public final SHARE_MEDIA getPlatform() {
		return platform;
	}

	public final int getRequestCode() {
		return platform.getReqCode();
	}

	/** Takes a share for this platform and records it. */
	public synchronized void share(BaseShareContent content) {
		shared.add(content);
	}

	/** The shares this platform received, oldest first. */
	public synchronized List<BaseShareContent> getSharedContents() {
		return new ArrayList<BaseShareContent>(shared);
	}

	/** The result of this platform's SSO activity: RESULT_OK authorizes, anything else does not. */
	public synchronized void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		if (requestCode != getRequestCode()) {
			return;
		}
		authorized = resultCode == Activity.RESULT_OK;
		authData = data;
	}

	public synchronized boolean isAuthorized() {
		return authorized;
	}

	public synchronized Intent getAuthData() {
		return authData;
	}
}
