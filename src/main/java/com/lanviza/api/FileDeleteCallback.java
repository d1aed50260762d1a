/*
 * Response handler that deletes a file once its request succeeds, after the base success handling
 * has run.
 */
package com.lanviza.api;

import com.lanviza.http.ResponseHandler;

import java.io.File;

public class FileDeleteCallback extends ResponseHandler {
    private String filePath;

    public FileDeleteCallback(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public void onSuccess(String data) {
        super.onSuccess(data);
        try {
            // The delete result is ignored, so a file that cannot be deleted remains.
            new File(filePath).delete();
        } catch (Exception t) {
        }
    }
}
