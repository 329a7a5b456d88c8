/*
 * Holds the contract between the screens and the audio cache: one call cancels a download by URI,
 * and a callback reports status changes keyed by the same URI string.
 */
package quasatix.five.books.of.moses.part2;

/**
 * What the screens hold of the audio cache: cancelling a download, and the listener for status
 * changes of cached items.
 */
public interface PlaybackHelper {

    /**
     * Cancels a queued or running download of the given URI.
     */
    void cancelDownload(String fromUri);

    /**
     * Told of each change of an item's status.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.ItemStatus status);
    }

}
