/*
 * Callback for one stream-info load. onTrackLoaded hands the track to audioplayer.showTrackInfo
 * together with the captured audioItem. onLoadFailed may store the failing uri in
 * audioplayer.lastBadHtml.
 */
package com.ixlerel.dev2092.app44839;

/**
 * Forwards the result of a track load for one audio item to the player.
 */
final class Audioplayer_1577376494_5a6be96519_9c2b90f472_TrackInfoLoadListener
  implements StreamInfoTask.AudioLoadListener
{
  final Audioplayer_1577376494_5a6be96519_9c2b90f472 audioplayer;
  final AudioItem audioItem;
  
  Audioplayer_1577376494_5a6be96519_9c2b90f472_TrackInfoLoadListener(Audioplayer_1577376494_5a6be96519_9c2b90f472 audioplayer, AudioItem audioItem)
  {
    this.audioplayer = audioplayer;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onTrackLoaded(LoadedTrack track)
  {
    // The item comes from construction, not from the loaded track, so each requested item needs
    // its own listener.
    this.audioplayer.showTrackInfo(this.audioItem, track);
  }
  
  @Override
  public final void onLoadFailed(String uri, int code)
  {
    // Only ERROR_BAD_HTML and ERROR_FETCH keep the stream's uri. Other codes are dropped, and the earlier
    // lastBadHtml value stays.
    if ((code == StreamInfoTask.ERROR_BAD_HTML) || (code == StreamInfoTask.ERROR_FETCH)) {
      this.audioplayer.lastBadHtml = uri;
    }
  }
}
