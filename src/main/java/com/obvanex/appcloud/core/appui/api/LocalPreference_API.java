package com.obvanex.appcloud.core.appui.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import com.obvanex.appcloud.activity.AppcloudActivity;

/** Page script API "localPreference": string values kept in the app's preferences across starts. */
public class LocalPreference_API extends ApiBase {

	public static final String INTERFACE_NAME = "localPreference";
	public static final String PREFS = "local_preference";

	private final SharedPreferences prefs;

	public LocalPreference_API(AppcloudActivity activity) {
		super(activity);
		prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	/** The stored value of key, or def when none is stored. */
	@JavascriptInterface
	public String getString(String key, String def) {
		// def comes back when nothing is stored. A key stored with another type throws
		// ClassCastException.
		return prefs.getString(key, def);
	}

	/** Stores value under key. */
	@JavascriptInterface
	public void putString(String key, String value) {
		// commit() writes synchronously on the script bridge's thread. A null value removes the
		// key.
		prefs.edit().putString(key, value).commit();
	}
}
