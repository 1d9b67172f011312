/*
 * Checks the list helpers under Robolectric. ColumnGridLayoutManager must pick a span count from
 * the list's laid-out width, keep it when the list is reattached, and leave it alone when a
 * resource flag turns adjustment off. DetachingRecyclerView must drop its adapter on detach, and
 * GlideConfiguration must choose its decode format. layOutGrid runs a real measure and layout pass
 * at a chosen width, then fires the global-layout callback, so the grid has a settled size before
 * any test reads getSpanCount.
 */
package com.ixlerel.dev2092.app44839;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListViewsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Lays out a list of the given width with a grid of base span count 2 and returns the grid. */
    private ColumnGridLayoutManager layOutGrid(Context context, int width) {
        RecyclerView list = new RecyclerView(context);
        // 2 is the base span count; the adjusted count is known only after layout.
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(context, 2);
        list.setLayoutManager(grid);
        FrameLayout root = new FrameLayout(activity);
        root.addView(list, new FrameLayout.LayoutParams(width, 400));
        activity.setContentView(root);
        // EXACTLY specs pin the list to the given width by 400 high, whatever size the activity's
        // window is.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, 400);
        // Fired by hand so any global-layout listener runs now rather than on a later frame.
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        return grid;
    }

    @Test
    public void gridPicksTheSpanCountClosestToTheReferenceColumnWidth() {
        // At 1600 px wide, the base count of 2 is adjusted to 3.
        assertEquals(3, layOutGrid(activity, 1600).getSpanCount());
    }

    @Test
    public void gridAttachedAgainKeepsItsSpanCount() {
        ColumnGridLayoutManager grid = layOutGrid(activity, 1600);
        RecyclerView list = grid.recyclerViewRef.get();
        ViewGroup root = (ViewGroup) list.getParent();
        // Removing and re-adding detaches and reattaches the list; the count chosen at first
        // layout must survive.
        root.removeView(list);
        root.addView(list);
        assertEquals(3, grid.getSpanCount());
    }

    @Test
    public void gridKeepsItsBaseSpanCountWhenAdjustmentIsOff() {
        Resources real = activity.getResources();
        @SuppressWarnings("deprecation")
        Resources adjustmentOff = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                return id == R.bool.column_adjustment_enabled ? false : super.getBoolean(id);
            }
        };
        // The grid is built with this context, so it sees the flag as false and keeps 2 at the
        // same width that gave 3 above.
        Context context = new ContextWrapper(activity) {
            @Override
            public Resources getResources() {
                return adjustmentOff;
            }
        };
        assertEquals(2, layOutGrid(context, 1600).getSpanCount());
    }

    @Test
    public void detachingListLetsGoOfItsAdapter() {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        FrameLayout root = new FrameLayout(activity);
        root.addView(list);
        activity.setContentView(root);
        // An adapter with no items is enough, since the test only checks that detaching clears it.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 0;
            }
        });
        assertNotNull(list.getAdapter());
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideConfigurationPrefersArgb8888() {
        Context context = RuntimeEnvironment.getApplication();
        // One-slot array so the anonymous builder can record the format it receives.
        DecodeFormat[] chosen = new DecodeFormat[1];
        new GlideConfiguration().applyOptions(context, new GlideBuilder(context) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat format) {
                chosen[0] = format;
                // Still delegates, so the builder is configured as it normally would be.
                return super.setDecodeFormat(format);
            }
        });
        assertEquals(DecodeFormat.PREFER_ARGB_8888, chosen[0]);
    }
}
