/*
 * Dispatches OneShotListener callbacks at most once per registration. notifyAndClear calls each in
 * order and then empties the list, so a later call needs fresh registrations.
 */
package com.obvanex.appcloud.core.listeners;

import java.util.ArrayList;
import java.util.List;

public final class OneShotDispatcher {
    private List<OneShotListener> listeners = new ArrayList<OneShotListener>();

    public interface OneShotListener {
        public abstract void onOnce();
    }

    public final void clearListeners() {
        this.listeners.clear();
    }

    public final void notifyAndClear() {
        for (int i = 0; i < this.listeners.size(); i++) {
            this.listeners.get(i).onOnce();
        }
        // Cleared after the loop, so listeners added during notification are called too and then
        // dropped.
        this.listeners.clear();
    }

    public final void addListener(OneShotListener oneShotListener) {
        this.listeners.add(oneShotListener);
    }
}
