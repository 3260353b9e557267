package com.obletia.util;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.net.URL;
import java.net.URLConnection;

import timber.log.Timber;

/**
 * Walks a list of base URLs (each suffixed with the same path), opening a
 * connection to the next one on every {@link #connectNext()} call.
 */
public final class ConnectionFallback {
    private String[] urls = null;
    private int index = 0;

    public URLConnection connection = null;

    public final void setUrls(String[] urls, String path) {
        // Copies into a new array so later changes to the caller's array have no effect.
        this.urls = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            this.urls[i] = urls[i] + path;
        }
        index = 0;
        // Clears the previous connection so callers never see one from the old list.
        connection = null;
    }

    /** Opens a connection to the next URL; false when the list is exhausted or opening fails. */
    public final boolean connectNext() {
        // Calling connectNext before setUrls throws, since urls is still null.
        if (index < 0 || index >= urls.length) return false;
        try {
            // index advances before opening, so a failed URL is skipped on the next call.
            this.connection = (URLConnection) FirebasePerfUrlConnection.instrument(new URL(urls[index++]).openConnection());
            return true;
        } catch (Exception e) {
            Timber.e("Exception: %s", e.getMessage());
            return false;
        }
    }
}
