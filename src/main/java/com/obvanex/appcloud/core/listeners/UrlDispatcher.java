/*
 * Forwards a URL to each registered UrlListener in order, unless it contains index?appid.
 * Listeners stay registered until clearListeners.
 */
package com.obvanex.appcloud.core.listeners;

import java.util.ArrayList;
import java.util.List;

public final class UrlDispatcher {
    private List<UrlListener> listeners = new ArrayList<UrlListener>();

    public interface UrlListener {
        public abstract void onUrl(String url);
    }

    public final void clearListeners() {
        this.listeners.clear();
    }

    public final void addListener(UrlListener urlListener) {
        this.listeners.add(urlListener);
    }

    public final void dispatchUrl(String url) {
        for (int i = 0; i < this.listeners.size(); i++) {
            // Index page URLs are not passed on to listeners.
            if (!url.contains("index?appid")) {
                this.listeners.get(i).onUrl(url);
            } else {
                return;
            }
        }
    }
}
