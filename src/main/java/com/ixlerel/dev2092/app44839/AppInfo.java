package com.ixlerel.dev2092.app44839;

import android.content.Context;

/** The app's name, for texts that name the app. */
public final class AppInfo {

    private AppInfo() {
    }

    /** The string resource of the app's label; 0 when the manifest gives the label as plain text. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int nameResId) {
        if (nameResId == 0) {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        return context.getString(nameResId);
    }
}
