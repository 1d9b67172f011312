/*
 * Stand-in for the ad service the screens load their content ad through. It shows no ads; the
 * screens run as they would with an ad service that has nothing to show.
 */
package com.ixlerel.dev2092.app44839;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /** Would load an ad into the container; shows none. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /** Would refresh the ad state when a screen comes back; there is none. */
    public static void reset() {
    }
}
