/*
 * Ends a failed track-info lookup on the player: run removes dialog 3 and then shows the
 * unable_to_get_track_info message as a long toast, using the player as Context.
 */
package com.ixlerel.dev2092.app44839;

import android.widget.Toast;

/*package*/ final class Audioplayer_1577377900_3e2e3a950a_529a36a9aa_TrackInfoFailedRunnable implements Runnable {
    final Audioplayer_1577377900_3e2e3a950a_529a36a9aa player;

    /*package*/ Audioplayer_1577377900_3e2e3a950a_529a36a9aa_TrackInfoFailedRunnable(Audioplayer_1577377900_3e2e3a950a_529a36a9aa player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        // The dialog is closed first, so only the message remains.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
