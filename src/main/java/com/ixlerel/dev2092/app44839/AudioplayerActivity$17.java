package com.ixlerel.dev2092.app44839;

/**
 * When track info arrives, this removes dialog 3, fills the info fields from the item and shows
 * dialog 2.
 */
final class AudioplayerActivity$17 implements TrackInfoCallback {
    final AudioplayerActivity player;
    final AudioItem item;

    AudioplayerActivity$17(AudioplayerActivity audioplayer, AudioItem audioItem) {
        this.player = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.player.removeDialog(3);
        AudioplayerActivity.access$5300(this.player);
        this.player.infoTitle = this.item.title;
        // A null trackInfo still shows the dialog, with artist, album and year blank. The comment
        // is blank in either case.
        if (trackInfo != null) {
            this.player.infoArtist = trackInfo.artist;
            this.player.infoAlbum = trackInfo.album;
            this.player.infoYear = trackInfo.year;
        } else {
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoYear = "";
        }
        this.player.infoComment = "";
        this.player.infoUrl = this.item.url;
        AudioplayerActivity.access$5100(this.player);
        this.player.showingInfo = true;
        AudioplayerActivity.access$5500(this.player);
        this.player.showDialog(2);
    }
}
