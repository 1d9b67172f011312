/*
 * Displays one AudioItem without looked-up track data. The constructor captures the activity and
 * the item. Run rewrites the activity's shared trackInfo fields with the item's title and
 * description plus blanks, then reopens dialog 2 scrolled to the top.
 */
package com.ixlerel.dev2092.app44839;

final class Audioplayer_1577377409_29ce95e3de_fe78b630b9_ShowTrackInfoRunnable implements Runnable {
	Audioplayer_1577377409_29ce95e3de_fe78b630b9_ShowTrackInfoRunnable(final Audioplayer_1577377409_29ce95e3de_fe78b630b9 activity, final AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.clearLoadingState();
		// Unlike Audioplayer_1577377409_29ce95e3de_fe78b630b9_TrackInfoReadyCallback, the old dialog 2 is removed here before the fields are filled.
		this.activity.removeDialog(2);
		this.activity.trackInfoTitle = this.audioItem.title;
		// No track info exists on this path, so artist, album, year and shoutcast are cleared
		// rather than left from an earlier track.
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.audioItem.description;
		// A scroll offset of 0 makes the new item start at the top of its text, not at the
		// previous item's position.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;

		this.activity.showDialog(2);
	}

	final Audioplayer_1577377409_29ce95e3de_fe78b630b9 activity;

	final AudioItem audioItem;

}
