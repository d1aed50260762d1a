package com.lanviza.screenshot;

import android.graphics.Bitmap;
import android.view.SurfaceHolder;

import com.lanviza.util.ViewNode;

import java.util.List;

/**
 * Receives capture results; onBitmap(null, null) marks a capture that produced nothing.
 */
public interface CaptureCallback {
    void onFrameRead(Frame frame, long l);

    void onBitmapWithViews(Bitmap bitmap, ViewNode viewNode, List viewnodes);

    void onBitmap(Bitmap bitmap, ViewNode viewnode);

    /**
     * ViewCapturer casts the returned holder to OverlayDrawer.
     */
    SurfaceHolder wrapHolder(SurfaceHolder h);
}
