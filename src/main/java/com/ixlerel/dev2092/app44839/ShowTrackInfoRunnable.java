package com.ixlerel.dev2092.app44839;

/**
 * Runnable that shows the track info dialog with only the item's title and description.
 * 
 * @see Runnable
 */
final class ShowTrackInfoRunnable implements Runnable {

	final Audioplayer_1577376961_8b52b0601f_793f65724f owner;
	// The playlist item to show track info for.
	final AudioItem item;

	/**
	 * Constructs an instance of ShowTrackInfoRunnable for the specified owner and item.
	 * 
	 * @param owner the Activity that shows the dialogs
	 * @param item the playlist item to show track info for
	 */
	ShowTrackInfoRunnable(Audioplayer_1577376961_8b52b0601f_793f65724f owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Closes the loading dialog and shows the track info dialog.
	 */
	@Override
	public final void run() {
        // Loading dialog 3 is removed before track info dialog 2 is shown.
        owner.removeDialog(3);
		owner.clearLoadingState();
		// Built afresh, so it shows this item's fields.
		owner.removeDialog(2);
		owner.trackInfoTitle = item.title;
		// Cleared so values left from an earlier item do not appear.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Shown from the top only after every field has been set for this item.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
    }
}
