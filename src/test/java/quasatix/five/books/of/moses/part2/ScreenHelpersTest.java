package quasatix.five.books.of.moses.part2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The time labels' format and the paused time label's blinking.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenHelpersTest {
    @Test
    public void timeFormat() {
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:00:05", TimeFormatter.format(3605000));
    }

    @Test
    public void blinksUntilStopped() {
        AtomicInteger ticks = new AtomicInteger();
        BlinkController blink = new BlinkController(ticks::incrementAndGet);

        blink.start();
        blink.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(3, ticks.get());

        blink.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(3, ticks.get());
    }
}
