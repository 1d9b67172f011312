/*
 * Receives the result of one stream-info load and routes it to the outer activity. Success calls
 * showTrackInfo with the captured item and the loaded track. Failures with two specific codes
 * update lastBadHtml.
 */
package com.ixlerel.dev2092.app44839;

/**
 * Hands stream info loaded for the captured item to the outer activity.
 */
final class Audioplayer_1577376023_cabd185d5d_c41e9a984f_TrackInfoLoadListener implements StreamInfoTask.AudioLoadListener {
    Audioplayer_1577376023_cabd185d5d_c41e9a984f_TrackInfoLoadListener(final Audioplayer_1577376023_cabd185d5d_c41e9a984f outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackLoaded(final LoadedTrack info) {
        this.outer.showTrackInfo(this.item, info);
    }
    
    @Override
    public final void onLoadFailed(final String html, final int errCode) {
        // Only codes ERROR_BAD_HTML and ERROR_FETCH keep the stream's uri in lastBadHtml. Other failures leave it
        // unchanged.
        if (errCode == StreamInfoTask.ERROR_BAD_HTML || errCode == StreamInfoTask.ERROR_FETCH) {
            // The parameter named html is stored as it is, and a newer qualifying failure replaces
            // the older value.
            this.outer.lastBadHtml = html;
        }
    }
    
    final Audioplayer_1577376023_cabd185d5d_c41e9a984f outer;
    final AudioItem item;
}
