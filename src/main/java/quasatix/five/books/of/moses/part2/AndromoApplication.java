/*
 * Installs MultiDex once the base context is attached. On creation it caches the application
 * context and resources in static fields, then runs AdHelper.init and ApplicationSetup.setup in
 * that order. getContext and setAnalyticsEnabled read that static context, so they only see a
 * value after onCreate has run.
 */
package quasatix.five.books.of.moses.part2;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class AndromoApplication extends AirBopApplication {
    private static Context context;
    private static Resources resources;

    public static Context getContext() {
        return context;
    }

    static void setAnalyticsEnabled(boolean enabled) {
        if (enabled) {
            AnalyticsUtils.enable();
        } else {
            AnalyticsUtils.disable(context);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install belongs in attachBaseContext so secondary dex files are available
        // before other classes load.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        resources = getResources();
        context = getApplicationContext();

        AdHelper.init();

        ApplicationSetup.setup(this);
    }
}
