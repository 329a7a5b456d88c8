/*
 * Wraps LinkMovementMethod so that tapping a link no app can open shows failMessage as a long
 * toast, instead of letting ActivityNotFoundException escape.
 */
package quasatix.five.books.of.moses.part2;

import android.content.ActivityNotFoundException;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;
import android.text.Spannable;

/**
 * Makes the links in a text view open in a browser, with a toast when no app can open them.
 */
final class LinkUtils {
    private LinkUtils() {
    }

    static MovementMethod createMovementMethod(final String failMessage) {
        return new LinkMovementMethod() {
            @Override
            public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
                try {
                    return super.onTouchEvent(widget, buffer, event);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(widget.getContext(), failMessage, Toast.LENGTH_LONG).show();
                    // Returning true marks the touch as handled, so the failed tap is not passed
                    // on as an ordinary touch.
                    return true;
                }
            }
        };
    }
}
