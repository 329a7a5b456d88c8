/*
 * Hands out increasing ints from 1 atomically, so concurrent callers never share a code until the
 * counter overflows.
 */
package quasatix.five.books.of.moses.part2;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on each call.
 */
final class IdGenerator {
    private static final AtomicInteger next = new AtomicInteger(1);

    private IdGenerator() {
    }

    static int next() {
        return next.getAndIncrement();
    }
}
