/*
 * Hands out increasing int ids shared across threads; the first call returns 2.
 */
package com.rennotia.practiceunite.util;

import java.util.concurrent.atomic.AtomicInteger;

public class IdGenerator {
    private final static AtomicInteger counter = new AtomicInteger(1);

    public static int nextId() {
        return counter.incrementAndGet();
    }
}
