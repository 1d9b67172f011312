/*
 * Receives the outcome of one stream-info load and reports it to the player. A loaded track goes
 * to showTrackInfoAsync together with the captured AudioItem. Failures with two specific codes
 * record the failing uri in the player's lastBadHtml.
 */
package com.ixlerel.dev2092.app44839;

/**
 * Listener for loading one AudioItem. A loaded track is passed on together with that item.
 */
final class Audioplayer_1577375712_e509f88b51_3fff231023_TrackInfoLoadListener implements StreamInfoTask.AudioLoadListener {
    final Audioplayer_1577375712_e509f88b51_3fff231023 player;
    final AudioItem item;

    Audioplayer_1577375712_e509f88b51_3fff231023_TrackInfoLoadListener(Audioplayer_1577375712_e509f88b51_3fff231023 audioplayer, AudioItem audioItem) {
        this.player = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(LoadedTrack loadedTrack) {
        this.player.showTrackInfoAsync(this.item, loadedTrack);
    }

    @Override
    public final void onLoadFailed(String uri, int code) {
        // Only codes ERROR_BAD_HTML and ERROR_FETCH keep the stream's uri, which is then not looked up again. Every other code is ignored.
        if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_FETCH) {
            // A later failure with one of these codes overwrites the earlier uri, so only the most
            // recent one is kept.
            this.player.lastBadHtml = uri;
        }
    }
}
