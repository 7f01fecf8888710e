package com.obvanex.appcloud.core.appui.api;

import android.content.Intent;
import android.webkit.WebView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.clazz.UiInterface;

import java.util.ArrayList;
import java.util.List;

/** Base of the JavaScript APIs registered by interface name on the page web views. */
public abstract class ApiBase implements UiInterface {

	protected AppcloudActivity mActivity;
	protected SchemaProcessing mSchemaProcessing;
	private final List<WebView> webViews = new ArrayList<WebView>();

	public ApiBase(AppcloudActivity activity) {
		this.mActivity = activity;
		this.mSchemaProcessing = new SchemaProcessing(activity);
	}

	public final AppcloudActivity getCtx() {
		return mActivity;
	}

	@Override
	public abstract String getInterfaceName();

	/** Registers this API on a page web view under its interface name. */
	public final void attachTo(WebView webView) {
		// Only methods marked @JavascriptInterface are callable from the page on API 17 and later.
		webView.addJavascriptInterface(this, getInterfaceName());
		// Kept so onDestroy can take the interface off again; attaching twice lists the view
		// twice.
		webViews.add(webView);
	}

	/** Subclasses that start activities for a result override this; the base has no request of its own. */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/** Takes the interface off every web view it was registered on. */
	@Override
	public void onDestroy(AppcloudActivity activity) {
		for (WebView webView : webViews) {
			// The WebView applies the removal only from its next page load.
			webView.removeJavascriptInterface(getInterfaceName());
		}
		webViews.clear();
	}
}
