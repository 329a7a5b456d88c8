/*
 * Persists one in-memory audio cache map to disk on a worker thread and reports the outcome as a
 * local broadcast. The map is looked up by the file name in the request, so it must already be
 * registered with AudioCacheService when the request runs. The same name also picks the output
 * file. Requests are handled one at a time in arrival order, and the service stops itself once its
 * queue is empty.
 */
package quasatix.five.books.of.moses.part2;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (see {@link AudioCacheService#getCache}) to that file
 * of the app's private files, and broadcasts SAVED or ERROR with FILENAME. It is started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification of the cache services, on AudioCacheService's channel.
     */
    static Notification buildNotification(android.content.Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, before super queues the intent for onHandleIntent, so the worker
        // never runs without the notification being shown.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("quasatix.five.books.of.moses.part2.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);

        // Stays ERROR when no map is registered under the name or when the write throws; only a
        // completed write turns it into SAVED.
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The result is appended to a fixed prefix, so listeners register for the SAVED and ERROR
        // actions separately and use FILENAME to tell requests apart.
        Intent broadcast = new Intent("quasatix.five.books.of.moses.part2.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("quasatix.five.books.of.moses.part2.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

}
