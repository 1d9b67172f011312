package com.ixlerel.dev2092.app44839;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the playlist it is given and reports its state through local broadcasts and getters.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    /** A manager loaded a list (called on its worker thread). */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /** A manager rebuilt the list with this id (called on its worker thread). */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }
}
