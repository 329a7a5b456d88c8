/*
 * Static helpers that read the application's theme resource id and its manifest label from
 * ApplicationInfo.
 */
package quasatix.five.books.of.moses.part2;

import android.content.Context;

/**
 * The app's theme and label as the manifest declares them.
 */
final class AppThemeHelper {
    private AppThemeHelper() {
    }

    /**
     * The resource id of the application's theme.
     */
    static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    /**
     * The application's label, shown when there is no track to name.
     */
    static String getAppLabel(Context context, int themeId) {
        // themeId is not consulted; the label always comes from the manifest through the package
        // manager.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
