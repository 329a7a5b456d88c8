/*
 * Copies the track details returned for one item into the outer object's track-info fields, then
 * removes dialog 3 and shows dialog 2.
 */
package quasatix.five.books.of.moses.part2;

final class TrackInfoCallback implements TrackCallback {
	private final AudioItem item;
	private final Audio615891 outer;

	TrackInfoCallback(Audio615891 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);

		outer.resetTrackInfo();

		outer.trackInfoTitle = item.title;
		// A null trackInfo gives empty artist, album and year; title and description always come
		// from the item, and the shoutcast field is always emptied.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} 
		else { // Unknown.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetInfoScroll();

		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
