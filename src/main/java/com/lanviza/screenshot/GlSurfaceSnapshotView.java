package com.lanviza.screenshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.lanviza.util.BitmapUtils;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * Helper view placed above a GL surface, so that drawing the view tree onto a Canvas also includes
 * the pixels read on the GL thread.
 */
public class GlSurfaceSnapshotView extends GLSurfaceView {

    public interface Callback {

        void onBitmap(Bitmap bitmap);

        void onError(String message);
    }

    private final Object lock = new Object();
    private GLSurfaceView source;

    public GlSurfaceSnapshotView(Context context) {
        super(context);
    }

    public GlSurfaceSnapshotView(Context context, GLSurfaceView source) {
        super(context);
        this.source = source;
    }

    public void setSource(GLSurfaceView source) {
        this.source = source;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // A missing or zero-sized source has nothing to read, so the GL read and the wait below
        // are skipped.
        if(source == null || source.getWidth() <=0 || source.getHeight() <= 0) {
            return;
        }

        // Read the pixels on the GL thread and wait until they are drawn. done records the
        // callback, so one that runs before the wait below is not missed.
        final boolean[] done = {false};
        captureSurface(source, new Callback() {
            @Override
            public void onBitmap(Bitmap bitmap) {
                canvas.drawBitmap(bitmap, new Matrix(), new Paint());
                synchronized (lock) {
                    done[0] = true;
                    lock.notify();
                }
            }

            @Override
            public void onError(String message) {
                Log.d("TESTFAIRYSDK", message);
                synchronized (lock) {
                    done[0] = true;
                    lock.notify();
                }
            }
        });

        // Blocks the drawing thread until one of the callbacks has run, so the bitmap is on the
        // canvas before onDraw returns. An interrupt ends the wait without a bitmap.
        synchronized (lock) {
            try {
                while (!done[0]) {
                    lock.wait();
                }
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * The read is queued to the surface's GL thread, where its EGL context is current. Queuing
     * errors and a null bitmap go to onError, so the waiting draw is released either way.
     */
    private void captureSurface(final GLSurfaceView surface, final Callback cb) {
        try {
            surface.queueEvent(new Runnable() {
                @Override
                public void run() {
                    EGL10 egl = (EGL10) EGLContext.getEGL();
                    GL10 gl = (GL10) egl.eglGetCurrentContext().getGL();

                    Bitmap bitmap = BitmapUtils.readPixels(0, 0, surface.getWidth(), surface.getHeight(), gl);
                    if (bitmap == null) {
                        cb.onError("createBitmapFromGLSurface returned null");
                    } else {
                        cb.onBitmap(bitmap);
                    }
                }
            });
        } catch (Exception e) {
            cb.onError("drawGLSurfaceViewOnTheCanvas Exception, " + e.getMessage());
        } catch (OutOfMemoryError oom) {
            cb.onError("drawGLSurfaceViewOnTheCanvas OutOfMemoryError, " + oom.getMessage());
        }
    }

}
