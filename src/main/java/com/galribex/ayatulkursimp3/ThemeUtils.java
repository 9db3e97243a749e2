package com.galribex.ayatulkursimp3;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour a theme attribute names, whether given as a colour or as a colour resource. */
    static int resolveColor(Context context, int attr) {
        return resolveColor(context, attr, 0);
    }

    /** As resolveColor, with fallbackColor when the theme does not set the attribute. */
    private static int resolveColor(Context context, int attr, int fallbackColor) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return fallbackColor;
        }
        if (value.resourceId != 0) {
            ColorStateList colors = ContextCompat.getColorStateList(context, value.resourceId);
            if (colors != null) {
                return colors.getDefaultColor();
            }
        }
        return value.data;
    }

    /** The style resource a theme attribute names, or 0 when the theme does not set it. */
    static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getPrimaryTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    static int getSecondaryTextColor(Context context, int fallbackColor) {
        return resolveColor(context, android.R.attr.textColorSecondary, fallbackColor);
    }
}
