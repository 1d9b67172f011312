/*
 * Reads two resource values that drive adaptive grid columns: a boolean switch and a reference
 * width in pixels. Both come from the context's resources, so they can differ by resource
 * qualifier such as screen size or orientation.
 */
package com.ixlerel.dev2092.app44839;

import android.content.Context;

/**
 * Display settings for grids whose column count follows the list's width.
 */
public class DisplayUtils {

    /** Whether a grid adapts its span count to the list's width. */
    public static boolean isColumnAdjustmentEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.column_adjustment_enabled);
    }

    /** The width in pixels that a grid's base span count is designed for. */
    public static int getReferenceWidth(Context context) {
        return context.getResources().getInteger(R.integer.column_reference_width);
    }
}
