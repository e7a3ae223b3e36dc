/*
 * Static helpers that read theme attributes: a caller wraps a context in an overlay with
 * getThemedContext, then asks for text or other colours, all of which go through getColor and a
 * one-attribute TypedArray. resolveResourceId reads attributes that point to resources instead.
 */
package com.belletix.ringtonemobilelegend;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Looks up values of the current theme and of theme overlays such as the toolbar theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id that the theme attribute refers to, or 0 when the theme does not set it.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value; false means the theme
        // does not set the attribute.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.resourceId != 0) {
            return value.resourceId;
        }
        // When no resource id was recorded, a reference-typed value keeps the id in data; any
        // other type, such as an inline colour, gives 0.
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    /**
     * The context with the theme laid over it, or the context itself for theme 0.
     */
    public static Context getThemedContext(Context context, int themeResId) {
        return themeResId != 0 ? new ContextThemeWrapper(context, themeResId) : context;
    }

    /**
     * The primary text colour of the (themed) context.
     */
    public static int getTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * The secondary text colour of the (themed) context, or the primary colour at 70 % opacity
     * when the theme has none.
     */
    public static int getSecondaryTextColor(Context themed, int primary) {
        // Keeps the RGB bits and scales alpha to 70 %, e.g. opaque black 0xFF000000 has alpha 255,
        // 255 * 7 / 10 = 178 = 0xB2, giving 0xB2000000.
        int muted = (primary & 0x00FFFFFF) | ((Color.alpha(primary) * 7 / 10) << 24);
        return getColor(themed, android.R.attr.textColorSecondary, muted);
    }

    /**
     * The colour of a theme attribute such as R.attr.colorPrimary, or 0 when it is not set.
     */
    public static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // Reading a ColorStateList covers both plain colours and selectors; the default colour is
        // the value used for the state-less case.
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            ColorStateList colors = array.getColorStateList(0);
            return colors != null ? colors.getDefaultColor() : fallback;
        } finally {
            // recycle runs even when the lookup throws, so the TypedArray is always returned.
            array.recycle();
        }
    }
}
