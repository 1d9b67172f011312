/*
 * Turns a track-info lookup result for one captured AudioItem into the player's shared trackInfo
 * fields and reopens dialog 2 to display them.
 */
package com.ixlerel.dev2092.app44839;

/**
 * When track info arrives, this removes dialog 3, fills the info fields from the item and shows
 * dialog 2.
 */
final class Audioplayer_1577375712_e509f88b51_3fff231023_TrackInfoReadyCallback implements TrackInfoCallback {
    final Audioplayer_1577375712_e509f88b51_3fff231023 player;
    final AudioItem item;

    Audioplayer_1577375712_e509f88b51_3fff231023_TrackInfoReadyCallback(Audioplayer_1577375712_e509f88b51_3fff231023 audioplayer, AudioItem audioItem) {
        this.player = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.player.removeDialog(3);
        this.player.clearLoadingState();
        // Title and description come from the captured item on every path. Only artist, album and
        // year are taken from trackInfo.
        this.player.trackInfoTitle = this.item.title;
        // A null trackInfo still shows the dialog, with artist, album and year blank. The stream
        // lines are blank in either case.
        if (trackInfo != null) {
            this.player.trackInfoArtist = trackInfo.artist;
            this.player.trackInfoAlbum = trackInfo.album;
            this.player.trackInfoYear = trackInfo.year;
        } else {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
        }
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        // Each shown item starts at scroll offset 0, whatever position the previous item was left
        // at.
        this.player.trackInfoScrollY = 0;
        this.player.showingTrackInfo = true;
        // Removing dialog 2 right before showDialog(2) discards any dialog already built, so the
        // new one is created from the fields just set.
        this.player.removeDialog(2);
        this.player.showDialog(2);
    }
}
