/*
 * Displays one AudioItem in dialog 2 without any looked-up track data. The constructor captures
 * the outer activity and the item. Later, run closes dialog 3, clears the loading state and
 * rewrites the outer activity's shared trackInfo fields before reopening dialog 2.
 */
package com.ixlerel.dev2092.app44839;

final class Audioplayer_1577376023_cabd185d5d_c41e9a984f_ShowTrackInfoRunnable implements Runnable {
    Audioplayer_1577376023_cabd185d5d_c41e9a984f_ShowTrackInfoRunnable(final Audioplayer_1577376023_cabd185d5d_c41e9a984f outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    /**
     * Shows dialog 2 with only the item's own title and description. Every looked-up field is
     * blanked, as for a null track result.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.clearLoadingState();
        // Removing dialog 2 first makes showDialog(2) build a new dialog from the values set
        // below.
        this.outer.removeDialog(2);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
    
    final Audioplayer_1577376023_cabd185d5d_c41e9a984f outer;
    final AudioItem item;
}
