package com.lanviza.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.lanviza.util.BitmapUtils;
import com.lanviza.util.PreviewDecoder;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Opens the front camera and shows a small preview. It hands out about one decoded frame per
 * second through FrameCallback.
 */
public class CameraCapture {
    private SurfaceView surfaceView;
    private FrameCallback frameCallback;
    private int cameraId = -1;
    private Camera camera = null;
    private byte[] buffer = null;
    private boolean frameReady = false;
    private int orientation = 0;
    private ViewGroup container;
    private WindowManager windowManager;
    private FrameTask frameTask = new FrameTask();
    private SurfaceCallback surfaceCallback = new SurfaceCallback();
    private Timer timer;
    private int previewWidth = 0;
    private int previewHeight = 0;

    private static final int MAX_SIZE = 75;

    public CameraCapture(Context context, FrameCallback frameCallback) {
        this.frameCallback = frameCallback;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * start() must run first so surfaceView exists before it is added; when it could not open the
     * camera there is no view to add. Repeat calls do not add the view or timer twice.
     */
    public void attach(ViewGroup parent) {
        if (container == null && surfaceView != null) {
            container = parent;
            container.addView(surfaceView);
        }

        if (timer == null) {
            timer = new Timer();
            // A cancelled task cannot be scheduled again, so each timer gets a new one.
            frameTask = new FrameTask();
            // Re-queues the single preview buffer each second. This throttles frame delivery.
            timer.schedule(frameTask, 0l, 1000l);
        }
    }

    public void detach() {
        if (container != null && surfaceView != null) {
            container.removeView(surfaceView);
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        container = null;
    }

    public void stop() {
        detach();
        releaseCamera();
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }

        frameReady = false;
    }

    public void start(Context context) {
        openCamera(context);
    }

    private void openCamera(Context context) {
        try {
            // This is -1 when the device has no front-facing camera.
            cameraId = findFrontCamera();

            Log.v("TESTFAIRYSDK", "Found front camera at " + cameraId);

            camera = Camera.open(cameraId);

            Camera.Parameters params = camera.getParameters();

            Log.v("TESTFAIRYSDK", "Params: " + params.getPictureSize().width + " x " + params.getPictureSize().height);

            int lowestWidth = 0, lowestHeight = 0;
            // Picks the supported preview size with the smallest pixel area. The first entry seeds
            // the search.
            for (Camera.Size size : params.getSupportedPreviewSizes()) {

                if (lowestWidth == 0 || (size.width * size.height < lowestWidth * lowestHeight)) {
                    lowestWidth = size.width;
                    lowestHeight = size.height;
                }

                Log.v("TESTFAIRYSDK", "+ Supported " + "" + size.width + "x" + size.height);
            }

            previewWidth = lowestWidth;
            previewHeight = lowestHeight;

            for (int[] fpsRange : params.getSupportedPreviewFpsRange()) {
                Log.v("TESTFAIRYSDK", "Preview rates: " + fpsRange[0] / 1000 + " to " + fpsRange[1] / 1000);
            }

            Log.v("TESTFAIRYSDK", "Picked up lowest resolution of " + lowestWidth + "x" + lowestHeight);

            params.setPreviewSize(lowestWidth, lowestHeight);

            camera.setParameters(params);

            surfaceView = new SurfaceView(context);

            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(surfaceCallback);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            // set orientation of embedded preview display
            orientation = computeOrientation(cameraId);

            Log.d("TESTFAIRYSDK", "Using displayOrientation=" + orientation);

            camera.setDisplayOrientation(orientation);
            int width = lowestWidth, height = lowestHeight;

            // At 90 or 270 degrees the preview shows rotated, so width and height swap for the
            // on-screen size.
            if (orientation == 90 || orientation == 270) {
                width = lowestHeight;
                height = lowestWidth;
            }

            // Fits the longer side to MAX_SIZE while keeping the aspect ratio. Example: 176x144
            // turned to 144x176 gives aspect 0.818, so the size becomes 61x75. At density 2.0 that
            // is 122x150 pixels.
            if (width > MAX_SIZE || height > MAX_SIZE) {
                float aspect = (float) width / height;

                if (aspect >= 1.0) {
                    width = MAX_SIZE;
                    height = (int) (MAX_SIZE / aspect);
                } else {
                    height = MAX_SIZE;
                    width = (int) (MAX_SIZE * aspect);
                }
            }

            float density = context.getResources().getDisplayMetrics().density;

            Log.d("TESTFAIRYSDK", "Using " + density + " dpi => " + (int) (width * density) + "x" + (int) (height * density));

            surfaceHolder.setFixedSize((int) (width * density), (int) (height * density));

            // Allows three bytes per pixel, more than the 1.5 of the default NV21 preview format.
            buffer = new byte[lowestWidth * lowestHeight * 3];
            // Only this one buffer is handed to the camera. After a frame fills it, no more frames
            // arrive until FrameTask returns it.
            camera.addCallbackBuffer(buffer);

            FrameProcessor frameProcessor = new FrameProcessor(frameCallback);
            camera.setPreviewCallbackWithBuffer(frameProcessor);
        } catch (Exception exc) {
            Log.e("TESTFAIRYSDK", "Exception", exc);
        }
    }

    private int computeOrientation(int cameraId) {
        int degrees = 0;
        int rotation = windowManager.getDefaultDisplay().getRotation();

        Log.d("TESTFAIRYSDK", "Camera surface changed, new rotation = " + rotation);

        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result;

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera example: sensor orientation 270 at rotation 0 gives 270, and mirroring
            // turns that into 90.
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else { // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }

        return result;
    }

    /**
     * Returns the buffer only after the last frame was handled, so frames never pile up.
     */
    private class FrameTask extends TimerTask {
        @Override
        public void run() {
            if (frameReady) {
                if (camera != null) {
                    frameReady = false;
                    camera.addCallbackBuffer(buffer);
                }
            }
        }
    }

    private class FrameProcessor implements Camera.PreviewCallback {
        private final FrameCallback frameCallback;
        private int pixels[] = null;

        public FrameProcessor(FrameCallback frameCallback) {
            this.frameCallback = frameCallback;
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Frames that arrive after releaseCamera() are dropped.
            if (CameraCapture.this.camera != null) {
                try {
                    long timestamp = System.currentTimeMillis();

                    int width = camera.getParameters().getPreviewSize().width;
                    int height = camera.getParameters().getPreviewSize().height;
                    int size = width * height;

                    // The pixel array is reused while the preview size stays the same.
                    if (pixels == null || pixels.length != size) {
                        pixels = new int[size];
                    }

                    PreviewDecoder.decode(pixels, data, width, height);

                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

                    Bitmap alignedBitmap = bitmap;

                    if (orientation != 0) {
                        // Rotates back by the display orientation so the frame handed on is
                        // upright.
                        alignedBitmap = BitmapUtils.rotate(bitmap, 360 - orientation);
                    }

                    frameCallback.onFrame(timestamp, alignedBitmap);

                } catch (Exception exc) {
                    Log.e("TESTFAIRYSDK", "Exception", exc);
                }

                // This is set even when decoding failed, so FrameTask still returns the buffer and
                // capture goes on.
                frameReady = true;
            }
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {

        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            try {
                Log.v("TESTFAIRYSDK", "surfaceChanged " + "camera=" + camera + " width=" + width + " height=" + height);

                if (camera == null) {
                    Log.e("TESTFAIRYSDK", "Camera not initialized, returning");
                    return;
                }

                Log.d("TESTFAIRYSDK", "Starting preview");

                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (Exception exc) {
                Log.e("TESTFAIRYSDK", "Exception", exc);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    }

    /**
     * Returns the first front-facing camera, or -1 if there is none.
     */
    private int findFrontCamera() {
        int cameraId = -1;

        Camera.CameraInfo info = new Camera.CameraInfo();
        int numCameras = Camera.getNumberOfCameras();

        for (int i = 0; i < numCameras; i++) {
            Camera.getCameraInfo(i, info);

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            }
        }

        return cameraId;
    }
}
