package com.obvanex.appcloud.node;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.api.SchemaProcessing;

/**
 * Opens links for the shell (the "bridge"): a javascript: href runs in the current page, targets
 * "window" / "_blank" / TYPE_RING open a new window, any other target loads in the current page.
 */
public final class AppDataManager {

	public static final String TARGET_WINDOW = "window";
	public static final String TARGET_BLANK = "_blank";

	private final AppcloudActivity activity;

	public AppDataManager(AppcloudActivity activity) {
		this.activity = activity;
	}

	/** Loads url in the current page (with its node). */
	public final void loadUrl(String url) {
		activity.layoutManager.loadPage(url);
	}

	/** Opens href in the window named by target. */
	public final void openPage(String href, String target) {
		// A blank href does nothing.
		if (href == null || href.trim().length() == 0) {
			return;
		}
		// The javascript: check comes before the target check, so a script runs in the current
		// page even when the target is "window".
		if (href.startsWith(Constants.JS_PREFIX)) {
			activity.layoutManager.executeScript(href);
		} else if (TARGET_WINDOW.equals(target) || TARGET_BLANK.equals(target) || Constants.TYPE_RING.equals(target)) {
			new SchemaProcessing(activity).openUrl(href);
		} else {
			loadUrl(href);
		}
	}

	/** Reports one played song. */
	public final void recordPlay(int id, String name) {
		// The event text is "play_" + id + ":" + name, e.g. "play_12:" followed by the song name.
		EventReporter.report(activity, null, 1, "play_" + id + ":" + name);
	}
}
