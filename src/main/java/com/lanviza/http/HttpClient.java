package com.lanviza.http;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts requests on a background thread and reports to the handler (see AsyncRequest).
 */
public class HttpClient {

    /**
     * One pool is shared by all clients, with no bound on threads. Daemon threads keep pending
     * requests from holding the JVM open at exit.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "lanviza-http");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * In milliseconds. Used for both the connect and the read timeout of requests sent after it is
     * set.
     */
    private int timeout = 10000;

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Posts the params, as a form or multipart body, to the url.
     */
    public void executeRequest(String url, RequestParams params, ResponseHandler handler) {
        sendEntity(null, url, params.toHttpEntity(), null, handler);
    }

    public void execute(String url, RequestParams params, ResponseHandler handler) {
        executeRequest(url, params, handler);
    }

    /**
     * Posts the entity to the url; context is not used and may be null.
     */
    public void sendEntity(Object context, String url, HttpEntity entity, String contentType, ResponseHandler handler) {
        // Each request gets its own client, so no connection is shared between requests.
        DefaultHttpClient client = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(client.getParams(), timeout);
        HttpConnectionParams.setSoTimeout(client.getParams(), timeout);
        HttpPost post = new HttpPost(url);
        post.setEntity(entity);
        // With no contentType, the entity's own content type is sent.
        if (contentType != null) {
            post.setHeader("Content-Type", contentType);
        }
        // Returns at once. The handler hears the outcome from AsyncRequest on a pool thread, not
        // on the caller's thread.
        executor.submit(new AsyncRequest(client, new BasicHttpContext(), post, handler));
    }
}
