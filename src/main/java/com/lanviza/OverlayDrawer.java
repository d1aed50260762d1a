/*
 * Wraps another SurfaceHolder and passes most calls straight through to it. lockCanvas() locks the
 * real surface, then hands back a canvas over a new ARGB_8888 bitmap of the same size.
 * unlockCanvasAndPost() copies that bitmap onto the locked surface canvas before posting it. The
 * last bitmap stays in a field, so drawTo() can repaint the latest frame elsewhere. Each lock must
 * be followed by its unlock, since surfaceCanvas, bitmapCanvas and bitmap carry state between the
 * two calls.
 */
package com.lanviza;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * SurfaceHolder wrapper that hands out an offscreen bitmap canvas and copies it to the real
 * surface on post. This keeps the latest frame available to drawTo(Canvas).
 */
public class OverlayDrawer implements SurfaceHolder {

    /**
     * The wrapped original holder.
     */
    private SurfaceHolder holder;

    private static int b = 0;

    /**
     * Canvas locked from the wrapped holder, kept until unlockCanvasAndPost() posts it.
     */
    private Canvas surfaceCanvas = null;
    private Canvas bitmapCanvas = null;
    private Bitmap bitmap = null;

    public OverlayDrawer(SurfaceHolder h) {
        holder = h;
    }

    public void addCallback(Callback callback) {
        this.holder.addCallback(callback);
    }

    public void removeCallback(Callback callback) {
        this.holder.removeCallback(callback);
    }

    public boolean isCreating() {
        return this.holder.isCreating();
    }

    public void setType(int type) {
        this.holder.setType(type);
    }

    public void setFixedSize(int width, int height) {
        this.holder.setFixedSize(width, height);
    }

    public void setSizeFromLayout() {
        this.holder.setSizeFromLayout();
    }

    public void setFormat(int format) {
        this.holder.setFormat(format);
    }

    public void setKeepScreenOn(boolean screenOn) {
        this.holder.setKeepScreenOn(screenOn);
    }

    public Canvas lockCanvas() {
        surfaceCanvas = this.holder.lockCanvas();
        if (surfaceCanvas == null) {
            return null;
        }
        try {
            // A new bitmap is made on every lock. A 1080x1920 surface needs 1080*1920*4 =
            // 8,294,400 bytes.
            bitmap = Bitmap.createBitmap(surfaceCanvas.getWidth(), surfaceCanvas.getHeight(), Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);
            return bitmapCanvas;
        } catch (Exception ex) {
            // fall back to the surface canvas
        } catch (OutOfMemoryError ome) {
            // fall back to the surface canvas
        }
        // When allocation fails, the caller draws straight onto the surface.
        return surfaceCanvas;
    }

    public Canvas lockCanvas(Rect dirty) {
        // If this returns null, getWidth() throws a NullPointerException, the catch takes it, and
        // null is returned.
        surfaceCanvas = this.holder.lockCanvas(dirty);
        try {
            bitmap = Bitmap.createBitmap(surfaceCanvas.getWidth(), surfaceCanvas.getHeight(), Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);
            return bitmapCanvas;
        } catch (Exception ex) {
            // fall back to the surface canvas
        } catch (OutOfMemoryError ome) {
            // fall back to the surface canvas
        }

        return surfaceCanvas;
    }

    public void unlockCanvasAndPost(Canvas canvas) {
        // The reference comparison decides whether the offscreen bitmap has to be copied first.
        if (canvas == bitmapCanvas) {
            // The identity matrix draws the bitmap at the origin at full size.
            surfaceCanvas.drawBitmap(bitmap, new Matrix(), new Paint());
            this.holder.unlockCanvasAndPost(surfaceCanvas);
        } else {
            this.holder.unlockCanvasAndPost(canvas);
        }
    }

    public Rect getSurfaceFrame() {
        return this.holder.getSurfaceFrame();
    }

    public Surface getSurface() {
        return this.holder.getSurface();
    }

    public void drawTo(Canvas canvas) {
        if (bitmap != null) {
            // Does nothing until a lock has created a bitmap.
            canvas.drawBitmap(bitmap, new Matrix(), new Paint());
        }
    }
}
