package quasatix.five.books.of.moses.part2;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Preference screen built from the one_signal_preferences XML resource.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void a() {
        a(R.xml.one_signal_preferences);
    }
}
