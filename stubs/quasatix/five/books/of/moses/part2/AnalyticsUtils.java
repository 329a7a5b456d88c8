/*
 * Stand-in for the analytics library. Nothing is sent anywhere: it only keeps whether analytics
 * are on, which the about screen shows.
 */
package quasatix.five.books.of.moses.part2;

import android.content.Context;

public final class AnalyticsUtils {
    private static boolean enabled;

    private AnalyticsUtils() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void enable() {
        enabled = true;
    }

    public static void disable(Context context) {
        enabled = false;
    }
}
