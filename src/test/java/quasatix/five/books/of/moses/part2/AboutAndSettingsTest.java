package quasatix.five.books.of.moses.part2;

import android.preference.PreferenceManager;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AboutAndSettingsTest {

    @Test
    public void aboutShowsNameVersionsCopyrightAndLinkedText() {
        AndromoAboutActivity about = Robolectric.setupActivity(AndromoAboutActivity.class);

        assertEquals(about.getString(R.string.about_dialog_title, about.getString(R.string.app_name)),
                about.getSupportActionBar().getTitle().toString());
        assertEquals("Version 5.1.2", text(about, R.id.app_version));
        assertEquals("Build 5.1.2/476", text(about, R.id.build_version));
        assertEquals("Copyright © 2019", text(about, R.id.copyright));
        TextView custom = (TextView) about.findViewById(R.id.custom_text);
        assertTrue(((Spanned) custom.getText()).getSpans(0, custom.length(), URLSpan.class).length > 0);
        assertNotNull(custom.getMovementMethod());
    }

    private static String text(AndromoAboutActivity about, int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }

    @Test
    public void aSettingIsKeptAndAppliedAtTheNextStart() {
        AndromoPreferencesActivity settings = Robolectric.setupActivity(AndromoPreferencesActivity.class);
        AndromoPreferencesFragment fragment = (AndromoPreferencesFragment)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        SwitchPreferenceCompat analytics = (SwitchPreferenceCompat) fragment.findPreference("analytics_enabled");
        assertTrue(analytics.isChecked());
        assertTrue(AnalyticsUtils.isEnabled());

        analytics.performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("analytics_enabled", true));

        RuntimeEnvironment.getApplication().onCreate();
        assertFalse(AnalyticsUtils.isEnabled());
    }

    @Test
    public void glideStartsWithTheAppsConfiguration() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
