/*
 * Receives the two kinds of answer from the stream-status task for one item. A failure code
 * records the url on the activity, and a status is passed on with the item to showTrackInfo.
 */
package quasatix.five.books.of.moses.part2;

final class Audio615882LoadCallback implements StreamStatusTask.LoadCallback
{
	final Audio615882 audio;
	final AudioItem item;
	
	Audio615882LoadCallback(Audio615882 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(String url, int code)
	{
		// Only UNREADABLE_PAGE and NO_STATUS_PAGE keep the url. Any other code leaves noStatusPageUrl
		// unchanged.
		switch (code)
		{
    	case StreamStatusTask.UNREADABLE_PAGE:
    	case StreamStatusTask.NO_STATUS_PAGE:
    		audio.noStatusPageUrl = url;
    		break;
		}
	}
	
	@Override
	public final void onStatus(StreamStatus status)
	{
		audio.showTrackInfo(item, status);
	}
}
