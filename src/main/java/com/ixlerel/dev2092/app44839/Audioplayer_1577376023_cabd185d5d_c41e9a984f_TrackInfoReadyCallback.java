/*
 * Applies a track-info lookup result for one captured AudioItem to the outer activity's shared
 * trackInfo fields and reopens dialog 2. The item supplies title and description. The result, when
 * not null, supplies artist, album and year.
 */
package com.ixlerel.dev2092.app44839;

final class Audioplayer_1577376023_cabd185d5d_c41e9a984f_TrackInfoReadyCallback implements TrackInfoCallback {
    Audioplayer_1577376023_cabd185d5d_c41e9a984f_TrackInfoReadyCallback(final Audioplayer_1577376023_cabd185d5d_c41e9a984f outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo track) {
        // Dialog 3 is removed before dialog 2 is shown for the captured item.
        this.outer.removeDialog(3);
        this.outer.clearLoadingState();
        this.outer.trackInfoTitle = this.item.title;
        // A null track blanks artist, album and year, so no values from an earlier item stay on
        // screen.
        if (track != null) {
            this.outer.trackInfoArtist = track.artist;
            this.outer.trackInfoAlbum = track.album;
            this.outer.trackInfoYear = track.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // trackInfoShoutcast is blanked on every path, because neither the item nor the result
        // feeds it here.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        // Dropping dialog 2 before showDialog(2) forces a new dialog built from these fields.
        this.outer.removeDialog(2);
        this.outer.showDialog(2);
    }
    
    final Audioplayer_1577376023_cabd185d5d_c41e9a984f outer;
    final AudioItem item;
}
