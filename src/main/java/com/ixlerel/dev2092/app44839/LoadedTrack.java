/*
 * A plain holder for the status figures a stream server reports, with one shared instance that
 * stands for "nothing known".
 */
package com.ixlerel.dev2092.app44839;

/**
 * What a live stream's server reports about it: whether it is up, its listeners, its bitrate and
 * the song it is playing. The track-info dialog shows these as its "shoutcast" lines.
 */
public class LoadedTrack {

    /**
     * Shared by every caller of empty(), so its public fields must not be written.
     */
    private static final LoadedTrack EMPTY = new LoadedTrack();

    /** Non-zero when the stream is up. */
    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Package-private and starts as the empty string, so getSongTitle returns a non-null value
     * unless code in this package assigns null.
     */
    String songTitle = "";

    /**
     * The result with nothing known. Always the same instance: the screens compare with it by
     * reference and show no stream lines for it.
     */
    public static LoadedTrack empty() {
        return EMPTY;
    }

    /** The song the stream is playing; never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
