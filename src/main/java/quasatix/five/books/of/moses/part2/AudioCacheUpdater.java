/*
 * Marks one cache entry as downloaded and saves the whole cache file, on a worker thread, one
 * request at a time. A map registered under the file name is preferred over the file, so the
 * change also lands in the copy held in memory. Otherwise the file is read, or an empty map is
 * started when the file does not exist yet. Either way the map is written back to the same file.
 */
package quasatix.five.books.of.moses.part2;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is not the
 * service's current one: in the map registered under that name if there is one, else in the
 * file's own contents. Broadcasts SAVED with all the request's extras, or ERROR with them. It is
 * started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("quasatix.five.books.of.moses.part2.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("quasatix.five.books.of.moses.part2.extra.KEY");
        String path = intent.getStringExtra("quasatix.five.books.of.moses.part2.extra.PATH");

        String result = "ERROR";
        // Any other action, a missing or empty file name, or a missing key or path skips the
        // update and broadcasts ERROR.
        if ("quasatix.five.books.of.moses.part2.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && fileName != null && fileName.length() > 0 && key != null && path != null) {
            try {
                File file = getFileStreamPath(fileName);
                AudioCacheMap map = AudioCacheService.getCache(fileName);
                if (map == null) {
                    map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
                }
                // Path, downloaded flag and status are all set before a single write, so the
                // written file gets all three changes together.
                map.setPath(key, path);
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
                map.write(file);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent("quasatix.five.books.of.moses.part2.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied into the result, so a receiver can match it to
        // its KEY and PATH.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

}
