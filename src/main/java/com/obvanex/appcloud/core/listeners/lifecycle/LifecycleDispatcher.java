/*
 * Holds one lifecycle event's listeners and calls each of them with the activity on dispatch.
 */
package com.obvanex.appcloud.core.listeners.lifecycle;

import com.obvanex.appcloud.activity.AppcloudActivity;

import java.util.ArrayList;
import java.util.List;

/** Passes one activity lifecycle event (resume, pause or destroy) to its listeners. */
public final class LifecycleDispatcher {

	public interface LifecycleListener {
		void onEvent(AppcloudActivity activity);
	}

	private final List<LifecycleListener> listeners = new ArrayList<LifecycleListener>();

	public final void addListener(LifecycleListener listener) {
		listeners.add(listener);
	}

	public final void dispatch(AppcloudActivity activity) {
		// Calls run in the order the listeners were added, and the size is reread on each pass, so
		// a listener added during dispatch is called too.
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onEvent(activity);
		}
	}
}
