/*
 * Detects a shake from accelerometer events. onSensorChanged marks each event as pressed when its
 * acceleration magnitude passes the threshold and adds it to a ShakeWindow, a linked list of
 * roughly the last half second of events. Once that list spans at least 250 ms and about three
 * quarters of its events are pressed, the window is emptied and the listener's onShake runs.
 * Removed nodes go to an EventPool and are reused, so steady input stops allocating nodes once the
 * pool has filled.
 */
package com.lanviza;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import java.util.ArrayList;
import java.util.List;

public class ShakeDetector implements SensorEventListener {

    /** Low shake detection threshold */
    public static final int LOW_THRESHOLD = 11;

    /** Medium shake detection threshold */
    public static final int MEDIUM_THRESHOLD = 13;

    /** High shake detection threshold */
    public static final int HIGH_THRESHOLD = 15;

    /** Default shake detection threshold */
    private static final int DEFAULT_THRESHOLD = MEDIUM_THRESHOLD;

    public interface OnShakeListener {

        void onShake();
    }

    /**
     * One sensor reading; next links it either into the window or into the pool, never both at
     * once.
     */
    static class SensorEventNode {

        long timestamp;

        boolean pressed;

        SensorEventNode next;
    }

    static class EventPool {

        private SensorEventNode head;

        /**
         * A reused node keeps its old fields; addEvent overwrites timestamp, pressed and next.
         */
        SensorEventNode obtain() {
            SensorEventNode node;
            if (head == null) {
                node = new SensorEventNode();
            } else {
                node = head;
                head = node.next;
            }
            return node;
        }

        void recycle(SensorEventNode node) {
            node.next = head;
            head = node;
        }
    }

    static class ShakeWindow {

        /**
         * Sensor event timestamps are in nanoseconds, so the 500 ms window and 250 ms span are
         * expressed in nanos.
         */
        private static final long WINDOW_NANOS = 500L * 1000 * 1000;

        private static final long MIN_SPAN_NANOS = 250L * 1000 * 1000;

        private static final int MIN_EVENTS = 4;

        private SensorEventNode head;

        private SensorEventNode tail;

        private int count;

        private int pressedCount;

        private final EventPool pool = new EventPool();

        void addEvent(long timestamp, boolean pressed) {
            // Old events drop out before the new one is counted.
            expire(timestamp - WINDOW_NANOS);
            SensorEventNode node = pool.obtain();
            node.timestamp = timestamp;
            node.pressed = pressed;
            node.next = null;
            if (tail != null) {
                tail.next = node;
            }
            tail = node;
            if (head == null) {
                head = node;
            }
            ++count;
            if (pressed) {
                ++pressedCount;
            }
        }

        void clear() {
            while (head != null) {
                SensorEventNode node = head;
                head = node.next;
                pool.recycle(node);
            }

            tail = null;
            count = 0;
            pressedCount = 0;
        }

        void expire(long timestamp) {
            // Expiry stops once fewer than four events remain, so a sparse stream keeps events
            // past the 500 ms cutoff and count never falls below three here.
            while (count >= MIN_EVENTS && head != null && timestamp - head.timestamp > 0L) {
                SensorEventNode node = head;
                if (node.pressed) {
                    --pressedCount;
                }
                --count;
                head = node.next;
                if (head == null) {
                    tail = null;
                }
                pool.recycle(node);
            }
        }

        List getEvents() {
            List events = new ArrayList();
            for (SensorEventNode node = head; node != null; node = node.next) {
                events.add(node);
            }
            return events;
        }

        /**
         * Needs a span of at least 250 ms and at least (count>>1)+(count>>2) pressed events, which
         * is three quarters rounded down: 4 events need 3, and 10 events need 5+2=7.
         */
        boolean isShaking() {
            return tail != null
             && head != null
             && tail.timestamp - head.timestamp >= MIN_SPAN_NANOS
             && pressedCount >= ((count >> 1) + (count >> 2));
        }
    }

    private final ShakeWindow window = new ShakeWindow();

    private OnShakeListener listener;

    private int threshold = DEFAULT_THRESHOLD;

    public void setListener(OnShakeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        boolean pressed = exceedsThreshold(event);
        long timestamp = event.timestamp;
        window.addEvent(timestamp, pressed);

        if (window.isShaking()) {
            // Clearing means the same motion must build a fresh 250 ms span before onShake can
            // fire again.
            window.clear();

            if (listener != null) {
                listener.onShake();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private boolean exceedsThreshold(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // Comparing squares avoids a square root. With the default of 13 the bound is 169, above
        // gravity alone (about 9.8 squared, near 96), so a still device is not pressed. Example:
        // (10, 8, 3) gives 100+64+9 = 173 > 169.
        return x * x + y * y + z * z > threshold * threshold;
    }
}
