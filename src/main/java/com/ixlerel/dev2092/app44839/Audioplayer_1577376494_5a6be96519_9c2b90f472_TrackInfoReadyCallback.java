/*
 * Copies a track-info lookup result for one audioItem into audioplayer's shared trackInfo fields
 * and reopens dialog 2 to show them, after removing dialog 3.
 */
package com.ixlerel.dev2092.app44839;

final class Audioplayer_1577376494_5a6be96519_9c2b90f472_TrackInfoReadyCallback
  implements TrackInfoCallback
{
	final Audioplayer_1577376494_5a6be96519_9c2b90f472 audioplayer;
	final AudioItem audioItem;

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.audioplayer.removeDialog(3);
		this.audioplayer.clearLoadingState();
		// Title and description come from audioItem on every path. Only artist, album and year
		// depend on info.
		this.audioplayer.trackInfoTitle = this.audioItem.title;
		// A null info blanks the three looked-up fields instead of keeping the previous track's
		// values.
		if (info != null) {
			this.audioplayer.trackInfoArtist = info.artist;
			this.audioplayer.trackInfoAlbum = info.album;
			this.audioplayer.trackInfoYear = info.year;
		} else {
			this.audioplayer.trackInfoArtist = "";
			this.audioplayer.trackInfoAlbum = "";
			this.audioplayer.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared here, whatever info holds.
		this.audioplayer.trackInfoShoutcast = "";

		this.audioplayer.trackInfoDescription = this.audioItem.description;

		this.audioplayer.trackInfoScrollY = 0;
		// The flag is set after the scroll is reset and before dialog 2 is shown anew, so
		// onPrepareDialog fills its views.
		this.audioplayer.showingTrackInfo = true;
		// removeDialog(2) discards any earlier dialog, so showDialog(2) builds one from the new
		// fields.
		this.audioplayer.removeDialog(2);
		this.audioplayer.showDialog(2);
	}

  
  Audioplayer_1577376494_5a6be96519_9c2b90f472_TrackInfoReadyCallback(Audioplayer_1577376494_5a6be96519_9c2b90f472 audioplayer, AudioItem audioItem) {
		this.audioplayer = audioplayer;
		this.audioItem = audioItem;
  }
}
