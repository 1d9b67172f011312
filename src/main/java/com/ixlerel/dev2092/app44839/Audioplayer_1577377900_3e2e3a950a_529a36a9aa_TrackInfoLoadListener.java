/*
 * Listens for the result of one stream-info load and reports it to the player. Success goes to
 * showTrackInfo with the captured item. Failures with two specific error codes overwrite
 * lastBadHtml.
 */
package com.ixlerel.dev2092.app44839;

/*package*/ final class Audioplayer_1577377900_3e2e3a950a_529a36a9aa_TrackInfoLoadListener implements StreamInfoTask.AudioLoadListener {
    final Audioplayer_1577377900_3e2e3a950a_529a36a9aa player;
    final AudioItem item;

    /*package*/ Audioplayer_1577377900_3e2e3a950a_529a36a9aa_TrackInfoLoadListener(Audioplayer_1577377900_3e2e3a950a_529a36a9aa player, AudioItem audioItem) {
        this.player = player;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(LoadedTrack track) {
        // Passes the loaded track, together with the captured item, to the player.
        this.player.showTrackInfo(this.item, track);
    }

    @Override
    public final void onLoadFailed(String result, int errorCode) {
        // Only error codes -3 and -1 keep the result, the stream's uri, in lastBadHtml. All other
        // errors are ignored here.
        if (errorCode == -3 || errorCode == -1) {
            // A newer qualifying failure replaces the earlier value, so only the latest is kept.
            this.player.lastBadHtml = result;
        }
    }
}
