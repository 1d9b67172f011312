/*
 * Gives every screen the same start-up. onCreate sets the subclass's layout, installs its toolbar
 * with an Up arrow when a parent is reachable and queues onDelayedAdLoad, then onPostCreate hands
 * the toolbar colours to onToolbarSwatchReady. Up goes through parentIntent, which walks the
 * subclass's parent class names and takes the first declared activity that is not the screen
 * itself, so ParentChecker and the Home button find the same target.
 */
package com.ixlerel.dev2092.app44839;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the subclass's content view, puts a Toolbar in the action bar's
 * place, offers Up to a parent screen and tells the subclass the toolbar's colours and when the
 * delayed ad load is due.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Says whether a screen has a parent it can go Up to. */
    public static class ParentChecker {
        /**
         * True when one of the screen's parent classes is an activity the manifest declares, other
         * than the screen itself. The key names the Up style; there is only one.
         */
        public boolean isReachable(Context context, String key) {
            // The context must be an AndromoActivity, or the cast throws; the key is not read.
            return parentIntent((AndromoActivity) context) != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first: the toolbar lookup below needs the subclass's layout, which must hold a
        // Toolbar with id toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            // The arrow shows only when the subclass's isParentReachable says so; pressing it
            // still needs parentIntent to find a target.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // Posting holds the hook back until the main looper has finished the message that is
        // creating this screen, so it runs after onCreate returns and never inside it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After the subclass's onCreate, so the views the colours go to exist.
        if (isToolbarEnabled()) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A toolbar_theme attribute that resolves to 0 gives a text colour of -1; otherwise
            // the text colour is read from that theme.
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), toolbarTheme == 0
                ? -1 : ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, toolbarTheme)));
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Ends the subclass's menu set-up; the base adds no items of its own. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withBaseItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parent = parentIntent(this);
            if (parent != null) {
                // CLEAR_TOP returns to a parent already in the task instead of stacking a new
                // copy, and finish drops this screen; with no parent the press falls through to
                // super.
                startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first parent class the manifest declares, other than this screen; null if none. */
    private static Intent parentIntent(AndromoActivity activity) {
        // Order matters, because the first usable name wins: with names {this class, B}, this
        // class is skipped and B is returned if the manifest declares it.
        for (String name : activity.getParentClassNamesArray()) {
            ComponentName parent = new ComponentName(activity, name);
            try {
                // Called only for its exception: an undeclared class throws NameNotFoundException
                // and the loop moves on to the next name.
                activity.getPackageManager().getActivityInfo(parent, 0);
                if (!name.equals(activity.getClass().getName())) {
                    return new Intent().setComponent(parent);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // not in the manifest: no way Up to it
            }
        }
        return null;
    }

    /**
     * The toolbar's background and text colours, once the screen is built; -1 means none, and a
     * text colour of -1 lets the screen take it from the toolbar theme.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /** Runs once, after start-up; the base loads no ads of its own. */
    public void onDelayedAdLoad() {
    }

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /**
     * Candidate parent class names in preference order; each is looked up in the app's own
     * package.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Also decides whether onPostCreate reports the toolbar colours.
     */
    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();
}
