package com.obvanex.appcloud.core.listeners.lifecycle;

import com.obvanex.appcloud.activity.AppcloudActivity;

/** Told when the app exits. */
public interface ActivityExitListener {
	/**
	 * activity is the one passed to ExitNotifier.notifyExit.
	 */
	void onExit(AppcloudActivity activity);
}
