package quasatix.five.books.of.moses.part2;

/**
 * The ID3 tags of a track; a tag the file lacks is "".
 */
final class TrackInfo {
    String artist = "";
    String album = "";
    String year = "";
}
