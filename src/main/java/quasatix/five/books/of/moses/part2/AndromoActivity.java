/*
 * Gives every playlist screen the same lifecycle skeleton. onCreate calls the subclass's
 * setContentView hook, installs R.id.toolbar as the action bar and posts delayedAdLoad to run one
 * second later; onDestroy withdraws that post. onPostCreate runs after the subclass's own onCreate
 * body, so the colorPrimary swatch it reports reaches views the subclass has already looked up.
 * Navigation works in two halves: the subclass's onCreateOptionsMenu calls the three-argument
 * overload, which appends items whose ids are array indexes, and onOptionsItemSelected maps those
 * ids back to screens through navigationClassNames, which that overload fills.
 */
package quasatix.five.books.of.moses.part2;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the playlist screens. It lays the screen out through setContentView(), makes the
 * toolbar the action bar, calls the screen's hooks when their moment comes, and carries the app's
 * navigation: the other screens of R.array.activity_000_classes, About and Settings.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /** Options menu group of the navigation items; an item's id is its index in the group. */
    private static final int NAVIGATION_GROUP = 100;
    /**
     * Milliseconds between onCreate and onDelayedAdLoad, so the hook runs one second after the
     * screen was created.
     */
    private static final long DELAYED_AD_LOAD_MILLIS = 1000;

    /**
     * Created together with the activity on the main thread, so the posted runnable also runs
     * there and may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Kept as a single instance because removeCallbacks in onDestroy only removes a runnable that
     * is the same object as the one that was posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };
    /**
     * Null until the three-argument onCreateOptionsMenu runs. Each navigation item's id is its
     * index here, and the two ids after the last index stand for About and Settings.
     */
    private String[] navigationClassNames;

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Called once the toolbar's colours are known: color is the bar's background, textColor the
     * colour of its text and icons; -1 for either means none.
     */
    protected abstract void onToolbarSwatchReady(int color, int textColor);

    /**
     * Called a moment after the screen is shown, so that ads load after the content.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar lookup below, because findViewById finds
        // nothing before it.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // Only detail screens whose parent can be reached get the Up arrow. A screen whose
                // layout lacks R.id.toolbar gets no action bar from here at all.
                if (getSupportActionBar() != null && isDetailActivity() && isParentReachable()) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
            }
        }

        // Posted after the layout is set, so onDelayedAdLoad finds the screen's views.
        handler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MILLIS);
    }

    /**
     * The screen has laid out its own views by now, so they can take the toolbar's colours.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Uses the same conditions as onCreate, so the swatch is reported only when a toolbar was
        // installed. textColor is -1, which leaves that colour for the screen to derive.
        if (isToolbarEnabled() && findViewById(R.id.toolbar) != null) {
            onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), -1);
        }
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy, so an ad load still waiting in the queue cannot run
        // against a destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /**
     * Adds the navigation after the screen's own items: the other screens, About and Settings.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean visible) {
        // Re-read on every menu creation, which also makes the array available to
        // onOptionsItemSelected.
        navigationClassNames = getParentClassNamesArray();
        PackageManager packageManager = getPackageManager();
        for (int i = 0; i < navigationClassNames.length; i++) {
            // The current screen gets no item, but i still advances, so ids keep matching array
            // positions. For example, classes [A, B, C] shown from B give items 0 and 2, then
            // About 3 and Settings 4.
            if (navigationClassNames[i].equals(getClass().getName())) {
                continue;
            }
            try {
                CharSequence label = packageManager.getActivityInfo(
                        new ComponentName(this, navigationClassNames[i]), 0).loadLabel(packageManager);
                // The label is the one the manifest declares for that activity. A class the
                // manifest lacks throws NameNotFoundException and is left out.
                menu.add(NAVIGATION_GROUP, i, Menu.NONE, label);
            } catch (PackageManager.NameNotFoundException e) {
                // A screen that is not in the manifest is not offered.
            }
        }
        menu.add(NAVIGATION_GROUP, navigationClassNames.length, Menu.NONE, R.string.about);
        menu.add(NAVIGATION_GROUP, navigationClassNames.length + 1, Menu.NONE, R.string.settings);
        // The caller's visible flag is returned unchanged, so the subclass decides whether the
        // menu is shown.
        return visible;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items from other groups, and any click before the menu was built, go to the normal
        // handling.
        if (item.getGroupId() != NAVIGATION_GROUP || navigationClassNames == null) {
            return super.onOptionsItemSelected(item);
        }
        int index = item.getItemId();
        if (index == navigationClassNames.length) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
        } else if (index == navigationClassNames.length + 1) {
            startActivity(new Intent(this, AndromoPreferencesActivity.class));
        } else {
            // Any remaining id is an index into the class-name array and starts that activity by
            // its class name.
            startActivity(new Intent().setClassName(this, navigationClassNames[index]));
        }
        return true;
    }

    /**
     * Tells whether a screen can be reached from the app's navigation.
     */
    public static class ParentChecker {
        /**
         * navigationStyle is not consulted. A screen counts as reachable when its own class name
         * is one of the entries of its parent array.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            return Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
        }
    }
}
