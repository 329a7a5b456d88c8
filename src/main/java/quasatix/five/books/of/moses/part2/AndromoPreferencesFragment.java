/*
 * Shows a preference screen inflated from the one_signal_preferences XML resource, ignoring
 * rootKey so the whole tree is always loaded.
 */
package quasatix.five.books.of.moses.part2;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.one_signal_preferences);
    }
}
