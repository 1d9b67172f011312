/*
 * Shows one AudioItem in dialog 2 with no looked-up track data. Run closes dialog 3 and clears the
 * loading state. It then blanks artist, album, year and shoutcast in the audioplayer's shared
 * fields, takes title and description from the item, and reopens dialog 2 scrolled to the top.
 */
package com.ixlerel.dev2092.app44839;

final class Audioplayer_1577376494_5a6be96519_9c2b90f472_ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1577376494_5a6be96519_9c2b90f472 audioplayer;
    final AudioItem audioItem;

    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        this.audioplayer.clearLoadingState();
        // Unlike the callback path, the old dialog 2 goes here before showingTrackInfo becomes
        // true.
        this.audioplayer.removeDialog(2);
        this.audioplayer.trackInfoTitle = this.audioItem.title;
        // Blanking these fields keeps the previous track's looked-up values out of the new dialog.
        this.audioplayer.trackInfoArtist = "";
        this.audioplayer.trackInfoAlbum = "";
        this.audioplayer.trackInfoYear = "";
        this.audioplayer.trackInfoShoutcast = "";

        this.audioplayer.trackInfoDescription = this.audioItem.description;

        this.audioplayer.trackInfoScrollY = 0;
        this.audioplayer.showingTrackInfo = true;

        this.audioplayer.showDialog(2);
    }

    Audioplayer_1577376494_5a6be96519_9c2b90f472_ShowTrackInfoRunnable(Audioplayer_1577376494_5a6be96519_9c2b90f472 audioplayer, AudioItem audioItem) {
        this.audioplayer = audioplayer;
        this.audioItem = audioItem;
    }
}
