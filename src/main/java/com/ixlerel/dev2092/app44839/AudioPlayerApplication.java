/*
 * Saves the application context in a static field as the process starts, before any activity or
 * service of the app is created.
 */
package com.ixlerel.dev2092.app44839;

import android.app.Application;
import android.content.Context;

/** Keeps the application context for code that is given none, such as {@link NetworkState}. */
public class AudioPlayerApplication extends Application {
    static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
