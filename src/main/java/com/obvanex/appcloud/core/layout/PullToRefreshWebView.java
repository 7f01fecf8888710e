/*
 * Puts the page web view in the pull detector, which counts it ready for a pull only at its top.
 */
package com.obvanex.appcloud.core.layout;

import android.content.Context;

import com.obvanex.appcloud.core.appui.clazz.AppcloudWebview;
import com.obvanex.appcloud.core.appui.clazz.pulltorefreshbase.PullToRefreshBase;

/** The page web view inside a pull detector. */
public final class PullToRefreshWebView extends PullToRefreshBase<AppcloudWebview> {

	public PullToRefreshWebView(Context context, AppcloudWebview webView) {
		super(context, webView);
	}

	@Override
	protected boolean isReadyForPull() {
		// Once the page is scrolled down even one pixel, downward drags go unreported, while
		// upward drags are still reported.
		return refreshableView.getScrollY() == 0;
	}
}
