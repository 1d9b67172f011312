package com.ixlerel.dev2092.app44839;

/**
 * A track-info lookup that waits on the download cache service; the screens drop theirs when
 * that service goes away.
 */
public interface TrackInfoLoader {
}
