/*
 * Shows one group tab page inside a FrameLayout that is built once, with its own LayoutManager,
 * and with a FragmentHandler that runs loading steps on the main thread. Loading starts only while
 * the tab is visible. MSG_LOAD_PAGE then places the container below the tab strip and sets
 * pageLoaded. After that, visibility changes hand the activity this tab's layoutManager, and
 * resumes post MSG_LOAD_FRAGMENT to reload.
 */
package com.obvanex.appcloud.group;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.layout.LayoutManager;

/**
 * A group tab other than the first: its page ("url_arg") below the tab strip.
 */
public final class DiscoverFragment extends FragmentBase {
	static final int MSG_LOAD_PAGE = 6;
	static final int MSG_LOAD_FRAGMENT = 89;
	public final String name;
	private final AppcloudActivity activity;
	private String pageUrl;
	private FrameLayout rootView;
	private boolean pageLoaded;

	public DiscoverFragment(AppcloudActivity activity, String name) {
		this.activity = activity;
		this.name = name;
		layoutManager = new LayoutManager(activity);
		handler = new FragmentHandler(activity) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case MSG_LOAD_PAGE:
						// The parent check keeps a repeated MSG_LOAD_PAGE from adding the
						// container twice.
						if (rootView != null && layoutManager.getParent() == null) {
							FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
							// Converts dp to px: at density 2.0 each dp is 2 px.
							params.topMargin = (int) (TabBarHost.CONTENT_TOP_DP
									* DiscoverFragment.this.activity.getResources().getDisplayMetrics().density);
							rootView.addView(layoutManager, params);
						}
						pageLoaded = true;
						// Only the visible tab becomes the activity's layoutManager, so a tab
						// loading off screen does not take over.
						if (getUserVisibleHint()) {
							DiscoverFragment.this.activity.layoutManager = layoutManager;
						}
						break;
					case MSG_LOAD_FRAGMENT:
						// Once loaded, the page is reloaded rather than loaded again.
						if (pageLoaded) {
							layoutManager.reload();
						} else {
							layoutManager.loadPage(pageUrl);
						}
						break;
					default:
						break;
				}
			}
		};
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments must carry "url_arg"; the URL is read again on each visibility change.
		pageUrl = getArguments().getString("url_arg");
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Built once; onDestroyView takes it off its old parent so it can be added again.
		if (rootView == null) {
			rootView = new FrameLayout(activity);
			rootView.setBackgroundColor(Color.WHITE);
			if (getUserVisibleHint()) {
				showPage();
			}
		}
		return rootView;
	}

	/**
	 * Loads the page when the tab first shows (a page loaded off screen would put its bars over
	 * the shown tab's), later puts its bars back.
	 */
	private void showPage() {
		// A null pageUrl on the layoutManager means nothing has been loaded yet, so the first load
		// runs here.
		if (layoutManager.pageUrl == null) {
			layoutManager.loadPage(pageUrl);
			loadPage();
		} else {
			activity.layoutManager = layoutManager;
			activity.networkHelper.loadNode(pageUrl, null);
		}
	}

	@Override
	public final void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			pageUrl = getArguments().getString("url_arg");
			cacheManager.currentUrl = pageUrl;
			activity.controller.groupReceiver.setCurFragment(this);
			// Before onCreateView the container does not exist yet; onCreateView calls showPage
			// itself in that case.
			if (rootView != null) {
				showPage();
			}
		}
	}

	/** The page is reloaded each time it comes back in front. */
	@Override
	public final void onResume() {
		super.onResume();
		// Runs only after the first load finishes and only while the tab is visible.
		if (pageLoaded && getUserVisibleHint()) {
			loadFragment();
		}
	}

	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		// The retained container must leave its old parent, because Android throws when a view
		// that still has a parent is added again.
		if (rootView != null && rootView.getParent() != null) {
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// Drops pending load messages so none run against a destroyed fragment.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public final boolean isForceRefresh() {
		return pageLoaded;
	}

	@Override
	public final void loadPage() {
		handler.sendEmptyMessage(MSG_LOAD_PAGE);
	}

	@Override
	public final void loadFragment() {
		handler.sendEmptyMessage(MSG_LOAD_FRAGMENT);
	}
}
