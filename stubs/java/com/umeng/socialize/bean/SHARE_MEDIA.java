package com.umeng.socialize.bean;

/**
 * Stand-in for the Umeng social SDK's SHARE_MEDIA (the SDK is not served by any registry): the
 * platforms the app shares to, each with the request code of its SSO handler.
 */
public enum SHARE_MEDIA {
	WEIXIN(5660), WEIXIN_CIRCLE(5661), QZONE(5657), SINA(5650), TENCENT(5651), RENREN(5652);

	private final int reqCode;

	SHARE_MEDIA(int reqCode) {
		this.reqCode = reqCode;
	}

	public int getReqCode() {
		return reqCode;
	}
}
