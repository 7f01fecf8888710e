package com.obvanex.appcloud.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/** Network availability and type, and the current type and refresh interval set by NetworkStateReceiver. */
public final class NetworkTypeHelper {

	/**
	 * Defaults until NetworkStateReceiver records values: no type, and 900 s (15 minutes) between
	 * refreshes.
	 */
	private static String networkType = null;
	private static int sleepSeconds = 900;

	private NetworkTypeHelper() {
	}

	/** True when a network is connected. */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** "2G", "3G", "4G" or "unkown" for the mobile network in use. */
	public static String getMobileNetworkType(Context context) {
		// A network that is not mobile keeps UNKNOWN and falls to the default case.
		int subtype = TelephonyManager.NETWORK_TYPE_UNKNOWN;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
			subtype = info.getSubtype();
		}
		switch (subtype) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return "2G";
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			return "3G";
		case TelephonyManager.NETWORK_TYPE_LTE:
			// Only LTE counts as 4G; every other subtype falls to the default.
			return "4G";
		default:
			// Returned exactly as spelled here; code that compares against it must use the same
			// string.
			return "unkown";
		}
	}

	/** Records the current network type ("wifi", a mobile type, "other" or "no"). */
	public static void setNetworkType(String type) {
		networkType = type;
	}

	/** Records the refresh interval in seconds chosen for the current network. */
	public static void setSleepSeconds(int seconds) {
		sleepSeconds = seconds;
	}
}
