package com.ixlerel.dev2092.app44839;

/**
 * Fills the owner's track info fields from the received info and shows track info dialog 2.
 */
final class TrackInfoReadyCallback implements TrackInfoCallback {

	final Audioplayer_1577376961_8b52b0601f_793f65724f owner;
	final AudioItem item;

	TrackInfoReadyCallback(Audioplayer_1577376961_8b52b0601f_793f65724f owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3: loading track info
		owner.removeDialog(3);
		// Dialog 3 is removed and the loading state cleared before the fields are filled.
		owner.clearLoadingState();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always empty on this path.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The fields must be set before the dialog shows them, from the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// Built afresh, so it shows this item's fields.
		owner.removeDialog(2);
		// Dialog 2: track info
		owner.showDialog(2);
	}
}
