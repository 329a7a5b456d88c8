package quasatix.five.books.of.moses.part2;

import android.widget.Toast;

final class Audio615883$19 implements Runnable {
    final /* synthetic */ Audio615883 this$0;

    Audio615883$19(Audio615883 audio615883) {
        this.this$0 = audio615883;
    }

    @Override
    public final void run() {
        // No track-info fields change here; the dialog is removed and a long toast is shown.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
