/*
 * Sets up a WebView for pages: JavaScript and DOM storage are enabled, the given AppWebClient
 * handles page events, and, when the activity already has a controller, its JavaScript APIs are
 * registered on the view at construction.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.annotation.SuppressLint;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obvanex.appcloud.activity.AppWebClient;
import com.obvanex.appcloud.activity.AppcloudActivity;

/** The page web view: JavaScript on, the app's web client, and the shell's JavaScript APIs. */
public class AppcloudWebview extends WebView {

	public final AppWebClient client;

	@SuppressLint("SetJavaScriptEnabled")
	public AppcloudWebview(AppcloudActivity activity, AppWebClient client) {
		super(activity);
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		this.client = client;
		setWebViewClient(client);
		setWebChromeClient(new WebChromeClient());
		// A view built before the controller exists gets no APIs from this constructor.
		if (activity.controller != null) {
			activity.controller.registerApis(this);
		}
	}
}
