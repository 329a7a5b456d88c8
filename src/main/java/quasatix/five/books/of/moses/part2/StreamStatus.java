package quasatix.five.books.of.moses.part2;

/**
 * A live stream's server status. none() stands for "no status" and is compared by identity.
 */
final class StreamStatus {
    private static final StreamStatus NONE = new StreamStatus("");

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private final String title;

    StreamStatus(String title) {
        this.title = title;
    }

    static StreamStatus none() {
        return NONE;
    }

    /**
     * The title the server reports; "" if none.
     */
    String getTitle() {
        return title;
    }
}
