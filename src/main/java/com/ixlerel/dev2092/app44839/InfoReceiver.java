/*
 * One callback that receives the result of a tag lookup and an error code.
 */
package com.ixlerel.dev2092.app44839;

/** Gets a file's tags with error code 0, or null with a non-zero code when it could not be read. */
public interface InfoReceiver {
    void onTrackInfoReady(TrackInfo trackInfo, int errorCode);
}
