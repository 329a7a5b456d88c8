/*
 * Stand-in for the push-messaging library's Application base class. No push server is reached:
 * it only keeps whether push messages are wanted, as the settings screen stores it.
 */
package quasatix.five.books.of.moses.part2;

import android.app.Application;

public class AirBopApplication extends Application {
    private boolean pushEnabled = true;

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public void setPushEnabled(boolean enabled) {
        pushEnabled = enabled;
    }
}
