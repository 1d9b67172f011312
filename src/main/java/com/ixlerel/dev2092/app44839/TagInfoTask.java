/*
 * Subclasses decide how the retriever is pointed at a source. The base class reads artist, album,
 * year and title, then hands the result to a single TrackInfoCallback in the post-execute step.
 * The other constructors adapt that callback either to an InfoReceiver, which gets a code of 0 or
 * -1, or to an AudioMetadataCallback, which gets an AudioItem.
 */
package com.ixlerel.dev2092.app44839;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags embedded in an audio file in the background. A file that cannot be read gives
 * null.
 */
abstract class TagInfoTask<P> extends InfoTask<P, TrackInfo> {

    private final TrackInfoCallback callback;

    TagInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    TagInfoTask(final InfoReceiver receiver) {
        this(new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                // A successful read gives code 0; a failure gives -1 along with null info.
                receiver.onTrackInfoReady(info, info != null ? 0 : -1);
            }
        });
    }

    TagInfoTask(final PlaylistItem.AudioMetadataCallback callback) {
        this(new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                AudioItem metadata = null;
                if (info != null) {
                    // Only artist, album and year are copied into a FILE item whose three
                    // constructor arguments are null; the title tag is dropped.
                    metadata = new AudioItem(null, null, null, AudioItem.Type.FILE);
                    metadata.artist = info.artist;
                    metadata.album = info.album;
                    metadata.year = info.year;
                }
                callback.metadataCallback(metadata);
            }
        });
    }

    /** Points the retriever at the file; throws a RuntimeException when it cannot be read. */
    abstract void setDataSource(MediaMetadataRetriever retriever, P source);

    @SafeVarargs
    @Override
    protected final TrackInfo doInBackground(P... sources) {
        // A new retriever is created for each run and released in finally, whatever the outcome.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first source is read.
            setDataSource(retriever, sources[0]);
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // The title tag is stored in description.
            info.description = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            return info;
        } catch (RuntimeException e) {
            // A source that cannot be read ends here with null, which every callback adapter
            // treats as failure.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing is left to read
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // Null info is passed on unchanged; each callback decides what a failure means.
        callback.onTrackInfo(info);
    }
}
