package com.lanviza.screenshot;

public class IntervalAdjuster {
    /**
     * Capture time threshold (milliseconds). Slower captures double the interval,
     * faster ones halve it.
     */
    public static final long SLOW_CAPTURE_MS = 150;

    /**
     * Upper bound for the interval (milliseconds).
     */
    public static final long MAX_INTERVAL = 1000 * 32;

    private final long minInterval;
    private long interval;

    public IntervalAdjuster(long minInterval) {
        this.minInterval = minInterval;
        this.interval = minInterval;
    }

    /**
     * Doubles the interval when a capture took longer than SLOW_CAPTURE_MS and halves it when
     * shorter. Exactly 150 ms leaves it unchanged. Starting from 100: 200, 400, … up to 32000, and
     * halving never drops below minInterval.
     */
    public void adjust(long timeSpent) {
        if (timeSpent > SLOW_CAPTURE_MS) {
            interval = Math.min(MAX_INTERVAL, interval * 2);
        } else if (timeSpent < SLOW_CAPTURE_MS) {
            interval = Math.max(minInterval, interval / 2);
        }
    }

    public long getInterval() {
        return interval;
    }

}
