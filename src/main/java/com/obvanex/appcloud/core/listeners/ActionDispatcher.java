/*
 * Calls each registered ActionListener's onAction, in registration order, on notifyListeners.
 * Listeners are never removed, and one added twice runs twice.
 */
package com.obvanex.appcloud.core.listeners;

import java.util.ArrayList;
import java.util.List;

public final class ActionDispatcher {
	List<ActionListener> listeners = new ArrayList<ActionListener>();

	public interface ActionListener {
		public abstract void onAction();
	}

	public final void addListener(ActionListener actionListener) {
		listeners.add(actionListener);
	}

	public final void notifyListeners() {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onAction();
		}
	}
}
