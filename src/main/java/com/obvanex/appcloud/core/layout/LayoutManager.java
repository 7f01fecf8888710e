package com.obvanex.appcloud.core.layout;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.obvanex.appcloud.activity.AppWebClient;
import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.clazz.AppcloudWebview;
import com.obvanex.appcloud.core.listeners.OneShotDispatcher;
import com.obvanex.appcloud.core.listeners.lifecycle.ExitNotifier;
import com.obvanex.appcloud.core.listeners.lifecycle.LifecycleDispatcher;
import com.obvanex.appcloud.node.Constants;
import com.obvanex.appcloud.node.NodeLoadTask;
import com.obvanex.appcloud.node.NodeProcesser;

import java.util.ArrayList;
import java.util.List;

/**
 * Page container: holds the page web view (inside a PullToRefreshWebView, made on the first load),
 * loads pages with their node (bars) through the activity's NodeProcesser, keeps the page history
 * and runs page scripts. The lifecycle dispatchers and the exit notifier belong to the activity:
 * every LayoutManager of one activity shares those of its root layout.
 */
public class LayoutManager extends FrameLayout {

	/** Holds the current page web view. */
	public static final class WebviewHolder {
		private AppcloudWebview view;

		public final View getView() {
			return view;
		}
	}

	public final WebviewHolder webviewHolder = new WebviewHolder();
	public PullToRefreshWebView pullRefreshWebView;
	public String pageUrl;
	public final OneShotDispatcher oneShotDispatcher = new OneShotDispatcher();
	public final LifecycleDispatcher resumeCallback;
	public final LifecycleDispatcher pauseCallback;
	public final LifecycleDispatcher destroyCallback;
	public final ExitNotifier exitNotifier;

	private String startUrl;
	private final List<String> history = new ArrayList<String>();

	public LayoutManager(Context context) {
		super(context);
		AppcloudActivity activity = context instanceof AppcloudActivity ? (AppcloudActivity) context : null;
		// When the activity's root layout already has a LayoutManager, this one shares its
		// dispatchers and exit notifier so listeners fire together. Otherwise it owns new ones.
		if (activity != null && activity.rootLayout != null && activity.rootLayout.layoutManager != null) {
			LayoutManager root = activity.rootLayout.layoutManager;
			resumeCallback = root.resumeCallback;
			pauseCallback = root.pauseCallback;
			destroyCallback = root.destroyCallback;
			exitNotifier = root.exitNotifier;
		} else {
			resumeCallback = new LifecycleDispatcher();
			pauseCallback = new LifecycleDispatcher();
			destroyCallback = new LifecycleDispatcher();
			exitNotifier = new ExitNotifier();
		}
	}

	/** The page to show first instead of the home page (the intent's start URL; may be null). */
	public final void setStartUrl(String url) {
		this.startUrl = url;
	}

	/** Shows the first page once the theme is there: the start URL if one was given, else homeUrl. */
	public final void loadLayout(String homeUrl) {
		String url = startUrl != null ? startUrl : homeUrl;
		// The start URL is used once; a later loadLayout goes to homeUrl.
		startUrl = null;
		// History starts over with the first page.
		history.clear();
		loadPage(url);
		AppcloudActivity activity = (AppcloudActivity) getContext();
		if (activity.controller != null) {
			activity.controller.onFirstPage();
		}
	}

	/**
	 * Loads a page: its node (title and tab bars) and the page itself in the web view, once NodeLoadTask has
	 * normalised the URL; without a network the error page shows, whose refresh loads url again.
	 */
	public final void loadPage(final String url) {
		if (url == null) {
			return;
		}
		// the page web view is there at once (callers set it up), the page follows
		final AppcloudWebview webView = createWebView((AppcloudActivity) getContext());
		new NodeLoadTask(getContext(), new NodeLoadTask.OnResultListener() {
			@Override
			public void onResult(String page) {
				// The error goes through the web view's client with the requested url, not a
				// normalised one, so a refresh retries that url.
				if (page == null) {
					webView.client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "no network", url);
					return;
				}
				// A page equal to the top entry is not pushed again, so reloading it does not cost
				// an extra back step.
				if (history.isEmpty() || !page.equals(history.get(history.size() - 1))) {
					history.add(page);
				}
				show(page);
			}
		}).execute(url);
	}

	/** Loads the current page again. */
	public final void reload() {
		if (pageUrl != null) {
			// Does not touch history.
			show(pageUrl);
		}
	}

	/** Goes to the previous page of this container; false when there is none. */
	public final boolean goBack() {
		// The first page is never popped. false lets the caller leave instead.
		if (history.size() <= 1) {
			return false;
		}
		// show does not push, so history shrinks by exactly one.
		history.remove(history.size() - 1);
		show(history.get(history.size() - 1));
		return true;
	}

	/** The page web view when url is the page this container already shows, else null. */
	public final Object getCachedPage(String url) {
		// Compares by string equality with the page last shown.
		return url != null && url.equals(pageUrl) ? webviewHolder.view : null;
	}

	public final void executeScript(String script) {
		if (webviewHolder.view != null) {
			// Does nothing until a web view exists.
			webviewHolder.view.loadUrl(script);
		}
	}

	/** Runs the page's JavaScript function of that name. */
	public final void runCallback(String callback) {
		// The function is called without arguments.
		executeScript(Constants.JS_PREFIX + callback + "()");
	}

	/** Frees the web view. */
	public final void release() {
		// Drops pending click callbacks so they do not fire for a page opened later.
		oneShotDispatcher.clearListeners();
		if (webviewHolder.view != null) {
			// Detaching also drops the pull wrapper. The next createWebView builds both anew.
			removeAllViews();
			webviewHolder.view.destroy();
			webviewHolder.view = null;
			pullRefreshWebView = null;
		}
	}

	private void show(final String url) {
		final AppcloudActivity activity = (AppcloudActivity) getContext();
		// Set before loading so getCachedPage and RefreshScheduler see the new page at once.
		pageUrl = url;
		AppcloudWebview webView = createWebView(activity);
		NodeProcesser nodes = activity.networkHelper;
		if (nodes != null) {
			// The node is loaded from the same URL as the page, so the bars match it.
			nodes.loadNode(url, null);
		}
		webView.loadUrl(url);
	}

	/** The page web view, made now when no page has been loaded yet (the video page moves it below the video). */
	public final View getWebView() {
		return createWebView((AppcloudActivity) getContext());
	}

	private AppcloudWebview createWebView(AppcloudActivity activity) {
		// One web view per container, made on first use and reused for every page after.
		if (webviewHolder.view == null) {
			AppcloudWebview webView = new AppcloudWebview(activity, new AppWebClient(activity) {
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					// a tapped button's onClickCallback runs once the page it opened is there
					oneShotDispatcher.notifyAndClear();
				}
			});
			// Wrapped before it is added, so drags on it reach the pull detector.
			pullRefreshWebView = new PullToRefreshWebView(activity, webView);
			addView(pullRefreshWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			webviewHolder.view = webView;
		}
		return webviewHolder.view;
	}
}
