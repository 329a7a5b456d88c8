/*
 * Stand-in for the ad network's helper. It shows no ads: the ad layout stays empty.
 */
package quasatix.five.books.of.moses.part2;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {
    }

    public static void init() {
    }

    public static void loadAds(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
