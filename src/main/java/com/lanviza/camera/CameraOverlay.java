package com.lanviza.camera;

import android.content.Context;

/**
 * Each show opens a new camera capture inside the overlay, and hide stops it and releases the
 * camera.
 */
public class CameraOverlay extends OverlayBase {
    private CameraCapture capture;
    private final FrameCallback frameListener;

    public CameraOverlay(Context context, FrameCallback frameCallback) {
        super(context);

        frameListener = frameCallback;
    }

    @Override
    public void show(Context context) {
        if ( capture == null ) {
            capture = new CameraCapture(context, frameListener);
            capture.start(context);
            // start comes before attach, which needs the SurfaceView that start creates.
            capture.attach(this);
        }

        super.show(context);
    }

    @Override
    public void hide(Context context) {
        if ( capture != null ) {
            capture.stop();
            capture = null;
        }

        super.hide(context);
    }
}
