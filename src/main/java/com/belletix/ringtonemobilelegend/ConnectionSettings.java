/*
 * Fixed switches that callers consult before caching a file or starting a queued download; both
 * methods return true on every call.
 */
package com.belletix.ringtonemobilelegend;

/**
 * The app's cache and download switches. The app has no setting that turns them off, so both are on. Safe to call
 * from any thread.
 */
public final class ConnectionSettings {

    /** Whether downloaded files may be kept in the cache. */
    public static boolean isCacheAllowed() {
        return true;
    }

    /** Whether queued items may start downloading. */
    public static boolean isDownloadAllowed() {
        return true;
    }
}
