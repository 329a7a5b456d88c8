/*
 * Shows an item's info when no fetched track details exist. It removes dialog 3, then resets and
 * prepares the info state on outer. It fills only the title and description from the item, clears
 * the other fields to empty strings, sets showingTrackInfo and then shows dialog 2.
 */
package quasatix.five.books.of.moses.part2;

final class Audio615881ShowInfoTask implements Runnable {
  final Audio615881 outer;
  final AudioItem item;
  
  Audio615881ShowInfoTask(Audio615881 outer, AudioItem item) { 
      this.outer = outer;
      this.item = item;
  }
  
  @Override
  public final void run() {
      outer.removeDialog(3);
      outer.resetTrackInfo();
      // Here the dialog is prepared before the fields are filled; the track-info callback prepares
      // it only after setting them.
      outer.prepareTrackInfoDialog();

      // use the title
      outer.infoTitle = item.title;
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoYear = "";
      outer.infoShoutcast = "";

      outer.infoDescription = item.description;

      outer.resetInfoScroll();

      outer.showingTrackInfo = true;
      outer.showDialog(2);
  }
}
