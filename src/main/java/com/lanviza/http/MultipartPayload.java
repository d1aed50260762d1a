package com.lanviza.http;

import org.apache.http.entity.AbstractHttpEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A multipart/form-data body built in memory: text fields and file parts, closed after the part
 * marked last.
 */
public class MultipartPayload extends AbstractHttpEntity {

    /**
     * The boundary comes from the creation time and must not occur in any part's content, because
     * no part is scanned for it.
     */
    private final String boundary = "----lanviza" + System.currentTimeMillis();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private boolean closed = false;

    public MultipartPayload() {
        setContentType("multipart/form-data; boundary=" + boundary);
    }

    public void addPart(String key, String value) {
        // Key and value are written as given, so they must not contain a double quote or CRLF.
        // addPart("a", "1") writes: --boundary, CRLF, the Content-Disposition line with name "a",
        // a blank line, 1, CRLF.
        write("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key + "\"\r\n\r\n" + value + "\r\n");
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public void addFilePart(String key, String fileName, InputStream stream, boolean isLast) {
        addFilePart(key, fileName, stream, "application/octet-stream", isLast);
    }

    public void addFilePart(String key, String fileName, InputStream stream, String contentType, boolean isLast) {
        write("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key + "\"; filename=\"" + fileName
                + "\"\r\nContent-Type: " + contentType + "\r\n\r\n");
        try {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            stream.close();
        } catch (IOException e) {
            // the part is sent with what could be read
        }
        write("\r\n");
        // Parts added after this one would follow the closing delimiter, so only the final part
        // may pass true.
        if (isLast) {
            write("--" + boundary + "--\r\n");
            closed = true;
        }
    }

    private void write(String text) {
        out.write(text.getBytes(StandardCharsets.UTF_8), 0, text.getBytes(StandardCharsets.UTF_8).length);
    }

    private byte[] body() {
        // Closes the body on first use when no part was marked last. Later calls return the same
        // bytes, so length and content agree and the entity can be sent again.
        if (!closed) {
            write("--" + boundary + "--\r\n");
            closed = true;
        }
        return out.toByteArray();
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public long getContentLength() {
        // Copies the whole body on every call. The length is exact because everything is in
        // memory.
        return body().length;
    }

    @Override
    public InputStream getContent() {
        return new ByteArrayInputStream(body());
    }

    @Override
    public void writeTo(OutputStream stream) throws IOException {
        stream.write(body());
    }

    @Override
    public boolean isStreaming() {
        return false;
    }
}
