package com.ixlerel.dev2092.app44839;

import android.widget.Toast;

final class Audioplayer_1577376023_cabd185d5d_c41e9a984f_TrackInfoFailedRunnable implements Runnable {
    Audioplayer_1577376023_cabd185d5d_c41e9a984f_TrackInfoFailedRunnable(final Audioplayer_1577376023_cabd185d5d_c41e9a984f this$0) {
        this.outer = this$0;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
    
    final Audioplayer_1577376023_cabd185d5d_c41e9a984f outer;
}
