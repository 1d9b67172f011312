/*
 * Returns 1, 2, 3 and so on from one atomic counter shared by the whole process, so concurrent
 * callers never receive the same number.
 */
package com.ixlerel.dev2092.app44839;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new number on every call, e.g. as a PendingIntent request code.
 */
public class IdGenerator {
    private static final AtomicInteger LAST = new AtomicInteger();

    public static int nextId() {
        return LAST.incrementAndGet();
    }
}
