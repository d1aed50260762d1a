package com.lanviza.screenshot;

import java.util.Map;

import com.lanviza.http.ResponseHandler;

/**
 * Fields are final, but the map and byte array are stored as passed, not copied.
 */
public class RequestData {

    public final Map headers;
    public final byte[] body;
    public final ResponseHandler config;

    public RequestData(Map headers, byte[] body, ResponseHandler config) {
        this.headers = headers;
        this.body = body;
        this.config = config;
    }

}
