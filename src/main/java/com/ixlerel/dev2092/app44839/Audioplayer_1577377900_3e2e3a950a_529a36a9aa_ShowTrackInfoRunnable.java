/*
 * Puts one AudioItem on screen in dialog 2 without looked-up track data. The constructor captures
 * the player and the item. Later, run closes dialog 3, clears the loading state, drops the old
 * dialog 2, rewrites the player's shared trackInfo fields and shows dialog 2 again.
 */
package com.ixlerel.dev2092.app44839;

/*package*/ final class Audioplayer_1577377900_3e2e3a950a_529a36a9aa_ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1577377900_3e2e3a950a_529a36a9aa player;
    final AudioItem item;

    /*package*/ Audioplayer_1577377900_3e2e3a950a_529a36a9aa_ShowTrackInfoRunnable(Audioplayer_1577377900_3e2e3a950a_529a36a9aa player, AudioItem audioItem) {
        this.player = player;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Shows the item's own title and description. All other fields are blanked so nothing from
        // the previous track remains.
        this.player.removeDialog(3);
        this.player.clearLoadingState();
        // Dropping dialog 2 first means showDialog(2) builds a new one from the fields set below.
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
