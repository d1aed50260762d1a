package com.lanviza;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * One recorded event: a type code, the time it was made and its data, sent in the "events" array
 * of a batch.
 */
public class Event {

    private final int type;
    /**
     * This is set when the object is built, not when toJson runs, so "ts" is the creation time in
     * epoch milliseconds.
     */
    private final long timestamp = System.currentTimeMillis();
    private JSONObject data;

    public Event(int type) {
        this(type, (JSONObject) null);
    }

    public Event(int type, Map data) {
        this(type, data == null ? null : new JSONObject(data));
    }

    public Event(int type, JSONObject data) {
        this.type = type;
        this.data = data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", type);
        json.put("ts", timestamp);
        // Without data, the "data" key is left out rather than sent as null.
        if (data != null) {
            json.put("data", data);
        }
        return json;
    }
}
