/*
 * Abstract base for the dialog's background lookups. It adds nothing to AsyncTask except the
 * listener type through which stream-status results or a failure are delivered.
 */
package com.ixlerel.dev2092.app44839;

import android.os.AsyncTask;

/**
 * A background lookup for the track-info dialog. Its result arrives on the main thread, and not
 * at all once the task is cancelled.
 */
public abstract class InfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** Gets a stream's status, or hears that there is none. */
    public interface InfoLoaderListener {
        void onInfoLoaded(LoadedTrack track);

        void onInfoLoadFailure();
    }
}
