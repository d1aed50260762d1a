package com.lanviza;

import android.graphics.Bitmap;

import com.lanviza.screenshot.Frame;
import com.lanviza.util.BitmapUtils;

/**
 * Label and description of a feedback plus an optional screenshot, held as a raw Frame or as a
 * Bitmap.
 */
public class FeedbackPayload {

    private String label, description;
    private Frame pixelBuffer;
    private Bitmap screenshot;

    /*
    * Public constructor
    *
    * @param label The label of Feedback
    * @param description The description of Feedback
    * */
    public FeedbackPayload(String label, String description) {
        this.label = label;
        this.description = description;
    }

    public String getLabel() {
        return this.label;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * The Frame takes precedence over the screenshot; returns null when neither is set.
     */
    public Bitmap createBitmap() {
        Bitmap bitmap = null;

        if (pixelBuffer != null) {
            // A copy is flipped, so the frame stays raw and every call builds the same bitmap.
            int[] flipped = BitmapUtils.flipVertically(pixelBuffer.getPixels().clone(), pixelBuffer.getWidth(), pixelBuffer.getHeight());
            bitmap = Bitmap.createBitmap(flipped, pixelBuffer.getWidth(), pixelBuffer.getHeight(), Bitmap.Config.ARGB_8888);
        } else if (screenshot != null) {
            bitmap = Bitmap.createBitmap(screenshot);
        }

        return bitmap;
    }

    public FeedbackPayload setScreenshot(Bitmap screenshot) {
        this.screenshot = screenshot;

        return this;
    }

    public void setFrame(Frame frame) {
        this.pixelBuffer = frame;
    }
}
