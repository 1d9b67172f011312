/*
 * Callback for changes to cache entries; an implementation runs on whichever thread made the
 * change.
 */
package com.ixlerel.dev2092.app44839;

/** Told of every change of a cache entry, with the entry's state, on the changing thread. */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
