/*
 * Runnable posted to the main thread when no track info can be fetched. It closes the progress
 * dialog and shows a long failure toast.
 */
package quasatix.five.books.of.moses.part2;

import android.widget.Toast;

final class Audio615882ErrorTask implements Runnable
{
	final Audio615882 audio;
	
	Audio615882ErrorTask(Audio615882 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		// Closes dialog 3 before the failure toast is shown.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
