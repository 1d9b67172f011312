/*
 * Reports whether the active network is connected. It uses the application-wide context in
 * AudioPlayerApplication, so callers need no Context of their own.
 */
package com.ixlerel.dev2092.app44839;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Whether the device has a connected network. */
public final class NetworkState {
    private NetworkState() {
    }

    public static boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) AudioPlayerApplication.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the result is null, which counts as offline.
        return info != null && info.isConnected();
    }
}
