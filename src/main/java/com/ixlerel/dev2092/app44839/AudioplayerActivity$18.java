package com.ixlerel.dev2092.app44839;

/**
 * Shows dialog 2 for the item with only title and URL filled in. Artist, album, year and comment
 * are left blank.
 */
final class AudioplayerActivity$18 implements Runnable {
    final AudioplayerActivity player;
    final AudioItem item;

    AudioplayerActivity$18(AudioplayerActivity audioplayer, AudioItem audioItem) {
        this.player = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        AudioplayerActivity.access$5300(this.player);
        AudioplayerActivity.access$5500(this.player);
        this.player.infoTitle = this.item.title;
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoYear = "";
        this.player.infoComment = "";
        this.player.infoUrl = this.item.url;
        AudioplayerActivity.access$5100(this.player);
        this.player.showingInfo = true;
        this.player.showDialog(2);
    }
}
