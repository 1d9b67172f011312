/*
 * Ends a failed track-info lookup: run removes dialog 3 and then shows the
 * unable_to_get_track_info string as a long toast, with the player as the Context.
 */
package com.ixlerel.dev2092.app44839;

import android.widget.Toast;

final class Audioplayer_1577375712_e509f88b51_3fff231023_TrackInfoFailedRunnable implements Runnable {
    final Audioplayer_1577375712_e509f88b51_3fff231023 player;

    Audioplayer_1577375712_e509f88b51_3fff231023_TrackInfoFailedRunnable(Audioplayer_1577375712_e509f88b51_3fff231023 audioplayer) {
        this.player = audioplayer;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        // Removes dialog 3 first.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
