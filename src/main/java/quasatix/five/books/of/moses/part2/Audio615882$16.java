package quasatix.five.books.of.moses.part2;

import android.app.Dialog;

final class Audio615882$16 implements CacheLoaderTask.LoadCallback
{
	final Audio615882 audio;
	final AudioItem item;
	
	Audio615882$16(Audio615882 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(String html, int resultCode)
	{
		// Only the neutral and positive results keep the HTML. Any other result leaves lastBadHtml
		// unchanged.
		switch (resultCode)
		{
    	case Dialog.BUTTON_NEUTRAL:
    	case Dialog.BUTTON_POSITIVE:
    		audio.lastBadHtml = html;
    		break;
		}
	}
	
	@Override
	public final void onError(PlayerError error)
	{
		audio.showTrackInfo(item, error);
	}
}
