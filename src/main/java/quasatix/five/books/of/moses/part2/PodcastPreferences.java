package quasatix.five.books.of.moses.part2;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the playback settings from the default shared preferences.
 */
public class PodcastPreferences {

    /**
     * The stored player type, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
