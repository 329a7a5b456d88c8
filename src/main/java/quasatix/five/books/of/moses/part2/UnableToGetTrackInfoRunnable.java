/*
 * Runnable that removes dialog 3 and shows a long toast, using the outer object as the context.
 */
package quasatix.five.books.of.moses.part2;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	final Audio615891 outer;

	UnableToGetTrackInfoRunnable(Audio615891 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);

		Toast.makeText(
				outer,
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
