/*
 * One callback that receives the result of the stream-status lookup and its success flag.
 */
package com.ixlerel.dev2092.app44839;

/**
 * Gets the stream status to show with success true, or null with success false when the lookup
 * failed.
 */
public interface InfoPostProcessor {
    void process(LoadedTrack track, boolean success);
}
