/*
 * Applies a track-info lookup result for one captured item to the player's shared trackInfo fields
 * and reopens dialog 2 to show them. Title and description always come from the item. Artist,
 * album and year come from the result when it is not null.
 */
package com.ixlerel.dev2092.app44839;

/*package*/ final class Audioplayer_1577377900_3e2e3a950a_529a36a9aa_TrackInfoReadyCallback implements TrackInfoCallback {
    final Audioplayer_1577377900_3e2e3a950a_529a36a9aa player;
    final AudioItem item;

    /*package*/ Audioplayer_1577377900_3e2e3a950a_529a36a9aa_TrackInfoReadyCallback(Audioplayer_1577377900_3e2e3a950a_529a36a9aa player, AudioItem audioItem) {
        this.player = player;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // Closes dialog 3 before dialog 2 is shown.
        this.player.removeDialog(3);
        this.player.clearLoadingState();
        this.player.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so values from the previous track are not
        // shown.
        if (result != null) {
            this.player.trackInfoArtist = result.artist;
            this.player.trackInfoAlbum = result.album;
            this.player.trackInfoYear = result.year;
        } else {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
        }
        // Always cleared, because this path provides no value for it.
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        // Resetting the scroll to 0 starts each newly shown item at the top.
        this.player.trackInfoScrollY = 0;
        this.player.showingTrackInfo = true;
        // removeDialog(2) before showDialog(2) makes the dialog be built again from the fields
        // just set.
        this.player.removeDialog(2);
        this.player.showDialog(2);
    }
}
