package quasatix.five.books.of.moses.part2;

import android.content.Intent;
import android.os.IBinder;

/**
 * Placeholder so Playlist compiles; the AudioService helper replaces this file.
 */
public class AudioService extends android.app.Service {

    public enum PlayerState { Playing, Paused, Stopped, Preparing }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
