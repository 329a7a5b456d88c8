/*
 * Starts SetRingtoneService with an asset track, its folder and a RingtoneManager sound type, then
 * waits for the service's local broadcast. On success the test checks the new default sound: its
 * media row's folder and notification flag, and that its content is as long as the asset. On
 * failure it checks that ERROR is broadcast and no default sound is set.
 */
package quasatix.five.books.of.moses.part2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Setting a track of a playlist as a sound, as the screens' "set as" menu starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix of both the extras the service reads and the two answer actions it broadcasts.
     */
    private static final String P = "quasatix.five.books.of.moses.part2.SetRingtoneService.";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Action names of the answers, in arrival order; each test reads the first one.
     */
    private final List<String> answers = new ArrayList<>();

    @Test
    public void setsAssetAsNotificationSound() throws Exception {
        setSound("genesis.mp3", RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(P + "RINGTONE_SET", answers.get(0));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor row = context.getContentResolver().query(sound, null, null, null, null)) {
            row.moveToFirst();
            // RELATIVE_PATH ends in a slash (e.g. "Notifications/"), which is stripped before
            // comparing.
            assertEquals("Notifications", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).replace("/", ""));
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)));
        }
        try (InputStream copy = context.getContentResolver().openInputStream(sound)) {
            int length = 0;
            // Counts the copied bytes one at a time; the count must equal the length of the asset
            // descriptor.
            while (copy.read() != -1) {
                length++;
            }
            assertEquals(context.getAssets().openFd("Audio615881/genesis.mp3").getLength(), length);
        }
    }

    @Test
    public void missingTrackAnswersError() throws Exception {
        // missing.mp3 is not among Audio615881's assets, so the service answers ERROR and the
        // default ringtone stays null.
        setSound("missing.mp3", RingtoneManager.TYPE_RINGTONE);

        assertEquals(P + "ERROR", answers.get(0));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }

    private void setSound(String file, int type) throws InterruptedException {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);

        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", new AudioItem("Genesis", "", file, AudioItem.TrackType.ASSET));
        intent.putExtra(P + "AUDIO_FOLDER", "Audio615881");
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // The service is created, then sent one start command with flags 0 and start id 1.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);

        // The work runs on the service's own thread; its answer arrives through the main looper.
        for (int i = 0; i < 500 && answers.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
