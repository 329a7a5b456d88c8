package quasatix.five.books.of.moses.part2;

/**
 * A live stream's server status. none() stands for "no status" and is compared by identity.
 */
final class PlayerError {
    private static final PlayerError NONE = new PlayerError("");

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private final String title;

    PlayerError(String title) {
        this.title = title;
    }

    static PlayerError none() {
        return NONE;
    }

    /**
     * The title the server reports; "" if none.
     */
    String getTitle() {
        return title;
    }
}
