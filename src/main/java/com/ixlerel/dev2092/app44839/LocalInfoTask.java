/*
 * A tag-reading task whose input is a single location string. It only decides how
 * MediaMetadataRetriever is pointed at that location; the reading itself comes from TagInfoTask.
 */
package com.ixlerel.dev2092.app44839;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a file, executed with its path or, for a remote file, its web address. */
public class LocalInfoTask extends TagInfoTask<String> {

    public LocalInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    public LocalInfoTask(InfoReceiver receiver) {
        super(receiver);
    }

    public LocalInfoTask(PlaylistItem.AudioMetadataCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        // Addresses starting with "http:" or "https:" go through the overload that takes request
        // headers, here an empty map. Anything else is treated as a local path.
        if (uri.startsWith("http:") || uri.startsWith("https:")) {
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else {
            retriever.setDataSource(uri);
        }
    }
}
