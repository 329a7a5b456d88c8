/*
 * Removes dialog 3 from outer, then shows a long toast saying track info could not be fetched.
 * Both calls touch the UI, so it must run on the main thread.
 */
package quasatix.five.books.of.moses.part2;

import android.widget.Toast;

final class Audio615881ErrorTask implements Runnable {
  final Audio615881 outer;
  
  Audio615881ErrorTask(Audio615881 outer) { this.outer = outer; }
  
  @Override
  public final void run() {
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
