/*
 * Runnable that shows dialog 2 with only the item's title and description, after removing dialog
 * 3.
 */
package quasatix.five.books.of.moses.part2;

final class TrackInfoFallbackRunnable implements Runnable {
	private final AudioItem item;
	private final Audio615891 outer;

	TrackInfoFallbackRunnable(Audio615891 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);

		outer.resetTrackInfo();
		outer.prepareTrackInfoDialog();

		// Artist, album, year and shoutcast are emptied, so only the item's own text appears.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetInfoScroll();

		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
