package com.ixlerel.dev2092.app44839;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Enables a column grid layout with auto number of columns.
 * It adjusts the spanCount so that the column width stays close to a desired width.
 * ColumnGridLayoutManager is useful because the user can rotate the device or multi-window mode (include split-screen) is enabled.
 *
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Has no initializer on purpose: GridLayoutManager's constructor calls the overridden
     * setSpanCount, and an initializer would then overwrite the value it stored.
     */
    protected int spanCount;

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /** The constructor's count, the base of every calculation. */
    protected final int defaultSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        defaultSpanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // The constructor's count stays the base, so an adjusted count never becomes the base
        // for the next calculation.
        setSpanCount(calculateSpanCount(defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Calculates value for spanCount so that the column width stays close to the desired width.
     * @param baseSpanCount Default span count, but user can rotate device so column width changes
     * @return the span count whose column width is closest to the desired width
     */
    protected final int calculateSpanCount(int baseSpanCount) {
        RecyclerView rv = recyclerViewRef.get();
        if (rv == null) {
            return baseSpanCount;
        }
        if (rv.getWidth() == 0) {
            // Not laid out yet, so recalculate after layout.
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(rv));
            return baseSpanCount;
        }
        Context ctx = rv.getContext();
        if (DisplayUtils.isColumnAdjustmentEnabled(ctx)) {
            int span = baseSpanCount;
            int listWidth = rv.getWidth();
            // Desired column width is the reference width split by the base count. Example:
            // reference 1080 with base 2 gives 540. A list 1600 wide tries 800 (diff 260), then
            // 533 (diff 7), then 400 (diff 133), and returns 3.
            int desiredWidth = DisplayUtils.getReferenceWidth(ctx) / span;
            int currentDif = 0;
            int lastDif = Integer.MAX_VALUE;
            int lastSpan = span;
            // Try larger span counts until the column width moves away from the desired width.
            for (int i = 0; i < 10-1; i++) {
                span = baseSpanCount+i;
                int columnWidth = listWidth / span;
                currentDif = Math.abs(columnWidth - desiredWidth);
                if (currentDif < lastDif) {
                    lastSpan = span;
                    lastDif = currentDif;
                } else if (currentDif > lastDif) {
                    return lastSpan;
                }
            }
            return lastSpan;
        } else {
            rv.getWidth();
        }
        // Return number of grid cells.
        return baseSpanCount;
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView mRecyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            mRecyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            final View view = mRecyclerView;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Removed first so the listener runs once. calculateSpanCount adds a new one if
                // the width is still 0.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) mRecyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(defaultSpanCount));
        }

    }

}
