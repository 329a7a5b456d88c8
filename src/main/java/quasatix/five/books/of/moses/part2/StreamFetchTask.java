package quasatix.five.books.of.moses.part2;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the ID3 tags at the start of a remote file over HTTP, fetching no more than the tag, and
 * hands them to the callback; null if the file has none or cannot be read.
 */
final class StreamFetchTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackCallback callback;

    StreamFetchTask(TrackCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            try {
                return readTags(connection.getInputStream());
            } finally {
                connection.disconnect();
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
