package com.obvanex.appcloud.node;

import android.content.Context;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/** Network settings: timeouts, the HTTP client and the proxy named in the config asset. */
public final class NetConfig {

	/** Connect timeout in ms. */
	public static int CONNECT_TIMEOUT = 15000;
	/** Read (socket) timeout in ms. */
	public static int SO_TIMEOUT = 30000;

	private NetConfig() {
	}

	/** A DefaultHttpClient with the two timeouts. */
	public static HttpClient createHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
		// Without Expect: 100-continue, the request body is sent at once instead of waiting for a
		// 100 reply.
		params.setParameter("http.protocol.expect-continue", false);
		return new DefaultHttpClient(params);
	}

	/** Proxy host from the config key proxy_host, or null when none is set. */
	public static String getProxyHost(Context context) {
		String host = AppConfig.getInstance(context).getConfig().get("proxy_host");
		// A blank or whitespace host counts as none.
		return host == null || host.trim().length() == 0 ? null : host.trim();
	}

	/** Proxy port from the config key proxy_port (80 when missing or not a number). */
	public static int getProxyPort(Context context) {
		String port = AppConfig.getInstance(context).getConfig().get("proxy_port");
		try {
			// A missing key makes port null; the NullPointerException lands in the same catch, so
			// that also gives 80. The range is not checked.
			return Integer.parseInt(port.trim());
		} catch (Exception e) {
			return 80;
		}
	}

	/** The configured proxy, or null when the config names none (requests then go direct). */
	public static HttpHost getProxy(Context context) {
		String host = getProxyHost(context);
		// The port is only looked up when a host is set.
		return host == null ? null : new HttpHost(host, getProxyPort(context));
	}
}
