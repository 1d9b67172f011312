package com.ixlerel.dev2092.app44839;

import android.widget.Toast;

/**
 * Runnable that notifies the user that track information could not be loaded.
 * 
 * @see Runnable
 */
final class TrackInfoFailedRunnable implements Runnable {

	final Audioplayer_1577376961_8b52b0601f_793f65724f owner;

	/**
	 * Constructs an instance of TrackInfoFailedRunnable for the specified owner.
	 * 
	 * @param owner the Activity that shows the loading dialog
	 */
	TrackInfoFailedRunnable(Audioplayer_1577376961_8b52b0601f_793f65724f owner) {
		this.owner = owner;
	}

	/**
	 * Closes the loading dialog and shows an error message.
	 */
	@Override
    public final void run() {
		// Loading dialog 3 is dismissed and only a toast is shown. The track info dialog does not
		// open.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
