/*
 * Measures elapsed wall-clock time since creation or the last reset, in milliseconds or any
 * TimeUnit.
 */
package com.lanviza.util;

import java.util.concurrent.TimeUnit;

public class Stopwatch {

    long startMillis;

    public static Stopwatch start() {
        return new Stopwatch();
    }

    private Stopwatch() {
        reset();
    }

    public Stopwatch reset() {
        startMillis = System.currentTimeMillis();
        return this;
    }

    public long elapsedMillis() {

        return System.currentTimeMillis() - startMillis;
    }

    public long elapsed(TimeUnit unit) {
        // convert truncates, so 1999 ms reads as 1 second.
        return unit.convert(elapsedMillis(), TimeUnit.MILLISECONDS);
    }
}
