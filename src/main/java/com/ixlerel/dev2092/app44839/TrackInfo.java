/*
 * A plain mutable holder that the tag reader fills in, field by field, after construction.
 */
package com.ixlerel.dev2092.app44839;

/**
 * The tags embedded in an audio file. Any of them may be null when the file does not carry it.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
    /** The file's own title tag, which the track-info dialog shows as the description. */
    public String description;
}
