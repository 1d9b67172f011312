/*
 * A mutable per-track cache record. empty gives a record with every field at its default and state
 * NONE. copy gives an independent record with the same four values.
 */
package com.ixlerel.dev2092.app44839;

/**
 * One entry of an {@link AudioCacheMap}: where the downloaded file of a track is, whether it is
 * there, and the track's state.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** True when the cached file is present and usable. */
    public boolean cached;
    /** The path recorded with setPath, or "" when there is none. */
    public String path = "";
    public CacheState state = CacheState.NONE;
    public int size;

    /** A new "no entry" item. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Strings and enum values are immutable, so this field-by-field copy shares nothing mutable. A
     * field added to the class must also be copied here.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.path = path;
        item.state = state;
        item.size = size;
        return item;
    }
}
