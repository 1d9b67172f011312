package com.ixlerel.dev2092.app44839;

final class Audioplayer_1577377409_29ce95e3de_fe78b630b9_ShowTrackInfoRunnable implements Runnable {
	Audioplayer_1577377409_29ce95e3de_fe78b630b9_ShowTrackInfoRunnable(final Audioplayer_1577377409_29ce95e3de_fe78b630b9 this$0, final AudioItem audioItem_) {
		this.this$0 = this$0;
		this.audioItem_ = audioItem_;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.clearLoadingState();
		// Unlike Audioplayer_1577377409_29ce95e3de_fe78b630b9_TrackInfoReadyCallback, the old dialog 2 is removed here before the fields are filled.
		this.this$0.removeDialog(2);
		this.this$0.trackInfoTitle = this.audioItem_.title;
		// No track info exists on this path, so artist, album, year and shoutcast are cleared
		// rather than left from an earlier track.
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.audioItem_.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;

		this.this$0.showDialog(2);
	}

	final Audioplayer_1577377409_29ce95e3de_fe78b630b9 this$0;

	final AudioItem audioItem_;

}
