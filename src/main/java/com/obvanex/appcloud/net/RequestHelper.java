package com.obvanex.appcloud.net;

import org.apache.http.client.methods.HttpGet;

import java.net.URI;

/** Headers a request needs when it goes through the carrier-style proxy. */
public final class RequestHelper {

	private RequestHelper() {
	}

	/** Names the real host for the proxy (X-Online-Host) and accepts any content. */
	public static void addProxyHeaders(HttpGet request) {
		URI uri = request.getURI();
		if (uri != null && uri.getHost() != null) {
			// The port is added only when the URI names one, e.g. "host:8080"; otherwise the bare
			// host is sent.
			String host = uri.getPort() > 0 ? uri.getHost() + ":" + uri.getPort() : uri.getHost();
			request.setHeader("X-Online-Host", host);
		}
		request.setHeader("Accept", "*/*");
	}
}
