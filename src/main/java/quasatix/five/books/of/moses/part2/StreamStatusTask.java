package quasatix.five.books.of.moses.part2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's Shoutcast status page (/7.html on the stream's server) and reads the
 * server's status from it. The callback gets onResult(url, code) and then onStatus(status), where
 * the status is StreamStatus.none() if the page could not be had.
 */
final class StreamStatusTask extends TrackInfoTask<String, StreamStatus> {
    /** The server answered without a status page. */
    static final int NO_STATUS_PAGE = -1;
    /** The server could not be reached. */
    static final int UNREACHABLE = -2;
    /** The page is no status page. */
    static final int UNREADABLE_PAGE = -3;

    /**
     * Receives the outcome on the main thread.
     */
    interface LoadCallback {
        /**
         * url is the stream's url; code is the HTTP status 200, or NO_STATUS_PAGE or UNREADABLE_PAGE
         * (the server has no usable status page, so it need not be asked again), or UNREACHABLE.
         */
        void onResult(String url, int code);

        /**
         * The server's status, or StreamStatus.none().
         */
        void onStatus(StreamStatus status);
    }

    private final LoadCallback callback;
    private String url;
    private int code;

    StreamStatusTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamStatus doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // Shoutcast sends the status page only to browsers, and the stream to anything else.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    code = NO_STATUS_PAGE;
                    return StreamStatus.none();
                }
                StreamStatus status = parse(read(connection.getInputStream()));
                if (status == null) {
                    code = UNREADABLE_PAGE;
                    return StreamStatus.none();
                }
                return status;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            code = UNREACHABLE;
            return StreamStatus.none();
        }
    }

    @Override
    protected void onPostExecute(StreamStatus status) {
        callback.onResult(url, code);
        callback.onStatus(status);
    }

    /**
     * The body of 7.html is "current,online,peak,max,unique,bitrate,title"; null if it is not.
     */
    private static StreamStatus parse(String html) {
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            StreamStatus status = new StreamStatus(fields[6]);
            status.currentListeners = Integer.parseInt(fields[0].trim());
            status.online = Integer.parseInt(fields[1].trim());
            status.peakListeners = Integer.parseInt(fields[2].trim());
            status.maxListeners = Integer.parseInt(fields[3].trim());
            status.uniqueListeners = Integer.parseInt(fields[4].trim());
            status.bitrate = Integer.parseInt(fields[5].trim());
            return status;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
