/*
 * Runnable that opens the outer screen's track-info dialog (dialog 2) in place of dialog 3,
 * filling it from the item alone.
 */
package quasatix.five.books.of.moses.part2;

final class Audio615883ShowInfoTask implements Runnable {
    final Audio615883 outer;
    final AudioItem item;

    Audio615883ShowInfoTask(Audio615883 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Used when no track info is available. Only the item's title and description are shown, and
     * every other field is blanked.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        // Here prepareTrackInfoDialog runs before the fields are assigned, whereas the track-info
        // callback calls it only after assigning them.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The scroll reset comes after the text fields are set and before the flag and dialog.
        outer.resetInfoScroll();
        // Set before showDialog(2).
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
