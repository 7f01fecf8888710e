package com.obvanex.appcloud.core.appui.clazz;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.layout.LayerIds;

/** Base of the shell's UI parts: the activity and its layered root layout. */
public class AppUiBase {

	public AppcloudActivity activity;
	public LayerIds layout;

	/**
	 * This constructor leaves activity and layout null.
	 */
	public AppUiBase() {
	}

	public AppUiBase(AppcloudActivity activity) {
		this.activity = activity;
		// Takes rootLayout as it is now, so the activity must have built it before this runs.
		this.layout = activity.rootLayout;
	}
}
