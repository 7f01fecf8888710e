package com.obvanex.appcloud.net;

import android.content.Context;

/** GETs a URL and delivers the body text (null on failure). With several URLs the first that answers wins. */
public final class HttpTask extends LoadTask {

	public HttpTask(Context context, HttpHelper.Callback callback) {
		super(context, null, callback);
	}

	public HttpTask(Context context, Object tag, HttpHelper.Callback callback) {
		super(context, tag, callback);
	}

	@Override
	protected Object doInBackground(String... urls) {
		if (urls == null) {
			return null;
		}
		for (String url : urls) {
			// Cancellation is checked only between URLs; a request already running completes
			// first.
			if (isCancelled()) {
				return null;
			}
			// A failed URL moves on to the next one. When all of them fail, the result is null.
			String body = HttpHelper.getString(context, url);
			if (body != null) {
				return body;
			}
		}
		return null;
	}
}
