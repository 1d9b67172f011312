package com.ixlerel.dev2092.app44839;

/**
 * Forwards the result of a track load for one audio item to the player.
 */
final class Audioplayer_1577376494_5a6be96519_9c2b90f472_TrackInfoLoadListener
  implements StreamInfoTask.AudioLoadListener
{
  final Audioplayer_1577376494_5a6be96519_9c2b90f472 audioplayer;
  final AudioItem audioItem;
  
  Audioplayer_1577376494_5a6be96519_9c2b90f472_TrackInfoLoadListener(Audioplayer_1577376494_5a6be96519_9c2b90f472 paramAudioplayer, AudioItem paramAudioItem)
  {
    this.audioplayer = paramAudioplayer;
    this.audioItem = paramAudioItem;
  }
  
  @Override
  public final void onTrackLoaded(LoadedTrack paramLoadedTrack)
  {
    this.audioplayer.showTrackInfo(this.audioItem, paramLoadedTrack);
  }
  
  @Override
  public final void onLoadFailed(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the stream's uri. Other codes are dropped, and the earlier
    // lastBadHtml value stays.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.audioplayer.lastBadHtml = paramString;
    }
  }
}
