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
        // Only codes -3 and -1 keep the stream's uri in lastBadHtml. Other failures leave it
        // unchanged.
        if (errCode == -3 || errCode == -1) {
            this.outer.lastBadHtml = html;
        }
    }
    
    final Audioplayer_1577376023_cabd185d5d_c41e9a984f outer;
    final AudioItem item;
}
