/*
 * Shows fetched track info for an item. It removes dialog 3 and resets the info fields on outer.
 * Title and description come from the item, while artist, album and year come from the TrackInfo.
 * It then sets showingTrackInfo, prepares the dialog and shows dialog 2.
 */
package quasatix.five.books.of.moses.part2;

final class Audio615881TrackInfoCallback implements TrackCallback {
  final Audio615881 outer;
  final AudioItem item;
  
  Audio615881TrackInfoCallback(Audio615881 outer, AudioItem item) { 
      this.outer = outer;
      this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
      outer.removeDialog(3);
      outer.resetTrackInfo();

      outer.infoTitle = item.title;
      // A null TrackInfo still opens the dialog, with artist, album and year set to empty strings
      // rather than left null.
      if (trackInfo != null) {
          outer.infoArtist = trackInfo.artist;
          outer.infoAlbum = trackInfo.album;
          outer.infoYear = trackInfo.year;
      }
      else {
          outer.infoArtist = "";
          outer.infoAlbum = "";
          outer.infoYear = "";
      }
      // The shoutcast field is always cleared on this path, whatever the TrackInfo holds.
      outer.infoShoutcast = "";

      outer.infoDescription = item.description;

      outer.resetInfoScroll();

      outer.showingTrackInfo = true;
      outer.prepareTrackInfoDialog();
      outer.showDialog(2);
  }
}
