/*
 * Interface through which clients act on the download cache. They queue or cancel downloads by
 * uri, update an item's flag, size and state by key, and read back cached paths, items and the
 * cache directory.
 */
package com.ixlerel.dev2092.app44839;

/** What a bound client asks of the download cache ({@link AudioCacheService}). */
public interface CacheService {
    /** Merges the named cache file into the current cache, then deletes the file. */
    void loadCacheFile(String fileName);

    boolean queueDownload(String fromUri);

    void setCurrentFile(String currentFileName);

    void setItemFlag(String key, boolean flag);

    void setItemStatus(String key, CacheItem.CacheState status);

    void setItemSize(String key, int size);

    /**
     * Sets size and status in a single call instead of through separate setItemSize and
     * setItemStatus calls.
     */
    void setItemSizeStatus(String key, int size, CacheItem.CacheState status);

    String getCacheDirectory();

    String getLocalName(String key);

    boolean isCached(String key);

    /** The cached file of a key, or a stored absolute path itself; never null. */
    String getCachedPath(String key);

    CacheItem getCacheItem(String key);

    boolean hasItem(String key);

    void cancelDownload(String fromUri);

    boolean deleteCacheFile(String key);
}
