package com.lanviza.screenshot;

import java.util.Map;

import com.lanviza.http.ResponseHandler2;

/**
 * Fields are final, but the map and byte array are stored as passed, not copied.
 */
public class RequestData {

    public final Map headers;
    public final byte[] body;
    public final ResponseHandler2 config;

    public RequestData(Map headers, byte[] body, ResponseHandler2 config) {
        this.headers = headers;
        this.body = body;
        this.config = config;
    }

}
