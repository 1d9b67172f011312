/*
 * Provides a holder class that cannot be instantiated, for the callback through which a background
 * tag lookup returns an item.
 */
package com.ixlerel.dev2092.app44839;

/** Holds the callback of a playlist item's tag lookup. */
public final class PlaylistItem {

    private PlaylistItem() {
    }

    /** Gets an item carrying the file's artist, album and year; null when it could not be read. */
    public interface AudioMetadataCallback {
        void metadataCallback(AudioItem metadata);
    }
}
