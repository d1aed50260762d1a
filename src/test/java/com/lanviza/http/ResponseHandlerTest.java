package com.lanviza.http;

import android.app.Application;
import android.os.Looper;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a request's handler is told of a response: one result per response, whatever its body.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResponseHandlerTest {

    /**
     * Results from every handler in the order they were delivered.
     */
    private final List<String> results = new ArrayList<>();

    /** A 2xx response whose body breaks off while read gives one failure, not also a success. */
    @Test
    public void bodyCutOffGivesOneFailure() {
        // A length of -1 leaves the body length unknown, so the handler has to read until the
        // stream ends or fails.
        new Recording().handleResponse(response("text/plain", new InputStreamEntity(cutOff(), -1)));
        new RecordingBinary().handleResponse(response("image/png", new InputStreamEntity(cutOff(), -1)));
        // Runs whatever the handlers posted to the main looper, so their results are recorded
        // before the assert.
        shadowOf(Looper.getMainLooper()).idle();
        // The four bytes read before the break are not passed on: the failure carries no content.
        assertEquals(Arrays.asList("failure null", "failure null"), results);
    }

    /** An image response without a body is answered, as a success without bytes. */
    @Test
    public void imageResponseWithoutBodyIsAnswered() {
        // No entity at all, not even an empty one.
        new RecordingBinary().handleResponse(response("image/png", null));
        shadowOf(Looper.getMainLooper()).idle();
        // onSuccess gets null bytes, recorded here as "null".
        assertEquals(Arrays.asList("success null"), results);
    }

    /** A failure's body reaches onFailure as text, whether it was given as bytes or as text. */
    @Test
    public void failureBodyOfEitherTypeReachesOnFailure() {
        // A plain handler is given the failure body as bytes, and the binary one as a string.
        new Recording().sendFailureMessage(new IOException(), "busy".getBytes());
        new RecordingBinary().sendFailureMessage(new UnknownHostException(), "can't resolve host");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("failure busy", "failure can't resolve host"), results);
    }

    private static HttpResponse response(String contentType, InputStreamEntity entity) {
        // Status 200, so only the body can turn the response into a failure.
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        response.setHeader("Content-Type", contentType);
        response.setEntity(entity);
        return response;
    }

    /** A body whose connection drops after the first bytes. */
    private static InputStream cutOff() {
        return new InputStream() {
            private int sent;

            @Override
            public int read() throws IOException {
                // The comparison runs before the increment: reads 1 to 4 return 'x' and read 5
                // throws.
                if (sent++ < 4) {
                    return 'x';
                }
                throw new IOException("connection reset");
            }
        };
    }

    private class Recording extends ResponseHandler {
        @Override
        public void onSuccess(String content) {
            results.add("success " + content);
        }

        @Override
        public void onFailure(Throwable error, String content) {
            results.add("failure " + content);
        }
    }

    private class RecordingBinary extends BinaryResponseHandler {
        @Override
        public void onSuccess(byte[] binaryData) {
            // The guard keeps null bytes from reaching new String.
            results.add("success " + (binaryData == null ? null : new String(binaryData)));
        }

        @Override
        public void onFailure(Throwable error, String content) {
            results.add("failure " + content);
        }
    }
}
