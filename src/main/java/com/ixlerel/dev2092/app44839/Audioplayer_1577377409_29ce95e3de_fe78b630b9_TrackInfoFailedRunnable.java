package com.ixlerel.dev2092.app44839;

import android.widget.Toast;

final class Audioplayer_1577377409_29ce95e3de_fe78b630b9_TrackInfoFailedRunnable
    implements Runnable
{

    Audioplayer_1577377409_29ce95e3de_fe78b630b9_TrackInfoFailedRunnable(Audioplayer_1577377409_29ce95e3de_fe78b630b9 audioplayer)
    {
        this$0 = audioplayer;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first, as on the other paths.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1577377409_29ce95e3de_fe78b630b9 this$0;
}
