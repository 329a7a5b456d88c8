/*
 * Receives the outcome of a stream status load for one item. Codes meaning the status page is
 * unreadable or absent record the URL on the outer screen. A parsed status is handed to the
 * screen's track-info display together with the item given at construction.
 */
package quasatix.five.books.of.moses.part2;

final class Audio615883LoadCallback implements StreamStatusTask.LoadCallback {
    final Audio615883 outer;
    /**
     * The item whose status is being loaded; it is fixed for the callback's lifetime.
     */
    final AudioItem item;

    Audio615883LoadCallback(Audio615883 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(String url, int code) {
        // only UNREADABLE_PAGE and NO_STATUS_PAGE are recorded
        if (code != StreamStatusTask.UNREADABLE_PAGE && code != StreamStatusTask.NO_STATUS_PAGE) {
            return;
        }
        // Any other code leaves noStatusPageUrl unchanged.
        outer.noStatusPageUrl = url;
    }

    @Override
    public final void onStatus(StreamStatus status) {
        // The status is passed on together with the item that was being loaded.
        outer.showTrackInfo(item, status);
    }
}
