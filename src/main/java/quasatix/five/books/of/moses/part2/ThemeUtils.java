package quasatix.five.books.of.moses.part2;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour that the theme attribute attr holds.
     */
    static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * The resource (such as a style) that the theme attribute attr refers to, or 0 if it has none.
     */
    static int getAttrRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The style to read colours from for the resource resId found by getAttrRes: the resource itself,
     * as theme attributes such as toolbar_theme refer to styles.
     */
    static int themeOf(Context context, int resId) {
        return resId;
    }

    /**
     * The text colour of style: what reads on its background.
     */
    static int contrastOf(int style) {
        return styleColor(style, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /**
     * The accent colour of style, or dflt if the style has none.
     */
    static int accentColorOf(int style, int dflt) {
        return styleColor(style, R.attr.colorAccent, dflt);
    }

    private static int styleColor(int style, int attr, int dflt) {
        Resources.Theme theme = AndromoApplication.getContext().getResources().newTheme();
        theme.applyStyle(style, true);
        TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, dflt);
        a.recycle();
        return color;
    }
}
