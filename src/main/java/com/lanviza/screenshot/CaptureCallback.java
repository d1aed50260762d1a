/*
 * Receives ViewCapturer's output: frames read from an OpenGL surface with the read time, bitmaps
 * with their view tree, and wrapped surface holders.
 */
package com.lanviza.screenshot;

import android.graphics.Bitmap;
import android.view.SurfaceHolder;

import com.lanviza.util.ViewNode;

import java.util.List;

public interface CaptureCallback {
    void onFrameRead(Frame frame, long captureTimeMillis);

    void onBitmapWithViews(Bitmap bitmap, ViewNode viewNode, List additionalViews);

    void onBitmap(Bitmap bitmap, ViewNode viewNode);

    SurfaceHolder wrapHolder(SurfaceHolder existingHolder);
}
