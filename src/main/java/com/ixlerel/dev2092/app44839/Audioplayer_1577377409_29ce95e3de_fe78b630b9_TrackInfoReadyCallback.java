package com.ixlerel.dev2092.app44839;

final class Audioplayer_1577377409_29ce95e3de_fe78b630b9_TrackInfoReadyCallback implements TrackInfoCallback {
	Audioplayer_1577377409_29ce95e3de_fe78b630b9_TrackInfoReadyCallback(final Audioplayer_1577377409_29ce95e3de_fe78b630b9 this$0, final AudioItem audioItem) {
		this.this$0 = this$0;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown at the end.
		this.this$0.removeDialog(3);

		this.this$0.clearLoadingState();

		// Title and description always come from the audio item, never from trackInfo.
		this.this$0.trackInfoTitle = this.audioItem.title;

		// A null trackInfo clears artist, album and year to empty strings, so no values from an
		// earlier track remain.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}

		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.audioItem.description;
		this.this$0.trackInfoScrollY = 0;
		// The flag is set before dialog 2 is shown.
		this.this$0.showingTrackInfo = true;
		this.this$0.removeDialog(2);

		this.this$0.showDialog(2);
	}

	final Audioplayer_1577377409_29ce95e3de_fe78b630b9 this$0;

	final AudioItem audioItem;

}
