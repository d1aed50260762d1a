/*
 * Holds request parameters, a raw body and a response handler together in final fields set once by
 * the constructor.
 */
package com.lanviza.screenshot;

import java.util.Map;

import com.lanviza.http.ResponseHandler;

public class RequestData {

    public final Map params;
    public final byte[] body;
    public final ResponseHandler callback;

    public RequestData(Map params, byte[] body, ResponseHandler callback) {
        this.params = params;
        this.body = body;
        this.callback = callback;
    }

}
