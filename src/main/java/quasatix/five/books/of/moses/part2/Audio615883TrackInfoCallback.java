/*
 * Receives track info for one item and shows it in the outer screen's dialog 2, replacing dialog
 * 3. Artist, album and year come from the info when there is any. Title and description always
 * come from the item, and the shoutcast field is blanked.
 */
package quasatix.five.books.of.moses.part2;

final class Audio615883TrackInfoCallback implements TrackCallback {
    final Audio615883 outer;
    /**
     * The item whose track info was requested; it supplies the title and description whatever info
     * arrives.
     */
    final AudioItem item;

    Audio615883TrackInfoCallback(Audio615883 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        // resetTrackInfo runs first, and every field it might leave is then set explicitly below.
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        // Title and description always come from the item. With no info, artist, album and year
        // are set to empty strings rather than kept from an earlier track.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always cleared for this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetInfoScroll();
        // Set before showDialog(2) so the flag is already true when the dialog appears.
        outer.showingTrackInfo = true;
        // Runs after every field is assigned, so the preparation sees this track's values.
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
