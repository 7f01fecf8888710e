/*
 * Extracts the host part of a URL with a regular expression, returning an empty string for null or
 * blank input.
 */
package com.obvanex.appcloud.node;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlHostParser {
	private static final String TAG = UrlHostParser.class.getSimpleName();

	public static String extractHost(String url) {
		String host = "";
		if( url==null || url.trim().equals("") ){
			return host;
		}
		
		Pattern pattern = Pattern.compile( "(http://|https://)?([^/]*)", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(url);
		
		while( matcher.find() ){
			host = matcher.group(2);			
			break;
		}
		return host;
	}
}
