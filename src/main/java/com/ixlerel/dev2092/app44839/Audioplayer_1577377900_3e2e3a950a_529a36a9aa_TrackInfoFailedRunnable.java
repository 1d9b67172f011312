package com.ixlerel.dev2092.app44839;

import android.widget.Toast;

/*package*/ final class Audioplayer_1577377900_3e2e3a950a_529a36a9aa_TrackInfoFailedRunnable implements Runnable {
    final /* synthetic */ Audioplayer_1577377900_3e2e3a950a_529a36a9aa this$0;

    /*package*/ Audioplayer_1577377900_3e2e3a950a_529a36a9aa_TrackInfoFailedRunnable(Audioplayer_1577377900_3e2e3a950a_529a36a9aa audio_player) {
        this.this$0 = audio_player;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The dialog is closed first, so only the message remains.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
