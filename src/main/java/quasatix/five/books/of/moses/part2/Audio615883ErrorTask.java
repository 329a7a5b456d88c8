/*
 * Runnable that ends a failed track-info load on the outer screen by dropping dialog 3 and telling
 * the user with a long toast.
 */
package quasatix.five.books.of.moses.part2;

import android.widget.Toast;

final class Audio615883ErrorTask implements Runnable {
    final Audio615883 outer;

    Audio615883ErrorTask(Audio615883 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // No track-info fields change here; the dialog is removed and a long toast is shown.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
