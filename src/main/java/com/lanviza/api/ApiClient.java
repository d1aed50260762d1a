/*
 * Sends requests to a single base URL, with each public send method choosing a method name from
 * StringTable and taking one of three routes. send builds "baseUrl?method=name" and passes form
 * params to HttpClient.executeRequest. sendWithMethod puts the name into the params and posts to
 * the bare base URL. sendCompressed and sendImage post a raw byte body through sendEntity, with
 * their arguments carried in the query string. Each request creates its own HttpClient, so the
 * only state shared between calls is the final baseUrl.
 */
package com.lanviza.api;

import android.util.Log;

import com.lanviza.StringTable;
import com.lanviza.http.HttpClient;
import com.lanviza.http.RequestParams;
import com.lanviza.http.ResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;

public class ApiClient {

    public static final int CODE_SESSION_START = 101;
    public static final int CODE_SESSION_END = 100;
    public static final int CODE_UPLOAD = 107;
    public static final int CODE_EVENT = 119;
    public static final int CODE_VERSION = 2;

    private static final String KEY_BUILD = "build";
    private static final String KEY_SESSION_TOKEN = "sessionToken";
    private static final String KEY_DATA = "data";

    public final String baseUrl;

    public ApiClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * The "?" is appended unconditionally, so baseUrl must not carry its own query string; with
     * baseUrl "B" and method "m" the result is "B?method=m".
     */
    private String buildUrl(String method) {
        return baseUrl + "?method=" + method;
    }

    /**
     * Values are concatenated as they are, so build and sessionToken must already be safe to place
     * in a query string.
     */
    private String buildUrlWithSession(String method, String build, String sessionToken) {
        return baseUrl + "?method=" + method + "&build=" + build + "&sessionToken=" + sessionToken;
    }

    public void send(String url, RequestParams params, ResponseHandler callback) {
        send(url, params, callback, null);
    }

    /**
     * The url argument is a method name, not a URL, and buildUrl wraps it; a null timeout leaves
     * the HttpClient default in place.
     */
    public void send(String url, RequestParams params, ResponseHandler callback, Integer timeout) {
        HttpClient client = new HttpClient();
        if (timeout != null) {
            client.setTimeout(timeout);
        }
        String fullUrl = buildUrl(url);
        client.executeRequest(fullUrl, params, callback);
    }

    /**
     * Here method holds the complete request URL; the content type is always application/json.
     */
    private void postEntity(String method, HttpEntity posted, ResponseHandler callback) {
        new HttpClient().sendEntity(null, method, posted, "application/json", callback);
    }

    /**
     * Adds the "method" argument to the params and sends them to the base URL.
     *
     * @param method   name of request
     * @param params   name/value pairs of the request
     * @param callback response handler
     */
    private void sendWithMethod(String method, RequestParams params, ResponseHandler callback) {
        // This mutates the caller's params object, and the server reads the method name from the
        // params rather than from the query string.
        params.put("method", method);

        new HttpClient().execute(baseUrl, params, callback);
    }

    public void sendWithTimeout(RequestParams params, ResponseHandler callback) {
        // This is the only route that sets a timeout, passing 30000 to HttpClient.setTimeout.
        send(StringTable.TIMED_METHOD, params, callback, 30000);
    }

    public void sendUpload(RequestParams params, ResponseHandler callback) {
        send(StringTable.UPLOAD_METHOD, params, callback);
    }

    public void sendCompressed(String build, String sessionToken, String data, ResponseHandler callback) {
        // The body will be compressed bytes, so build and token are moved into the query string.
        String url = buildUrlWithSession(StringTable.COMPRESSED_METHOD, build, sessionToken);
        try {
            byte[] compressed = gzip(data.getBytes("UTF-8"));
            ByteArrayEntity entity = new ByteArrayEntity(compressed);
            postEntity(url, entity, callback);
        } catch (Throwable t) {
            RequestParams params = new RequestParams();
            params.put(KEY_BUILD, build);
            params.put(KEY_SESSION_TOKEN, sessionToken);
            params.put(KEY_DATA, data);
            // send takes the method name and builds the URL itself; build and token travel as params.
            send(StringTable.COMPRESSED_METHOD, params, callback);
        }
    }

    /**
     * Gzips supplied data.
     *
     * @param data data to gzip
     * @return gzipped data
     * @throws IOException if any error occur during read/write
     */
    private byte[] gzip(byte[] data) throws IOException {
        // Sizing the buffer to the input length is only a starting capacity, and the buffer grows
        // if the output needs more room.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
        GZIPOutputStream gzip = new GZIPOutputStream(bos);
        gzip.write(data);
        // close must run before toByteArray because it finishes deflation and writes the gzip
        // trailer; reading earlier would return a truncated stream.
        gzip.close();
        byte[] compressed = bos.toByteArray();
        bos.close();
        return compressed;
    }

    public void sendSessionInfo(RequestParams params, ResponseHandler callback) {
        send(StringTable.SESSION_INFO_METHOD, params, callback);
    }

    public void sendAppInfo(RequestParams params, ResponseHandler callback) {
        send(StringTable.APP_INFO_METHOD, params, callback);
    }

    /**
     * Uses the session-info method and, unlike the compressed fallback, sends no build value.
     */
    public void sendData(String data, String sessionToken, ResponseHandler callback) {
        RequestParams r = new RequestParams();
        r.put("sessionToken", sessionToken);
        r.put("data", data);

        sendSessionInfo(r, callback);
    }

    public void sendEvents(RequestParams params, ResponseHandler callback) {
        send(StringTable.EVENTS_METHOD, params, callback);
    }

    /**
     * With params {a=1}, the URL becomes buildUrl(EVENTS_METHOD) followed by "&a=1", entries are
     * appended in map iteration order, and the body is the raw image sent as image/jpeg.
     */
    public void sendImage(Map<String, String> params, byte[] image, ResponseHandler callback) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(buildUrl(StringTable.EVENTS_METHOD));
        ByteArrayEntity entity = new ByteArrayEntity(image);

        for (String key : params.keySet()) {
            urlBuilder.append('&').append(key).append('=').append(params.get(key));
        }

        new HttpClient().sendEntity(null, urlBuilder.toString(), entity, "image/jpeg", callback);
    }

    public void sendCrashReport(RequestParams params, ResponseHandler callback) {
        send(StringTable.CRASH_REPORT_METHOD, params, callback);
    }

    public void sendFeedback(RequestParams params, ResponseHandler callback) {
        Log.d("TESTFAIRYSDK", "Sending feedback to:  " + baseUrl);
        send(StringTable.FEEDBACK_METHOD, params, callback);
    }

    public void sendVideo(RequestParams params, ResponseHandler callback) {
        send(StringTable.VIDEO_METHOD, params, callback);
    }

    public void sendScreenshot(RequestParams params, ResponseHandler callback) {
        send(StringTable.SCREENSHOT_METHOD, params, callback);
    }

    public void sendLogs(RequestParams params, ResponseHandler callback) {
        send(StringTable.LOGS_METHOD, params, callback);
    }

    public void sendMetrics(RequestParams params, ResponseHandler callback) {
        send(StringTable.METRICS_METHOD, params, callback);
    }

    public void sendConfig(RequestParams params, ResponseHandler callback) {
        // This is the only caller of sendWithMethod.
        sendWithMethod(StringTable.CONFIG_METHOD, params, callback);
    }

}
