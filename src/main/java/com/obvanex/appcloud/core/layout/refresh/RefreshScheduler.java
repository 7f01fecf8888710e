/*
 * Keeps one main-thread timer that, every interval, asks the foreground AppcloudActivity's
 * NodeProcesser to reload the node of the page its LayoutManager shows. There is one shared
 * instance, and each tick refreshes and then reposts itself with the current intervalSeconds.
 */
package com.obvanex.appcloud.core.layout.refresh;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.node.Constants;

/**
 * Reloads the current page's node every interval (set by NetworkStateReceiver from the network
 * type); setting an interval (re)starts it, stop() stops it.
 */
public final class RefreshScheduler {

	private static RefreshScheduler instance;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private int intervalSeconds = 0;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			refresh();
			handler.postDelayed(this, intervalSeconds * 1000L);
		}
	};

	public static synchronized RefreshScheduler getInstance() {
		if (instance == null) {
			instance = new RefreshScheduler();
		}
		return instance;
	}

	public final synchronized void setRefreshInterval(int seconds) {
		intervalSeconds = seconds;
		// Dropping the pending tick first keeps a single schedule, so repeated calls restart the
		// count instead of stacking timers.
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, seconds * 1000L);
	}

	public final synchronized void stop() {
		handler.removeCallbacks(tick);
	}

	private void refresh() {
		Activity current = Constants.currentActivity;
		if (current instanceof AppcloudActivity) {
			AppcloudActivity activity = (AppcloudActivity) current;
			// A destroyed activity, a missing helper or no page yet skips only this round, and the
			// tick still reposts.
			if (!activity.destroyed && activity.networkHelper != null && activity.layoutManager != null
					&& activity.layoutManager.pageUrl != null) {
				activity.networkHelper.loadNode(activity.layoutManager.pageUrl, null);
			}
		}
	}
}
