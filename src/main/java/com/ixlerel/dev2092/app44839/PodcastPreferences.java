/*
 * Answers playback settings as static lookups; the context argument is accepted but not read.
 */
package com.ixlerel.dev2092.app44839;

import android.content.Context;

/**
 * The user's playback settings.
 */
public class PodcastPreferences {

    /** Remote tracks stream; the app has no setting that changes this. */
    public static PlaybackType getPlaybackType(Context context) {
        return PlaybackType.STREAM;
    }
}
