/*
 * Handles a failed track-info lookup: dialog 3 is removed before the long unable_to_get_track_info
 * toast appears, with audioplayer as the toast's Context.
 */
package com.ixlerel.dev2092.app44839;

import android.widget.Toast;

final class Audioplayer_1577376494_5a6be96519_9c2b90f472_TrackInfoFailedRunnable implements Runnable {
    final Audioplayer_1577376494_5a6be96519_9c2b90f472 audioplayer;

    Audioplayer_1577376494_5a6be96519_9c2b90f472_TrackInfoFailedRunnable(Audioplayer_1577376494_5a6be96519_9c2b90f472 audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
