/*
 * Fills the player's shared trackInfo fields from one AudioItem alone, with no looked-up track
 * data, and reopens dialog 2 to show them. The constructor only captures the player and the item.
 * The item's title and description are read when run executes, not when the runnable is built.
 */
package com.ixlerel.dev2092.app44839;

/**
 * Shows dialog 2 for the item with only title and description filled in. Artist, album, year and
 * stream lines are left blank.
 */
final class Audioplayer_1577375712_e509f88b51_3fff231023_ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1577375712_e509f88b51_3fff231023 player;
    final AudioItem item;

    Audioplayer_1577375712_e509f88b51_3fff231023_ShowTrackInfoRunnable(Audioplayer_1577375712_e509f88b51_3fff231023 audioplayer, AudioItem audioItem) {
        this.player = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.clearLoadingState();
        // Dialog 2 is dropped before the fields change, so the later showDialog(2) builds a new
        // dialog from these values instead of reusing the old one.
        this.player.removeDialog(2);
        this.player.trackInfoTitle = this.item.title;
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        this.player.trackInfoScrollY = 0;
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }
}
