package com.ixlerel.dev2092.app44839;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings.
 */
public class PodcastPreferences {
    static final String KEY_PLAYBACK_TYPE = "PLAYBACK_TYPE";

    public static PlaybackType getPlaybackType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYBACK_TYPE, PlaybackType.STREAM.name());
        return PlaybackType.valueOf(name);
    }
}
