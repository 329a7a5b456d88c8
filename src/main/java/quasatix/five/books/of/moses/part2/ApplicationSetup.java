/*
 * At startup, reads two switches from the default shared preferences and hands them to the push
 * and analytics components. A key that was never written counts as enabled.
 */
package quasatix.five.books.of.moses.part2;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Applies what the settings screen stores (xml/one_signal_preferences) when the app starts.
 */
final class ApplicationSetup {
    static final String PREF_PUSH_ENABLED = "push_enabled";
    static final String PREF_ANALYTICS_ENABLED = "analytics_enabled";

    private ApplicationSetup() {
    }

    static void setup(Application application) {
        // The push switch requires the application passed in to be an AirBopApplication; with any
        // other class the cast on the next line throws ClassCastException.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
        ((AirBopApplication) application).setPushEnabled(prefs.getBoolean(PREF_PUSH_ENABLED, true));
        AndromoApplication.setAnalyticsEnabled(prefs.getBoolean(PREF_ANALYTICS_ENABLED, true));
    }
}
