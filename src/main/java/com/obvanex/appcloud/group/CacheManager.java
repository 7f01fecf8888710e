package com.obvanex.appcloud.group;

import android.content.Context;
import android.os.Handler;

/**
 * Tracks which group page is current and where the discover node's results go (the handler of
 * the page that shows the gallery).
 */
public final class CacheManager {
	private static CacheManager instance;
	/** Page URL of the tab being shown. */
	public String currentUrl;
	/** Handler that receives the node results (gallery page). */
	public Handler handler;

	/** One per process; the context is not kept. */
	public static synchronized CacheManager getInstance(Context context) {
		// Created lazily under the class lock; the context argument is unused.
		if (instance == null) {
			instance = new CacheManager();
		}
		return instance;
	}

	/** Sends a message code to the registered handler, if any. */
	public final void send(int what) {
		// With no page registered, the code is dropped.
		if (handler != null) {
			handler.sendEmptyMessage(what);
		}
	}
}
