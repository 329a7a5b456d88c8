/*
 * Background service that restores one saved cache map from an index file in the app's private
 * files and hands it to AudioCacheService. IntentService runs onHandleIntent on a worker thread,
 * one intent at a time. Each request ends in exactly one local broadcast whose action ends in
 * LOADED, FILE_NOT_FOUND or ERROR.
 */
package quasatix.five.books.of.moses.part2;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache index file of the app's private files into a map, registers the map with
 * {@link AudioCacheService#registerCache} under the file name and broadcasts LOADED; FILE_NOT_FOUND
 * or ERROR otherwise. Every answer echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("quasatix.five.books.of.moses.part2.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("quasatix.five.books.of.moses.part2.extra.MERGE_AND_DELETE", false);

        String result;
        // A missing or empty name is reported as ERROR without touching storage; the broadcast
        // then echoes a null FILENAME.
        if (fileName == null || fileName.length() == 0) {
            result = "ERROR";
        } else {
            // getFileStreamPath resolves the name inside the app's private files directory, so the
            // extra is a plain file name, not a path.
            File file = getFileStreamPath(fileName);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                try {
                    // registerCache is reached only when read succeeds; an unreadable or malformed
                    // index throws IOException and nothing is registered.
                    AudioCacheService.registerCache(fileName, AudioCacheMap.read(file));
                    result = "LOADED";
                } catch (IOException e) {
                    e.printStackTrace();
                    result = "ERROR";
                }
            }
        }

        // The outcome is part of the action, e.g.
        // "quasatix.five.books.of.moses.part2.AudioCacheLoader.broadcast.LOADED", so receivers
        // filter on the action for each result they want.
        Intent broadcast = new Intent("quasatix.five.books.of.moses.part2.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("quasatix.five.books.of.moses.part2.extra.FILENAME", fileName);
        broadcast.putExtra("quasatix.five.books.of.moses.part2.extra.MERGE_AND_DELETE", mergeAndDelete);
        // Sent through LocalBroadcastManager, so only receivers registered in this app's process
        // get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

}
