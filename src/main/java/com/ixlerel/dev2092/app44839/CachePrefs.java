/*
 * Static cache settings that keep no state of their own. Caching depends only on the live
 * external-storage state, checked on every call, and auto-download is fixed on.
 */
package com.ixlerel.dev2092.app44839;

import android.os.Environment;

/** The download cache's settings; read from any thread, without a Context. */
public final class CachePrefs {

    private CachePrefs() {
    }

    /** Cached files count only while the external storage that holds them is mounted. */
    public static boolean isCachingEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Downloads left queued are queued again; the app has no setting that turns this off. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
