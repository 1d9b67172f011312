/*
 * Reports a failed track-info lookup on the outer activity: dialog 3 is removed, then a long
 * unable_to_get_track_info toast is shown with the outer activity as Context.
 */
package com.ixlerel.dev2092.app44839;

import android.widget.Toast;

final class Audioplayer_1577376023_cabd185d5d_c41e9a984f_TrackInfoFailedRunnable implements Runnable {
    Audioplayer_1577376023_cabd185d5d_c41e9a984f_TrackInfoFailedRunnable(final Audioplayer_1577376023_cabd185d5d_c41e9a984f outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    final Audioplayer_1577376023_cabd185d5d_c41e9a984f outer;
}
