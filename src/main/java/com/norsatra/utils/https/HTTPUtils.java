package com.norsatra.utils.https;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Hands RestClient a fresh HttpClient for each request.
 */
public class HTTPUtils {

    /**
     * The default client registers both the http and the https scheme, so one client serves either.
     */
    public static HttpClient getNewHttpClient(boolean isHttps) {
        return new DefaultHttpClient();
    }
}
