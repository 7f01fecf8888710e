/*
 * Builds one report URL from the configured root path, the app id and the encoded event fields,
 * then opens a single HTTP connection to it on a new thread only to read the response code.
 */
package com.obvanex.appcloud.node;

import android.content.Context;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** Sends statistics events (type 0 page view, 2 download) to the app server's "report" page. */
public final class EventReporter {

	private EventReporter() {
	}

	/** Reports the event on a background thread; failures are only logged. */
	public static void report(Context context, String node, int type, String label) {
		AppConfig config = AppConfig.getInstance(context);
		String root = config.getRawRootPath();
		// With no root path configured, nothing is sent and no thread is started.
		if (root == null) {
			return;
		}
		final String url;
		// A null node or label becomes an empty parameter, and both are URL-encoded so that spaces
		// or ampersands cannot break the query; for example, label "a b" goes out as a+b.
		try {
			url = root + "report?appid=" + config.getAppId() + "&type=" + type
					+ "&node=" + URLEncoder.encode(node == null ? "" : node, "UTF-8")
					+ "&label=" + URLEncoder.encode(label == null ? "" : label, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(NetConfig.CONNECT_TIMEOUT);
					conn.setReadTimeout(NetConfig.SO_TIMEOUT);
					// Reading the response code is what actually sends the request, and the
					// response body is never read.
					Log.i("EventReporter", url + " -> " + conn.getResponseCode());
				} catch (Exception e) {
					Log.w("EventReporter", "report failed: " + url, e);
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}).start();
	}
}
