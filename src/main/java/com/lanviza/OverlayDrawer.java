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
    private SurfaceHolder a;

    private static int b = 0;

    private Canvas c = null;
    private Canvas d = null;
    private Bitmap e = null;

    public OverlayDrawer(SurfaceHolder h) {
        a = h;
    }

    public void addCallback(Callback callback) {
        this.a.addCallback(callback);
    }

    public void removeCallback(Callback callback) {
        this.a.removeCallback(callback);
    }

    public boolean isCreating() {
        return this.a.isCreating();
    }

    public void setType(int type) {
        this.a.setType(type);
    }

    public void setFixedSize(int width, int height) {
        this.a.setFixedSize(width, height);
    }

    public void setSizeFromLayout() {
        this.a.setSizeFromLayout();
    }

    public void setFormat(int format) {
        this.a.setFormat(format);
    }

    public void setKeepScreenOn(boolean screenOn) {
        this.a.setKeepScreenOn(screenOn);
    }

    /**
     * Returns null when the surface cannot be locked. If the bitmap cannot be allocated, the
     * surface canvas is returned directly. Each lock allocates width*height*4 bytes, e.g.
     * 1080x1920 gives 8,294,400.
     */
    public Canvas lockCanvas() {
        c = this.a.lockCanvas();
        if (c == null) {
            return null;
        }
        try {
            e = Bitmap.createBitmap(c.getWidth(), c.getHeight(), Bitmap.Config.ARGB_8888);
            d = new Canvas(e);
            return d;
        } catch (Exception ex) {
            // fall back to the surface canvas
        } catch (OutOfMemoryError ome) {
            // fall back to the surface canvas
        }
        return c;
    }

    /**
     * The bitmap covers the whole canvas, not just the dirty rect.
     */
    public Canvas lockCanvas(Rect dirty) {
        c = this.a.lockCanvas(dirty);
        try {
            e = Bitmap.createBitmap(c.getWidth(), c.getHeight(), Bitmap.Config.ARGB_8888);
            d = new Canvas(e);
            return d;
        } catch (Exception ex) {
            // fall back to the surface canvas
        } catch (OutOfMemoryError ome) {
            // fall back to the surface canvas
        }

        return c;
    }

    public void unlockCanvasAndPost(Canvas canvas) {
        // An identity check shows which canvas the caller drew on. Offscreen content is copied at
        // the origin before the surface canvas is posted.
        if (canvas == d) {
            c.drawBitmap(e, new Matrix(), new Paint());
            this.a.unlockCanvasAndPost(c);
        } else {
            this.a.unlockCanvasAndPost(canvas);
        }
    }

    public Rect getSurfaceFrame() {
        return this.a.getSurfaceFrame();
    }

    public Surface getSurface() {
        return this.a.getSurface();
    }

    /**
     * Draws the last bitmap that was successfully created. Does nothing before the first
     * successful lock.
     */
    public void drawTo(Canvas bitmap) {
        if (e != null) {
            bitmap.drawBitmap(e, new Matrix(), new Paint());
        }
    }
}
