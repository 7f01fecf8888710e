package com.obvanex.appcloud.node;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;

import com.obvanex.appcloud.app_imusicapp4038.WacoApplication;

/**
 * Device values sent to the server (IMSI, user agent), read once from the application context.
 */
public final class DeviceUtils {
	private static String imsi;
	private static String userAgent;

	private DeviceUtils() {
	}

	/** The SIM's subscriber id, or "" when it cannot be read. */
	public static synchronized String getImsi() {
		// The result is cached even when it is "", so a failed read is not tried again while the
		// process lives.
		if (imsi == null) {
			String id = null;
			try {
				Context context = WacoApplication.getAppContext();
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				id = tm.getSubscriberId();
			} catch (Exception e) {
				// no permission or no telephony
			}
			// A missing id becomes "" so the value can be sent without a null check.
			imsi = id == null ? "" : id;
		}
		return imsi;
	}

	/** The web view's default user agent, or the system HTTP agent. */
	public static synchronized String getUserAgent() {
		if (userAgent == null) {
			String ua = null;
			try {
				ua = WebSettings.getDefaultUserAgent(WacoApplication.getAppContext());
			} catch (Exception e) {
				// no web view provider
			}
			if (ua == null || ua.length() == 0) {
				// Falls back to the JVM's http.agent property, or "" when that is unset.
				ua = System.getProperty("http.agent", "");
			}
			userAgent = ua;
		}
		return userAgent;
	}
}
