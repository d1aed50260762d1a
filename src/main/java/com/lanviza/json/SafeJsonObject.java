/*
 * Extends org.json's JSONObject so that each put overload catches JSONException instead of
 * throwing it. When the call succeeds, each overload returns what the superclass put returns. When
 * the library rejects the pair, for instance a NaN or infinite double, nothing is stored and null
 * is returned. A chained call on that result then throws NullPointerException.
 */
package com.lanviza.json;

import org.json.JSONException;
import org.json.JSONObject;

public class SafeJsonObject extends JSONObject {

    @Override
    public JSONObject put(java.lang.String name, boolean value) {
        JSONObject p = null;
        try {
            p = super.put(name, value);
        } catch (JSONException e) {
        }
        return p;
    }

    @Override
    public JSONObject put(java.lang.String name, double value) {
        JSONObject p = null;
        try {
            p = super.put(name, value);
        } catch (JSONException e) {
        }
        return p;
    }

    @Override
    public JSONObject put(java.lang.String name, int value) {
        JSONObject p = null;
        try {
            p = super.put(name, value);
        } catch (JSONException e) {
        }
        return p;
    }

    @Override
    public JSONObject put(java.lang.String name, long value) {
        JSONObject p = null;
        try {
            p = super.put(name, value);
        } catch (JSONException e) {
        }
        return p;
    }

    @Override
    public JSONObject put(java.lang.String name, java.lang.Object value) {
        JSONObject p = null;
        try {
            p = super.put(name, value);
        } catch (JSONException e) {
        }
        return p;
    }
}
