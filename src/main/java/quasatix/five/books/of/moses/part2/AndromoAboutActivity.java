/*
 * Builds the about screen from about_layout. On Lollipop and later it first tints the status bar,
 * then installs the layout's toolbar as the action bar with an up arrow. It then fills each
 * optional view with formatted resource strings and sets which ones are visible. Every view lookup
 * is null-checked, so a layout that leaves out any of these ids still opens, just without that
 * part. The up arrow closes the screen through onOptionsItemSelected, and the other lifecycle
 * overrides only call through to the superclass.
 */
package quasatix.five.books.of.moses.part2;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set status bar background color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor to take effect;
            // the color comes from the theme's colorPrimaryDark attribute.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeUtils.getThemeColor(this, R.attr.colorPrimaryDark));
        }

        // The content view must be set before any findViewById below, or every lookup returns
        // null.
        setContentView(R.layout.about_layout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        } else {
            Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
        }

        // With no toolbar found and no action bar from the theme this can be null, so all action
        // bar setup is guarded.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // The title resource is a format string that takes the app name as its argument.
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        // Version name
        TextView versionName = (TextView) findViewById(R.id.app_version);
        // The formatted version string is parsed as HTML, so markup in the resource is rendered
        // rather than shown literally.
        if (versionName != null)
            versionName.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, VersionUtils.getVersionName(this))));

        // Developer name
        TextView developerName = (TextView) findViewById(R.id.app_developer);
        if (developerName != null) {
            // The name is wrapped in <b> so Html.fromHtml renders it bold inside the surrounding
            // formatted sentence.
            String devNameHtml = "<b>Sample Developer</b>";
            developerName.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, devNameHtml)));
            developerName.setVisibility(View.VISIBLE);
        }

        // Build version
        TextView buildVersion = (TextView) findViewById(R.id.build_version);
        if (buildVersion != null) {
            // A fixed build string is inserted into the format resource as plain text, without
            // HTML parsing.
            buildVersion.setText(getString(R.string.about_dialog_build_version, "5.1.2/476"));
        }

        // Copyright
        TextView copyright = (TextView) findViewById(R.id.copyright);
        if (copyright != null) {
            copyright.setText(getString(R.string.about_dialog_copyright, "2019"));
        }

        // Analytics notice
        View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            boolean analyticsEnabled = AnalyticsUtils.isEnabled();
            // GONE rather than INVISIBLE, so the notice takes no space in the layout when
            // analytics is off.
            analyticsNotice.setVisibility(analyticsEnabled ? View.VISIBLE : View.GONE);
        }

        // Show separator
        View separator = findViewById(R.id.about_separator);
        if (separator != null) {
            separator.setVisibility(View.VISIBLE);
        }

        // Hide Andromo sign
        View andromoLogo = findViewById(R.id.about_andromo);
        if (andromoLogo != null) {
            andromoLogo.setVisibility(View.GONE);
        }

        // Hide Andromo logo
        View andromoLogoImage = findViewById(R.id.andromo_logo);
        if (andromoLogoImage != null) {
            andromoLogoImage.setVisibility(View.GONE);
        }

        // Hide Andromo banner
        View banner = findViewById(R.id.andromo_banner);
        if (banner != null) {
            banner.setVisibility(View.GONE);
        }

        // Custom text view
        TextView customText = (TextView) findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setText(Html.fromHtml(getString(R.string.about_dialog_custom_text)));
            String failedOpenBrowserMessage = getString(R.string.failed_to_open_url);
            // The movement method from LinkUtils handles taps on links in the HTML text and
            // receives the failed_to_open_url message.
            customText.setMovementMethod(LinkUtils.createMovementMethod(failedOpenBrowserMessage));
            customText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled above; finish closes this screen, and the item
        // is still passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
