package com.lanviza.hooks;

import com.lanviza.events.EventManager;
import com.lanviza.session.FeedbackTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * The screen the user acts on, as the session knows it, whenever it changes during a valid session.
 */
public class ActionHook extends Hook {

    private final FeedbackTracker tracker;

    public ActionHook(EventManager events, FeedbackTracker tracker) {
        super(events, 12);
        this.tracker = tracker;
    }

    @Override
    public void run() {
        // Outside a valid session, or with no screen name, nothing is reported. The last sample
        // then stays in place for the next comparison.
        if (tracker.isSessionValid() && tracker.getScreenName() != null) {
            Map m = new HashMap(1);
            m.put("screenName", tracker.getScreenName());
            report(m);
        }
    }
}
