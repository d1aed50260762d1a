/*
 * Process-wide singleton that gives each info map the next int ID, starting at 0, and stores it in
 * a map for later lookup, count or removal.
 */
package com.lanviza;

import java.util.HashMap;
import java.util.Map;

public class SessionService {

    private static SessionService instance = new SessionService();

    private HashMap feedbacks = new HashMap();
    private int nextId = 0;

    public static SessionService getInstance () {
        return instance;
    }

    public int startFeedback (Map info) {
        int id;
        synchronized (this) {
            // Only the counter increment is guarded, so two callers never get the same ID.
            id = nextId++;
        }
        feedbacks.put (id, info);

        return id;
    }

    public HashMap getFeedback (int feedbackId) {
        // Returns null for an unknown or cancelled ID.
        return (HashMap) feedbacks.get (feedbackId);
    }

    public void cancelFeedback (Integer feedbackId) {
        feedbacks.remove (feedbackId);
    }

    public int getFeedbackCount () {
        return feedbacks.size ();
    }
}
