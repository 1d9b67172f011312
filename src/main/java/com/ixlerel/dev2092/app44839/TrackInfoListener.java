package com.ixlerel.dev2092.app44839;

/**
 * Gets the stream status to show; {@link LoadedTrack#empty()} when there is none (a file, or a
 * stream whose status could not be read).
 */
public interface TrackInfoListener {
    void onTrackInfoLoaded(LoadedTrack track);
}
