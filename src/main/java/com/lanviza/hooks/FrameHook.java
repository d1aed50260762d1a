package com.lanviza.hooks;

import com.lanviza.events.EventManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Upload traffic of the recording: frames and bytes reported since the last sample.
 */
public class FrameHook extends Hook {

    private int frames = 0;
    private long bytes = 0;

    public FrameHook(EventManager events) {
        super(events, 4);
    }

    /**
     * Called while run may be reading, so both methods are synchronized.
     */
    public synchronized void reportFrame(int type, int size) {
        frames++;
        bytes += size;
    }

    @Override
    public synchronized void run() {
        // Counters reset before reporting. Three frames of 1000 bytes give frames 3 and bytes 3000
        // once, then nothing until more frames arrive.
        if (frames > 0) {
            Map m = new HashMap(2);
            m.put("frames", frames);
            m.put("bytes", bytes);
            frames = 0;
            bytes = 0;
            report(m);
        }
    }
}
