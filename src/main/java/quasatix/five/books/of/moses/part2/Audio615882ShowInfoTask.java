/*
 * Runnable posted to the main thread when an item's tags cannot be read. It replaces the progress
 * dialog with an info dialog built from the item alone.
 */
package quasatix.five.books.of.moses.part2;

final class Audio615882ShowInfoTask implements Runnable
{
	/**
	 * Both references are fixed at construction; only the item's title and description are used.
	 */
	final Audio615882 audio;
	final AudioItem item;
	
	Audio615882ShowInfoTask(Audio615882 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Used when no track info is available. Only the title and description come from the item,
		// and every other field is blank.
		audio.removeDialog(3);
		audio.resetInfoState();
		audio.prepareInfoDisplay();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
