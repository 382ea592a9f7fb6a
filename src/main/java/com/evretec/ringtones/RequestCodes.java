/*
 * The first call returns 1; codes are unique only within one process run and wrap to negative
 * after Integer.MAX_VALUE.
 */
package com.evretec.ringtones;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes for PendingIntents, a new one on every call. */
public class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        return last.incrementAndGet();
    }
}
