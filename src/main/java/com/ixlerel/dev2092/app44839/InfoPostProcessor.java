package com.ixlerel.dev2092.app44839;

/**
 * Gets the stream status to show with success true ({@link LoadedTrack#empty()} for a file), or
 * null with success false when the lookup failed.
 */
public interface InfoPostProcessor {
    void process(LoadedTrack track, boolean success);
}
