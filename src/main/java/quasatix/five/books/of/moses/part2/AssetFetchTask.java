/*
 * Reads the tags of one asset off the main thread. doInBackground opens the first descriptor
 * passed to execute and reads it through readTags, and onPostExecute hands the result, possibly
 * null, to the callback on the main thread.
 */
package quasatix.five.books.of.moses.part2;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the ID3 tags of an asset and hands them to the callback; null if the asset has none or
 * cannot be read.
 */
final class AssetFetchTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackCallback callback;

    AssetFetchTask(TrackCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        try {
            InputStream in = files[0].createInputStream();
            try {
                return readTags(in);
            } finally {
                // The stream is closed whether readTags returns or throws. Only files[0] is read,
                // and an IOException from reading or closing ends in a null result.
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
