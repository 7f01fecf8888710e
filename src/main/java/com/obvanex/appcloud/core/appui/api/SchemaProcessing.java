package com.obvanex.appcloud.core.appui.api;

import android.content.Intent;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.node.Constants;

/** Opens a URL in a new window (a new AppcloudActivity), optionally with its title bar text. */
public final class SchemaProcessing {

	/** Request code of windows opened here; their setReturn value comes back with it. */
	public static final int REQUEST_OPEN_WINDOW = 0x301;

	private final AppcloudActivity activity;

	public SchemaProcessing(AppcloudActivity activity) {
		this.activity = activity;
	}

	public final void openUrl(String href) {
		openUrlWithTitle(href, null);
	}

	public final void openUrlWithTitle(String href, String title) {
		Intent intent = new Intent(activity, AppcloudActivity.class);
		intent.putExtra(Constants.EXTRA_FIND_URL, href);
		// With no title the new window gets no title extra.
		if (title != null) {
			intent.putExtra(Constants.KEY_TITLE, title);
		}
		// Started for a result, so the window's setReturn value comes back to this activity under
		// REQUEST_OPEN_WINDOW.
		activity.startActivityForResult(intent, REQUEST_OPEN_WINDOW);
	}
}
