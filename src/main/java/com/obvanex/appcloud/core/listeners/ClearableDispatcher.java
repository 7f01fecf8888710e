/*
 * Holds ClearableListener callbacks and calls each one's onClear in order on notifyListeners.
 * Notifying keeps the list; only clearListeners empties it.
 */
package com.obvanex.appcloud.core.listeners;

import java.util.ArrayList;
import java.util.List;

public final class ClearableDispatcher {
    private List<ClearableListener> listeners = new ArrayList<ClearableListener>();

    public interface ClearableListener {
        public abstract void onClear();
    }

    public final void clearListeners() {
        this.listeners.clear();
    }

    public final void notifyListeners() {
        // The size is read again on each pass, so a listener added during notification is also
        // called.
        for (int i = 0; i < this.listeners.size(); i++) {
            this.listeners.get(i).onClear();
        }
    }

    public final void addListener(ClearableListener clearableListener) {
        this.listeners.add(clearableListener);
    }
}
