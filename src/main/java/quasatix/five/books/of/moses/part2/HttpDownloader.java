/*
 * Fetches a URL with one request through HttpURLConnection and blocks the calling thread. Before
 * any byte is written it rejects answers other than 200 and refused MIME types. It then streams
 * the body into a ".part" file and renames that file to the target. The listener hears the total
 * size first, then progress at its threshold spacing. It can stop the transfer by returning true
 * from onProgress. A cancel returns normally with no file; a failure throws IOException. The
 * connection is disconnected on every path.
 */
package quasatix.five.books.of.moses.part2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a local file over HttpURLConnection.
 */
public final class HttpDownloader {

    /**
     * Told of the size and progress of a download, and asked whether to stop it.
     */
    public interface ProgressListener {
        /** The number of bytes between two onProgress calls. */
        int getProgressThreshold();

        /** Returns true when the download is cancelled and must stop. */
        boolean onProgress(long bytesSoFar);

        /** The Content-Length of the answer, -1 when unknown. */
        void setTotalBytes(long total);
    }

    private HttpDownloader() {
    }

    /**
     * Downloads fromUri into toFile. The data go to a ".part" file beside it, which becomes toFile
     * only when the whole answer has arrived; a failed or cancelled download leaves no file.
     *
     * @param acceptHeader          the Accept header, or null
     * @param unacceptableMimeTypes MIME types that are refused, or null
     * @throws IOException          on a failed answer, a refused MIME type or a transfer error
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes,
                                ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            // getResponseCode sends the request. Only 200 counts as success, so codes such as 206
            // or 304 end the download with an IOException before any file is opened.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("The server answered " + code + " "
                        + connection.getResponseMessage() + " for " + fromUri);
            }

            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are cut off and the type is lower-cased, so "Audio/MPEG; charset=x"
                // is checked as "audio/mpeg". The refused collection must therefore hold
                // lower-case entries.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }

            if (listener != null) {
                // getContentLength gives an int and returns -1 when the header is absent.
                listener.setTotalBytes(connection.getContentLength());
            }

            File partFile = new File(toFile.getPath() + ".part");
            boolean cancelled = false;
            boolean done = false;
            InputStream in = connection.getInputStream();
            OutputStream out = null;
            try {
                out = new FileOutputStream(partFile);
                byte[] buffer = new byte[8192];
                long total = 0;
                // Without a listener, next is Long.MAX_VALUE, so total never reaches it and the
                // loop never calls the listener. With a threshold of 65536, the first report comes
                // after the read that passes 65536 bytes. If that report is at 70000, the next is
                // due at 135536, because gaps are counted from the actual report point.
                long next = listener != null ? listener.getProgressThreshold() : Long.MAX_VALUE;
                int count;
                // cancelled is tested before each read, so a cancel returned by onProgress stops
                // the loop without reading another buffer.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    if (total >= next) {
                        cancelled = listener.onProgress(total);
                        next = total + listener.getProgressThreshold();
                    }
                }
                // A last report at the end, which also catches a cancel since the last one.
                if (!cancelled && listener != null) {
                    cancelled = listener.onProgress(total);
                }
                // done stays false when a read or write throws or when the listener cancelled, so
                // the finally block deletes the partial file.
                done = !cancelled;
            } finally {
                in.close();
                if (out != null) {
                    out.close();
                }
                if (!done) {
                    partFile.delete();
                }
            }

            // renameTo reports failure by returning false rather than throwing, so the part file
            // is removed and the failure becomes an IOException. A cancelled download skips this
            // and returns without a file.
            if (done && !partFile.renameTo(toFile)) {
                partFile.delete();
                throw new IOException("Unable to write " + toFile.getPath());
            }
        } finally {
            // Also runs when the status code or content type check has thrown.
            connection.disconnect();
        }
    }

}
