package com.norsatra.utils.https;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Hands RestClient a fresh HttpClient for each request.
 */
public class HTTPUtils {

    /**
     * The default client registers both the http and the https scheme, so one client serves either
     * kind of URL. It is a plain DefaultHttpClient on purpose: the platform's legacy
     * org.apache.http.conn.ssl and params classes share names with httpclient's, and the builder
     * API would reach for those.
     */
    public static HttpClient getNewHttpClient(boolean isHttps) {
        return new DefaultHttpClient();
    }
}
