/*
 * Reports a failed track-info lookup on the activity: run removes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast, with the activity as Context.
 */
package com.ixlerel.dev2092.app44839;

import android.widget.Toast;

final class Audioplayer_1577377409_29ce95e3de_fe78b630b9_TrackInfoFailedRunnable
    implements Runnable
{

    Audioplayer_1577377409_29ce95e3de_fe78b630b9_TrackInfoFailedRunnable(Audioplayer_1577377409_29ce95e3de_fe78b630b9 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is removed first, as on the other paths.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1577377409_29ce95e3de_fe78b630b9 activity;
}
