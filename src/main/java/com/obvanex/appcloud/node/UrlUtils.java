package com.obvanex.appcloud.node;

/**
 * URL checks and the host form used to tell the app's own pages from foreign ones.
 */
public final class UrlUtils {

	private UrlUtils() {
	}

	/** The host (with port) of a URL, lower case; null when it has none. */
	public static String getHost(String url) {
		String host = UrlHostParser.extractHost(url);
		// A blank host counts as no host, so callers only ever get null or a trimmed, lower-case
		// value.
		if (host == null || host.trim().length() == 0) {
			return null;
		}
		return host.trim().toLowerCase();
	}

	public static boolean isNotEmpty(String s) {
		return s != null && s.trim().length() > 0;
	}

	/** A usable address or local image name: not empty and not the text "null". */
	public static boolean isValid(String s) {
		// Rejects the literal text "null" in any case and with surrounding spaces, e.g. " NULL ".
		return isNotEmpty(s) && !"null".equalsIgnoreCase(s.trim());
	}

	/** Whether the app can open this href in a window: http, https or file URLs. */
	public static boolean isSupported(String href) {
		if (!isValid(href)) {
			return false;
		}
		String s = href.trim().toLowerCase();
		return s.startsWith("http://") || s.startsWith("https://") || s.startsWith("file://");
	}
}
