/*
 * Single-method callback that receives a tag-read result, or null on failure.
 */
package com.ixlerel.dev2092.app44839;

/** Gets a file's tags; null when the file could not be read. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
