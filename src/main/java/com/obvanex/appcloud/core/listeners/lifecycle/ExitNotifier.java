package com.obvanex.appcloud.core.listeners.lifecycle;

import com.obvanex.appcloud.activity.AppcloudActivity;

import java.util.ArrayList;
import java.util.List;

/** Holds the exit listeners and tells each of them when the app exits. */
public final class ExitNotifier {
	private final List<ActivityExitListener> listeners = new ArrayList<ActivityExitListener>();

	public final void addExitListener(ActivityExitListener listener) {
		// No duplicate check: a listener added twice is told twice.
		listeners.add(listener);
	}

	public final void notifyExit(AppcloudActivity activity) {
		// size is read on each pass, so a listener added during notification is told too.
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onExit(activity);
		}
	}
}
