package quasatix.five.books.of.moses.part2;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * An <code>IntentService</code> subclass for downloading files in the background.
 */
public class FileDownloader extends IntentService {

    /**
     * The action of <code>Intent</code> that cancels a download operation.
     */
    public static final String ACTION_CANCEL =
            "quasatix.five.books.of.moses.part2.FileDownloader.action.CANCEL";

    /**
     * The broadcast action of <code>Intent</code> sent when a download operation has been canceled.
     */
    public static final String BROADCAST_CANCELLED =
            "quasatix.five.books.of.moses.part2.FileDownloader.broadcast.CANCELLED";

    /**
     * The broadcast action of <code>Intent</code> sent when a download operation produces an error.
     */
    public static final String BROADCAST_ERROR =
            "quasatix.five.books.of.moses.part2.FileDownloader.broadcast.ERROR";

    /**
     * The broadcast action of <code>Intent</code> sent when data are being downloaded. This
     * <code>Intent</code> includes the extra values that were passed in with the request
     * to download the data.
     */
    public static final String BROADCAST_PROGRESS =
            "quasatix.five.books.of.moses.part2.FileDownloader.broadcast.PROGRESS";

    /**
     * The broadcast action of <code>Intent</code> sent when data have been downloaded. This
     * <code>Intent</code> includes the extra values that were passed in with the request
     * to download the data.
     */
    public static final String BROADCAST_DOWNLOADED =
            "quasatix.five.books.of.moses.part2.FileDownloader.broadcast.DOWNLOADED";

    /**
     * The broadcast action of <code>Intent</code> sent when data are about to be downloaded. This
     * <code>Intent</code> includes the extra values that were passed in with the request
     * to download the data.
     */
    public static final String BROADCAST_DOWNLOADING =
            "quasatix.five.books.of.moses.part2.FileDownloader.broadcast.DOWNLOADING";

    /**
     * An optional extra value of <code>Intent</code> holding the timestamp of a request. A
     * {@link #ACTION_CANCEL} request whose timestamp is earlier than the timestamp of the
     * current download request is ignored.
     */
    public static final String EXTRA_TIMESTAMP =
            "quasatix.five.books.of.moses.part2.extra.TIMESTAMP";

    /**
     * An extra value of <code>Intent</code> that is returned back along 
     * {@link #BROADCAST_PROGRESS} broadcasts, along with {@link #EXTRA_TOTAL_BYTES} and returns 
     * the number of bytes that have been already downloaded.
     */
    public static final String EXTRA_PROGRESS_BYTES =
            "quasatix.five.books.of.moses.part2.extra.PROGRESS_BYTES";

    /**
     * An extra value of <code>Intent</code> that is returned back in the case of any broadcasts. It
     * returns the source URI supplied for this download.
     */
    public static final String EXTRA_FROM_URI =
            "quasatix.five.books.of.moses.part2.extra.FROM_URI";

    /**
     * An extra value of <code>Intent</code> that is returned back when a
     * {@link #BROADCAST_ERROR} has been broadcast, and returns the string message
     * that corresponds to the error that has been encountered. 
     */
    public static final String EXTRA_ERROR_MESSAGE =
            "quasatix.five.books.of.moses.part2.extra.ERROR_MESSAGE";

    /**
     * An extra value of <code>Intent</code> that is returned back along 
     * {@link #BROADCAST_PROGRESS} broadcasts, along with {@link #EXTRA_PROGRESS_BYTES} and returns 
     * the total number of bytes that must be downloaded.
     */
    public static final String EXTRA_TOTAL_BYTES =
            "quasatix.five.books.of.moses.part2.extra.TOTAL_BYTES";

    /**
     * An extra value of <code>Intent</code> that holds the location in the local filesystem where
     * the downloaded data should be saved.
     */
    public static final String EXTRA_TO_PATH =
            "quasatix.five.books.of.moses.part2.extra.TO_PATH";

    /**
     * An optional extra value of <code>Intent</code> that holds the values for the
     * <code>Accept</code> HTTP header.
     */
    public static final String EXTRA_ACCEPT_HEADER =
            "quasatix.five.books.of.moses.part2.extra.ACCEPT_HEADER";

    /**
     * An optional extra value of the <code>Intent</code> that holds a list of MIME types that
     * are not acceptable for the downloaded content.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "quasatix.five.books.of.moses.part2.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * An optional extra value of the <code>Intent</code>. This flag defaults to
     * <code>true</code>, in which case existing local files are overwritten. When set to
     * <code>false</code>, the download is not carried out if the destination file already exists.
     */
    public static final String EXTRA_OVERWRITE =
            "quasatix.five.books.of.moses.part2.extra.OVERWRITE";

    /**
     * The broadcast manager is used to broadcast intents to other parts of the application.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Whether the download operation has been canceled.
     */
    private volatile boolean cancelled;

    /**
     * The listener that gets notified about the progress of the data download.
     */
    DownloadProgressListener progressListener;

    /**
     * The source URI for the data that have been requested to be downloaded.
     */
    private volatile String fromUri;

    /**
     * The timestamp of the current download request.
     */
    private volatile long timestamp;

    /**
     * Creates an instance of this <code>FileDownloader</code> class.
     */
    public FileDownloader() {
        // The name labels the single worker thread; IntentService handles queued requests one at a
        // time on it, in arrival order.
        super("FileDownloader");
    }

    /**
     * Downloads the file from the specified URI into the local file system. If there is a problem
     * with the connection or the downloaded data, broadcasts of errors are sent out through the
     * app-local broadcasting mechanism.
     *
     * @param fromUri           The source URI.
     * @param toPath            The destination in the local file system.
     * @param acceptHeader      The HTTP header to be used for content-negotiation.
     * @return                  The file in the local file system to which the downloaded data were
     *                          written.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent intent) {

        // Returns null without broadcasting when either argument is null; onHandleIntent checks
        // the same pair and reports that case itself.
        if ((fromUri != null) && (toPath != null)) {
            File toFile = new File(toPath);

            if (toFile.isDirectory()) {
                // A directory destination takes its file name from the source URI; no MIME type or
                // Content-Disposition is supplied for the guess.
                String filename = URLUtil.guessFileName(fromUri, null, null);

                if (filename != null) {
                    toFile = new File(toFile, filename);
                } else {
                    // Thrown before the try below, so it leaves onHandleIntent without any error
                    // broadcast.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // With overwrite off, an existing file counts as done: no DOWNLOADING broadcast and no
            // transfer, but the caller still reports it as downloaded.
            if (!overwrite) {
                if (toFile.exists()) {
                    return toFile;
                }
            }

            // Keeps Wi-Fi awake for the transfer; a null lock is tolerated below and the download
            // then runs without it.
            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext()
                    .getSystemService(WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Example-FileDownloader");

            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in finally frees it however
                    // often it was acquired.
                    wifiLock.setReferenceCounted(false);

                    try {
                        // Failure to acquire is only logged; the download still proceeds.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                String destPath = toFile.getAbsolutePath();

                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if (intent != null) {
                    // Request extras go in first, so the values put after them replace any
                    // same-named keys the caller sent.
                    broadcastIntent.putExtras(intent.getExtras());
                }

                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                // The resolved absolute path, including any guessed file name, replaces the
                // requested directory for receivers.
                broadcastIntent.putExtra(EXTRA_TO_PATH, destPath);

                broadcastManager.sendBroadcast(broadcastIntent);

                // Kept in a field so a cancel or onDestroy on the main thread can flag the running
                // transfer; it gets a copy of the request intent.
                progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
                HttpDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes,
                        progressListener);

                return toFile;
            } catch (IOException e) {
                e.printStackTrace();

                // After the error broadcast the method returns null, so onHandleIntent sends no
                // DOWNLOADED broadcast.
                broadcastError(fromUri, e.getMessage(), intent);
            } finally {
                // isHeld covers the case where acquire failed; release runs on success and on
                // IOException alike.
                if ((wifiLock != null) && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return null;
    }

    /**
     * Broadcasts a {@link #BROADCAST_CANCELLED} message through the app-local broadcasting
     * mechanism back to listeners that wish to be notified.
     *
     * @param fromUri           The source URI whose downloading has been canceled.
     */
    private void broadcastCancelled(String fromUri, Intent intent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts a {@link #BROADCAST_ERROR} message through the app-local broadcasting mechanism
     * back to listeners that wish to be notified.
     *
     * @param fromUri           The source URI of the downloading that has run into the error.
     * @param errorMessage      The descriptive error message.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Set before super so that the listener's next onProgress call returns true for a transfer
        // still running on the worker thread.
        cancelled = true;

        // if a download is in progress at the moment, stop it
        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        cancelled = false;

        // Stored in volatile fields because onStartCommand, on the main thread, matches cancel
        // requests against the current request's URI and timestamp. A missing timestamp reads as
        // 0.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        Collection<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if ((fromUri != null) && (toPath != null)) {
            File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes,
                    overwrite, intent);

            // Checked first, so a cancelled request reports CANCELLED rather than DOWNLOADED even
            // when a file was returned.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (downloadedFile != null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_DOWNLOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }

                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_TO_PATH, downloadedFile.getAbsolutePath());

                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else {
            // fromUri may be null here; the broadcast carries whatever was sent.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier download.
        if (intent != null) {
            final String action = intent.getAction();

            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    final String sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                    // check timestamp of the sender
                    boolean validResult;
                    // A timestamp of 0 on either side disables the age check. Example: with a
                    // current request at 1500, a cancel at 1000 is ignored; a cancel at 1500 or
                    // 2000 is honoured.
                    if (timestamp == 0 || this.timestamp == 0) {
                        validResult = true;
                    } else {
                        // ignore cancel requests older than the current download
                        validResult = timestamp >= this.timestamp;
                    }

                    // A null URI cancels whatever is running and skips the age check; an empty URI
                    // matches nothing; otherwise the URI must equal the current one.
                    if ((sourceUri == null)
                            || ((sourceUri.length() > 0)
                            && sourceUri.equals(fromUri)
                            && validResult)) {

                        // Cleared when the next queued download starts in onHandleIntent.
                        cancelled = true;

                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }

                        // Reports the current download's URI, not the URI carried by the cancel
                        // request, which may be null.
                        broadcastCancelled(fromUri, intent);
                    }
                }
            }
        }

        // Every intent, cancel included, is still passed on and queued for onHandleIntent, which
        // skips a cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This is a listener that is notified about the download progress and broadcasts it.
     */
    private final class DownloadProgressListener implements HttpDownloader.ProgressListener {

        /**
         * Whether the download has been canceled.
         */
        volatile boolean cancelled;

        /**
         * The {@link Intent} that optionally holds the parameters.
         */
        private Intent sourceIntent;

        /**
         * The source URI.
         */
        private String uri;

        /**
         * The total number of bytes that are downloaded.
         */
        private long totalBytes;

        /**
         * Creates an instance of this <code>DownloadProgressListener</code> class.
         *
         * @param uri               The source URI.
         */
        DownloadProgressListener(String uri, Intent sourceIntent) {
            this.uri = uri;
            this.sourceIntent = sourceIntent;
        }

        /**
         * Returns the threshold in terms of the downloaded number
         * of bytes after which the next update to the progress gets broadcast. 
         * It is 5% of the total size, but at least 2 megabytes.
         */
        @Override
        public final int getProgressThreshold() {
            // Examples: a 100 MB total gives 5 MB; 10 MB gives 0.5 MB, so the 2 MB floor applies,
            // as it does while totalBytes is still 0. The double-to-int cast saturates at
            // Integer.MAX_VALUE for huge totals.
            return Math.max((int)(0.05 * this.totalBytes), 2 * 1024 * 1024);
        }

        /**
         * Updates the progress of the downloading, broadcasting the appropriate
         * {@link #BROADCAST_PROGRESS} <code>Intent</code>.
         * @param progress          The number of bytes that have been downloaded.
         * @return                  Whether the download has been canceled.
         */
        @Override
        public final boolean onProgress(long progress) {
            // Once cancelled, progress broadcasts stop and true is returned on every call.
            if (!cancelled) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PROGRESS);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if (sourceIntent != null) {
                    broadcastIntent.putExtras(sourceIntent.getExtras());
                }

                broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
                broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progress);
                // totalBytes stays 0 until setTotalBytes is called, so receivers may see a zero
                // total.
                broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

                broadcastManager.sendBroadcast(broadcastIntent);
            }

            return cancelled;
        }

        /**
         * We get the total number of bytes that we must download from this method.
         */
        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
