/*
 * Collects text fields and stream uploads for an HTTP request and turns them into a request body.
 * Text values and stream parts are kept in two separate concurrent maps, each keyed by field name.
 * toHttpEntity builds a multipart body when at least one stream part is present, and a URL-encoded
 * form body otherwise. toString gives a short readable summary in which stream parts show as FILE
 * instead of their content.
 */
package com.lanviza.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class RequestParams {
    /**
     * The character set for both the form entity and toUrlEncodedString; it is static, so every
     * instance shares it.
     */
    private static String charset = "UTF-8";
    /**
     * Raw maps: textParams maps String to String and fileParts maps String to FilePart.
     * ConcurrentHashMap rejects null keys and values, which is why put and putStream skip nulls
     * instead of inserting them.
     */
    protected ConcurrentHashMap textParams;
    protected ConcurrentHashMap fileParts;

    public RequestParams() {
        initMaps();
    }

    /**
     * Copies each entry of map with keys and values cast to String, so a non-String entry throws
     * ClassCastException. An entry with a null value is skipped by put.
     */
    public RequestParams(Map map) {
        initMaps();
        Iterator params = map.entrySet().iterator();

        while (params.hasNext()) {
            Map.Entry entry = (Map.Entry) params.next();
            this.put((String) entry.getKey(), (String) entry.getValue());
        }

    }

    public RequestParams(String key, String value) {
        initMaps();
        this.put(key, value);
    }

    /**
     * A null key or value is ignored without error, and a repeated key replaces the earlier value.
     * The same key can exist in fileParts at the same time.
     */
    public void put(String key, String value) {
        if (key != null && value != null) {
            this.textParams.put(key, value);
        }

    }

    /**
     * The file is opened here, so a missing file fails at this call with FileNotFoundException and
     * not later when the entity is built. The file's own name becomes the part's file name.
     */
    public void putFile(String key, File file) throws FileNotFoundException {
        this.putStream(key, new FileInputStream(file), file.getName());
    }

    public void putStream(String key, InputStream stream) {
        this.putStream(key, stream, (String) null);
    }

    public void putStream(String key, InputStream stream, String fileName) {
        this.putStream(key, stream, fileName, (String) null);
    }

    /**
     * A null key or stream is ignored. fileName and contentType may be null; they are handled when
     * the entity is built.
     */
    public void putStream(String key, InputStream stream, String fileName, String contentType) {
        if (key != null && stream != null) {
            this.fileParts.put(key, new FilePart(stream, fileName, contentType));
        }

    }

    /**
     * Removes the key from both maps, because one name may be present both as text and as a
     * stream.
     */
    public void remove(String key) {
        this.textParams.remove(key);
        this.fileParts.remove(key);
    }

    /**
     * Keys and values are not URL-encoded, so the result is only for display. ConcurrentHashMap
     * does not keep insertion order. Example: text a=1 plus stream f gives "a=1&f=FILE", though
     * the pairs may come out in a different order.
     */
    public String toString() {
        StringBuilder result = new StringBuilder();
        Iterator params = this.textParams.entrySet().iterator();

        Map.Entry entry;
        while (params.hasNext()) {
            entry = (Map.Entry) params.next();
            if (result.length() > 0) {
                result.append("&");
            }

            result.append((String) entry.getKey());
            result.append("=");
            result.append((String) entry.getValue());
        }

        params = this.fileParts.entrySet().iterator();

        while (params.hasNext()) {
            entry = (Map.Entry) params.next();
            if (result.length() > 0) {
                result.append("&");
            }

            result.append((String) entry.getKey());
            result.append("=");
            result.append("FILE");
        }

        return result.toString();
    }

    public HttpEntity toHttpEntity() {
        HttpEntity entity = null;
        Iterator entries;
        // Any stream part forces a multipart body, and the text fields are then added as plain
        // parts before the streams.
        if (!this.fileParts.isEmpty()) {
            MultipartPayload multipartEntity = new MultipartPayload();
            entries = this.textParams.entrySet().iterator();

            Map.Entry entry;
            FilePart file;
            while (entries.hasNext()) {
                entry = (Map.Entry) entries.next();
                multipartEntity.addPart((String) entry.getKey(), (String) entry.getValue());
            }

            int current = 0;
            // This is the index of the last stream part. With three parts it is 2, so only the
            // part at index 2 is passed isLast true.
            int totalSize = this.fileParts.entrySet().size() - 1;

            // current advances on every entry, so isLast follows position in the map. putStream
            // never stores a null stream, so the check below skips nothing.
            for (entries = this.fileParts.entrySet().iterator(); entries.hasNext(); ++current) {
                entry = (Map.Entry) entries.next();
                file = (FilePart) entry.getValue();
                if (file.stream != null) {
                    boolean isLast = current == totalSize;
                    // Without a content type the overload that takes no type is used, and
                    // MultipartPayload decides the type.
                    if (file.contentType != null) {
                        multipartEntity.addFilePart((String) entry.getKey(), file.getFileName(), file.stream, file.contentType, isLast);
                    } else {
                        multipartEntity.addFilePart((String) entry.getKey(), file.getFileName(), file.stream, isLast);
                    }
                }
            }

            entity = multipartEntity;
        } else {
            try {
                // With no stream parts, the text fields become a URL-encoded form body in charset.
                // An empty textParams gives an empty form.
                entity = new UrlEncodedFormEntity(this.toNameValuePairs(), charset);
            } catch (UnsupportedEncodingException ex) {
                // If the charset is not supported, the stack trace is printed and the method
                // returns null.
                ex.printStackTrace();
            }
        }

        return entity;
    }

    private void initMaps() {
        this.textParams = new ConcurrentHashMap();
        this.fileParts = new ConcurrentHashMap();
    }

    protected List toNameValuePairs() {
        LinkedList params = new LinkedList();

        Map.Entry entry;
        // The pair is added in the for-update clause, which runs after the body has set entry, so
        // each text entry yields exactly one pair.
        for (Iterator entries = this.textParams.entrySet().iterator(); entries.hasNext(); params.add(new BasicNameValuePair((String) entry.getKey(), (String) entry.getValue()))) {
            entry = (Map.Entry) entries.next();
        }

        return params;
    }

    protected String toUrlEncodedString() {
        // Builds a query string from the same pairs as the form entity; stream parts are left out.
        return URLEncodedUtils.format(this.toNameValuePairs(), charset);
    }

    /**
     * Holds one stream together with its optional file name and content type.
     */
    private static class FilePart {
        public InputStream stream;
        public String fileName;
        public String contentType;

        public FilePart(InputStream stream, String fileName, String contentType) {
            this.stream = stream;
            this.fileName = fileName;
            this.contentType = contentType;
        }

        public String getFileName() {
            // A null name is replaced by "nofilename", so every multipart file part carries a
            // name.
            return this.fileName != null ? this.fileName : "nofilename";
        }
    }
}
