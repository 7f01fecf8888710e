/*
 * Main-thread handler that skips every message once its activity reports destroyed.
 */
package com.obvanex.appcloud.group;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obvanex.appcloud.activity.AppcloudActivity;

import java.lang.ref.WeakReference;

/**
 * Main-thread handler of a tab page; drops messages once its activity is destroyed.
 */
public class FragmentHandler extends Handler {
	private final WeakReference<AppcloudActivity> activityRef;

	public FragmentHandler(AppcloudActivity activity) {
		// Uses the main looper, so messages sent from any thread run on the UI thread.
		super(Looper.getMainLooper());
		activityRef = new WeakReference<AppcloudActivity>(activity);
	}

	@Override
	public void dispatchMessage(Message msg) {
		AppcloudActivity activity = activityRef.get();
		// A collected activity (null) still lets the message through.
		if (activity != null && activity.destroyed) {
			return;
		}
		super.dispatchMessage(msg);
	}
}
