package com.ixlerel.dev2092.app44839;

/**
 * Listener bound to one outer instance and one AudioItem. Loaded info is forwarded together with
 * that item.
 */
final class Audioplayer_1577377409_29ce95e3de_fe78b630b9_TrackInfoLoadListener
    implements StreamInfoTask.AudioLoadListener
{

    Audioplayer_1577377409_29ce95e3de_fe78b630b9_TrackInfoLoadListener(Audioplayer_1577377409_29ce95e3de_fe78b630b9 audioplayer, AudioItem audioitem)
    {
        this$0 = audioplayer;
        audioItem = audioitem;
    }

    @Override
    public final void onTrackLoaded(LoadedTrack loadedtrack)
    {
        this$0.showTrackInfo(audioItem, loadedtrack);
    }

    @Override
    public final void onLoadFailed(String s, int i)
    {
        // Only codes -3 and -1 store s, the stream's uri, in lastBadHtml. Other codes are ignored
        // and the last stored value stays.
        if(i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }

    final Audioplayer_1577377409_29ce95e3de_fe78b630b9 this$0;
    final AudioItem audioItem;
}
