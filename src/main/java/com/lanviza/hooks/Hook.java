package com.lanviza.hooks;

import com.lanviza.Event;
import com.lanviza.events.EventManager;

import java.util.Map;

/**
 * A sampled source: each run reads it and adds an event of the hook's type when the sample
 * differs from the last one added.
 */
abstract class Hook implements Runnable {

    private final EventManager events;
    private final int type;
    private Map last;

    Hook(EventManager events, int type) {
        this.events = events;
        this.type = type;
    }

    /**
     * Samples are compared with Map.equals, so an unchanged sample adds no event. The first one
     * always does, since last starts null. Do not modify a sample after reporting it.
     */
    void report(Map sample) {
        if (!sample.equals(last)) {
            last = sample;
            events.addEvent(new Event(type, sample));
        }
    }
}
