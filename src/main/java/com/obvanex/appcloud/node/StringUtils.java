package com.obvanex.appcloud.node;

/** String helpers. */
public final class StringUtils {

	private StringUtils() {
	}

	/** True for null or "". */
	public static boolean isEmpty(String s) {
		// Whitespace counts as content here, unlike UrlUtils.isNotEmpty.
		return s == null || s.length() == 0;
	}
}
