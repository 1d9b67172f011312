package com.ixlerel.dev2092.app44839;

/**
 * How the user prefers tracks to be played.
 */
public enum PlaybackType {
    /** Play remote tracks straight from the network. */
    STREAM
}
