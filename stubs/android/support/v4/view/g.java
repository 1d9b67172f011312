/*
 * Stand-in for the support library's menu-item helper (MenuItemCompat) under its shrunk name `g`,
 * as the screens call it to start and stop the refresh spinner on a menu item. Each call is handed
 * on to the real MenuItem.setActionView.
 */
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

import com.ixlerel.dev2092.app44839.R;

public final class g {

    private g() {
    }

    /** Stops the spinner: the item shows its icon again. */
    public static void a(MenuItem item) {
        item.setActionView((View) null);
    }

    /** Starts the spinner: an indeterminate progress bar takes the item's place. */
    public static void b(MenuItem item) {
        item.setActionView(R.layout.refresh_progress);
    }
}
