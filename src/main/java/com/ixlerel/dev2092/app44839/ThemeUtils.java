/*
 * Static helpers that turn theme attributes into resource ids and colours. getThemeAttributes
 * builds a copy of the context's theme with a style laid over it, and every colour read goes
 * through a one-attribute styled array that is recycled straight after. Inactive colours come
 * either from fading the alpha or from blending toward a background.
 */
package com.ixlerel.dev2092.app44839;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/** Colours and styles read from the screen's theme and from the toolbar theme it names. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource a theme attribute points to, or 0 when the theme does not set it. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows attribute references through to the final resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The screen's theme with the given style laid over it. */
    public static Resources.Theme getThemeAttributes(Context context, int themeResId) {
        // The new theme is filled from the context's theme, so applying the style below leaves the
        // context's own theme unchanged.
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        // Passing true as force lets the style's values replace values that are already set.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    public static int getTextColor(Resources.Theme theme) {
        return color(theme, android.R.attr.textColorPrimary);
    }

    /** The active colour faded by the theme's disabled alpha. */
    public static int getInactiveColor(Resources.Theme theme, int activeColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        // When the theme has no disabledAlpha, 0.5 is used. For example, an opaque colour with
        // alpha 255 and a factor of 0.5 gets alpha round(127.5) = 128.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        return ColorUtils.setAlphaComponent(activeColor, Math.round(Color.alpha(activeColor) * alpha));
    }

    /** The active colour half-way to the background. */
    public static int getInactiveColor(int backgroundColor, int activeColor) {
        // Mixes each channel, alpha included, half and half between the active colour and the
        // background.
        return ColorUtils.blendARGB(activeColor, backgroundColor, 0.5f);
    }

    public static int getThemeBackgroundColor(Context context, int themeResId) {
        return color(getThemeAttributes(context, themeResId), android.R.attr.colorBackground);
    }

    /** Black on a light background, white on a dark one. */
    public static int getContrastingColor(int backgroundColor) {
        // Luminance runs from 0 for black to 1 for white, and anything above 0.5 counts as a light
        // background.
        return ColorUtils.calculateLuminance(backgroundColor) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    public static int resolveColor(Context context, int attr) {
        return color(context.getTheme(), attr);
    }

    private static int color(Resources.Theme theme, int attr) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        // An unset attribute gives 0, which is fully transparent black.
        int color = a.getColor(0, 0);
        // Returns the array to its pool, so it must come after the colour has been read.
        a.recycle();
        return color;
    }
}
