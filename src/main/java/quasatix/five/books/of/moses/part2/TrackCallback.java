package quasatix.five.books.of.moses.part2;

/**
 * Receives the tags that AssetFetchTask or StreamFetchTask read, on the main thread.
 */
interface TrackCallback {
    /**
     * info is null when the track has no ID3 tags.
     */
    void onTrackInfo(TrackInfo info);
}
