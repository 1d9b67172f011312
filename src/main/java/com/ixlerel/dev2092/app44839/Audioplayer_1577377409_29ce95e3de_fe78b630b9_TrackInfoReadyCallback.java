/*
 * Applies a track-info lookup result for one audioItem to the activity's shared trackInfo fields
 * and reopens dialog 2 to display them. Artist, album and year come from trackInfo when it is not
 * null. Shoutcast is always blanked.
 */
package com.ixlerel.dev2092.app44839;

final class Audioplayer_1577377409_29ce95e3de_fe78b630b9_TrackInfoReadyCallback implements TrackInfoCallback {
	Audioplayer_1577377409_29ce95e3de_fe78b630b9_TrackInfoReadyCallback(final Audioplayer_1577377409_29ce95e3de_fe78b630b9 activity, final AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown at the end.
		this.activity.removeDialog(3);

		this.activity.clearLoadingState();

		// Title and description always come from the audio item, never from trackInfo.
		this.activity.trackInfoTitle = this.audioItem.title;

		// A null trackInfo clears artist, album and year to empty strings, so no values from an
		// earlier track remain.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}

		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.audioItem.description;
		// Each shown item starts at scroll offset 0 rather than wherever the previous one was
		// left.
		this.activity.trackInfoScrollY = 0;
		// The flag is set before dialog 2 is shown.
		this.activity.showingTrackInfo = true;
		// Removing dialog 2 right before showDialog(2) makes the dialog be created again from the
		// values just set.
		this.activity.removeDialog(2);

		this.activity.showDialog(2);
	}

	final Audioplayer_1577377409_29ce95e3de_fe78b630b9 activity;

	final AudioItem audioItem;

}
