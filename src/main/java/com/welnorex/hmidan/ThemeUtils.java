/*
 * Reads values from themes: resolveAttr and resolveColor look an attribute up in a context's
 * theme. themeResource builds a separate theme from a style. contrast and tint read
 * textColorPrimary and disabledAlpha from such a theme. Missing values fall back to
 * FALLBACK_COLOR, resource id 0 or an alpha of 0.5, so callers always get a number.
 */
package com.welnorex.hmidan;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

final class ThemeUtils {
    private static final int FALLBACK_COLOR = 0xdfffffff;

    private ThemeUtils() {
    }

    /**
     * The resource id a theme attribute points to, 0 when the theme doesn't set it.
     */
    static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();

        // resolveAttribute is asked to follow references, so an attribute that points through
        // another attribute still yields the final resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The colour a theme attribute holds, FALLBACK_COLOR when the theme doesn't set it.
     */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();

        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : FALLBACK_COLOR;
    }

    /**
     * A theme built from a style resource, such as the one toolbar_theme names.
     */
    static Resources.Theme themeResource(Context context, int styleResId) {
        Resources.Theme theme = context.getResources().newTheme();

        // force true lets the style's values override any already in the fresh theme.
        theme.applyStyle(styleResId, true);
        return theme;
    }

    /**
     * The theme's primary text colour, which contrasts with the bar the theme styles.
     */
    static int contrast(Resources.Theme theme) {
        TypedArray array = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});

        try {
            return array.getColor(0, FALLBACK_COLOR);
        }
        finally {
            // The TypedArray is recycled in finally, even when getColor throws.
            array.recycle();
        }
    }

    /**
     * The colour dimmed by the theme's disabled alpha, for icons of modes that are off.
     */
    static int tint(Resources.Theme theme, int color) {
        TypedArray array = theme.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});

        try {
            float alpha = array.getFloat(0, 0.5f);

            // color >>> 24 takes the alpha byte without a sign; it is scaled and placed back over
            // the unchanged RGB bits. 0xff336699 with alpha 0.5 gives round(127.5) = 128, so
            // 0x80336699.
            return (Math.round((color >>> 24) * alpha) << 24) | (color & 0x00ffffff);
        }
        finally {
            array.recycle();
        }
    }
}
