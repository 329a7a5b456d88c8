/*
 * Receives the tags read for one item and turns them into the activity's info fields before
 * opening the info dialog. The item supplies the title and description, and the tags supply the
 * artist, album and year.
 */
package quasatix.five.books.of.moses.part2;

final class Audio615882TrackInfoCallback implements TrackCallback
{
	final Audio615882 audio;
	final AudioItem item;
	
	Audio615882TrackInfoCallback(Audio615882 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed before the info fields are filled and dialog 2 is shown. A null info
		// leaves artist, album and year blank.
		audio.removeDialog(3);
		audio.resetInfoState();
		audio.trackInfoTitle = item.title;
		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Tag-based info never has a stream-status section, so this field is blanked even when
		// info is present.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetInfoScroll();
		audio.showingTrackInfo = true;
		audio.prepareInfoDisplay();
		audio.showDialog(2);
	}
}
