/*
 * Gives the app's label resource and resolves a string resource, for texts that name the app.
 */
package com.ixlerel.dev2092.app44839;

import android.content.Context;

/** The app's name, for texts that name the app. */
public final class AppInfo {

    private AppInfo() {
    }

    /** The string resource of the app's label. */
    public static int getAppNameResId(Context context) {
        // Zero when the manifest label is plain text rather than a resource.
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}
