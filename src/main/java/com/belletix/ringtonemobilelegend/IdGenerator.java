/*
 * Hands out request codes from a shared atomic counter, retrying compare-and-set so two concurrent
 * callers cannot take the same step.
 */
package com.belletix.ringtonemobilelegend;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh request codes for PendingIntents: a different positive int on every call.
 */
public final class IdGenerator {

    private static final AtomicInteger LAST = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        while (true) {
            int last = LAST.get();
            // Wraps from Integer.MAX_VALUE to 1, so the first call returns 1 and 0 or negatives
            // never appear.
            int next = last == Integer.MAX_VALUE ? 1 : last + 1;
            if (LAST.compareAndSet(last, next)) {
                return next;
            }
        }
    }
}
