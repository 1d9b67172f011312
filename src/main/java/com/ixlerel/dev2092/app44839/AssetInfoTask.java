/*
 * Feeds an asset descriptor's byte range to the metadata retriever that TagInfoTask uses. The
 * descriptor is closed afterwards whether or not setDataSource succeeds.
 */
package com.ixlerel.dev2092.app44839;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset, executed with its descriptor, which the task closes. */
public class AssetInfoTask extends TagInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    public AssetInfoTask(InfoReceiver receiver) {
        super(receiver);
    }

    public AssetInfoTask(PlaylistItem.AudioMetadataCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor descriptor) {
        try {
            // Offset and length pick the asset's bytes out of the package file the descriptor
            // opens; without them the whole file would be read.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
        } finally {
            try {
                descriptor.close();
            } catch (IOException e) {
                // the retriever needs it no longer: it keeps a copy of the descriptor
            }
        }
    }
}
