package com.obvanex.appcloud.node;

import android.content.Context;
import android.content.SharedPreferences;

import com.obvanex.appcloud.app_imusicapp4038.WacoApplication;

/**
 * Server-driven settings kept in the "free_cache" preferences (the file NodeProcesser writes
 * free_is_open to): free flow, free-order subscription, cache switch, and the config's proxy.
 */
public final class AppSettings {

	/**
	 * Must match the preference file NodeProcesser writes; with another name the two would read
	 * and write different files.
	 */
	public static final String PREFS = "free_cache";
	/** 1 when the free-flow / free-order service is open (written by NodeProcesser). */
	public static final String KEY_FREE_IS_OPEN = "free_is_open";
	/** 1 when the user has ordered the free-flow package. */
	public static final String KEY_FREE_ORDER = "free_order";
	/** 1 when the order has been cancelled (unsubscribed). */
	public static final String KEY_FREE_ORDER_CANCEL = "free_order_cancel";
	/** false turns the web resource cache off. */
	public static final String KEY_CACHE = "cache_enabled";

	private AppSettings() {
	}

	private static SharedPreferences prefs() {
		return WacoApplication.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** The free-order service is open. */
	public static boolean isFreeOrderEnabled() {
		// An absent key reads as 0, so the service counts as closed until the server opens it.
		return prefs().getInt(KEY_FREE_IS_OPEN, 0) == 1;
	}

	/** A stored string setting ("" when absent), e.g. "free_phone". */
	public static String getString(String key) {
		return prefs().getString(key, "");
	}

	/** Web resources are cached on disk (on unless switched off). */
	public static boolean isCacheEnabled() {
		return prefs().getBoolean(KEY_CACHE, true);
	}

	/** Requests go through the proxy named in the config asset. */
	public static boolean useProxy() {
		// Decided by the config asset, not by these preferences.
		return NetConfig.getProxyHost(WacoApplication.getAppContext()) != null;
	}

	/** The user has ordered the free-flow package. */
	public static boolean isSubscribed() {
		return prefs().getInt(KEY_FREE_ORDER, 0) == 1;
	}

	/** The order was cancelled (or has run out). */
	public static boolean isSubscriptionExpired() {
		return prefs().getInt(KEY_FREE_ORDER_CANCEL, 0) == 1;
	}

	/** Same as isSubscribed. */
	public static boolean isVip() {
		return isSubscribed();
	}

	/** Same as isSubscribed. */
	public static boolean hasSubscription() {
		return isSubscribed();
	}

	/** Same as isSubscriptionExpired. */
	public static boolean isFreeOrdered() {
		return isSubscriptionExpired();
	}

	/** Same as isSubscriptionExpired. */
	public static boolean isSubscriptionCancelled() {
		return isSubscriptionExpired();
	}

	/** Mobile traffic is free: the user holds a subscription that is not cancelled. */
	public static boolean isFreeFlowAvailable() {
		// E.g. free_order 1 and free_order_cancel 0 give true; a cancel flag of 1 gives false
		// whatever the order flag holds.
		return isSubscribed() && !isSubscriptionExpired();
	}
}
