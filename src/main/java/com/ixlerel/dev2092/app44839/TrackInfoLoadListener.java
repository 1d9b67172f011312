package com.ixlerel.dev2092.app44839;

/**
 * Shows the loaded track info, or remembers the stream's uri when loading fails with error code ERROR_BAD_HTML or ERROR_FETCH.
 */
final class TrackInfoLoadListener implements StreamInfoTask.AudioLoadListener {

	/**
	 * Activity that receives the loaded track info or the returned text.
	 */
	final Audioplayer_1577376961_8b52b0601f_793f65724f owner;
	// The playlist item to show track info for.
	final AudioItem item;

	TrackInfoLoadListener(Audioplayer_1577376961_8b52b0601f_793f65724f owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(LoadedTrack track) {
		// Display is handled by the owner.
		owner.showTrackInfo(item, track);
	}

	@Override
	public final void onLoadFailed(String badHtml, int errorCode){
		// Only error codes ERROR_BAD_HTML and ERROR_FETCH keep the stream's uri, which is then not looked up again. Every other failure code is ignored.
		if (errorCode == StreamInfoTask.ERROR_BAD_HTML ||
			errorCode == StreamInfoTask.ERROR_FETCH)
		{
			owner.lastBadHtml = badHtml;
		}
	}
}
