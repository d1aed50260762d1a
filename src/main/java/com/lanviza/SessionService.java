package com.lanviza;

import java.util.HashMap;
import java.util.Map;

public class SessionService {

    private static SessionService c = new SessionService();

    private HashMap a = new HashMap();
    private int b = 0;

    public static SessionService getInstance () {
        return c;
    }

    /**
     * Ids come from a counter starting at 0. Each map gets a new id, and removed ids are never
     * handed out again.
     */
    public int startFeedback (Map info) {
        int id;
        synchronized (this) {
            id = b++;
        }
        a.put (id, info);

        return id;
    }

    /**
     * Returns null for an id never issued or already removed.
     */
    public HashMap a (int sessionId) {
        return (HashMap) a.get (sessionId);
    }

    public void cancelFeedback (Integer sessionId) {
        a.remove (sessionId);
    }

    public int b () {
        return a.size ();
    }
}
