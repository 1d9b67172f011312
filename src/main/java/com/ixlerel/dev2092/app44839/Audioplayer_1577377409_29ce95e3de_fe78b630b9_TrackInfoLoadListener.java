/*
 * Routes the result of one stream-info load back to the activity. A loaded track goes to
 * showTrackInfo with the captured audioItem. A failure may record its uri in lastBadHtml,
 * depending on the error code.
 */
package com.ixlerel.dev2092.app44839;

/**
 * Listener bound to one outer instance and one AudioItem. Loaded info is forwarded together with
 * that item.
 */
final class Audioplayer_1577377409_29ce95e3de_fe78b630b9_TrackInfoLoadListener
    implements StreamInfoTask.AudioLoadListener
{

    Audioplayer_1577377409_29ce95e3de_fe78b630b9_TrackInfoLoadListener(Audioplayer_1577377409_29ce95e3de_fe78b630b9 activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackLoaded(LoadedTrack track)
    {
        // Both values are passed on unchanged; a null track is not filtered here.
        activity.showTrackInfo(audioItem, track);
    }

    @Override
    public final void onLoadFailed(String uri, int code)
    {
        // Only codes ERROR_BAD_HTML and ERROR_FETCH store uri, the stream's, in lastBadHtml. Other codes are ignored
        // and the last stored value stays.
        if(code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_FETCH)
            activity.lastBadHtml = uri;
    }

    final Audioplayer_1577377409_29ce95e3de_fe78b630b9 activity;
    final AudioItem audioItem;
}
