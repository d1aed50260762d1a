/*
 * Draws a view tree into a reused ARGB bitmap and hands it, with a ViewNode and any separately
 * reported views, to a CaptureCallback; failures are reported as onBitmap(null, null). Before
 * drawing, prepareForCapture temporarily alters the tree: it forces surfaces to draw, inserts
 * views above special surfaces, blanks sensitive text and hides secure views. It records each
 * change for restoreAll to undo after the draw. Overlays passed to capture go through the same
 * cycle at their screen position. Separately, attachGlReader queues one pixel read at a time on a
 * view's OpenGL event queue, guarded by busy.
 */
package com.lanviza.screenshot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.text.InputType;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanviza.OverlayDrawer;
import com.lanviza.StringTable;
import com.lanviza.util.ViewNode;
import com.lanviza.util.ViewUtils;

import java.lang.reflect.Field;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

public class ViewCapturer {

    /**
     * Collects Restorable changes in the order they were made; restoreAll undoes them in that same
     * order.
     */
    private static class RestoreList {
        public List items = new ArrayList();
    }

    /**
     * Reads the GL framebuffer into buffer, and because buffer wraps pixels, the Frame built from
     * pixels sees the read data. It needs a current EGL context on the thread that runs it, so it
     * is queued rather than called directly.
     */
    private class ReadPixelsTask implements Runnable {

        private final View view;
        private int[] pixels;
        private final IntBuffer buffer;
        // The size the pixels array was allocated for when the read was queued.
        private final int width, height;

        public ReadPixelsTask(View v, int[] pixels, IntBuffer buffer, int width, int height) {
            this.view = v;
            this.buffer = buffer;
            this.pixels = pixels;
            this.width = width;
            this.height = height;
        }

        @Override
        public void run() {

            final long startTime = System.currentTimeMillis();

            try {
                final EGL10 egl = (EGL10) EGLContext.getEGL();
                final GL10 gl = (GL10) egl.eglGetCurrentContext().getGL();
                // The size was fixed when the task was queued, so a later resize of the view
                // cannot make the read overrun the array.
                gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);

                final Frame frame = new Frame(pixels, width, height);

                // Covers only the read and Frame creation; the callback receives it as
                // captureTimeMillis.
                final long timeSpent = System.currentTimeMillis() - startTime;

                callback.onFrameRead(frame, timeSpent);
            } finally {
                // busy is reset only here, after the callback returns or the read fails, so
                // attachGlReader can then queue the next read.
                busy = false;
            }

        }

    }

    public interface Listener {
        void onCanvas(Canvas canvas, GLSurfaceView glView);
        void onBitmap(Bitmap bitmap, ViewNode viewNode);
        void onBitmapWithViews(Bitmap bitmap, ViewNode viewNode, List additionalViews);
    }

    /**
     * Zero alpha, fully transparent; used both to hide text and to clear the reused bitmap.
     */
    private static final int TRANSPARENT = Color.argb(0, 0, 0, 0);
    // Text password input type (class text with password variation)
    private static final int TRANSPARENT_INPUT_TYPE = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    private static final String UNITY_PLAYER_CLASS = "com.unity3d.player.UnityPlayer";

    /**
     * false hides only password-type TextViews; true hides every visible EditText instead.
     */
    private boolean editTextsOnly = false;
    private final CaptureCallback callback;

    public ViewCapturer(CaptureCallback callback) {
        this.callback = callback;
    }

    /**
     * Kept across captures while the view's size is unchanged, so the bitmap handed to the
     * callback is erased and redrawn by the next capture.
     */
    private Bitmap bitmap = null;

    /**
     * Volatile because attachGlReader sets it on its calling thread, and ReadPixelsTask clears it
     * on the thread that runs the queue.
     */
    private volatile boolean busy = false;

    /**
     * Each change made here is paired with a Restorable in the returned list, and callers must
     * pass that list to restoreAll after drawing, or the inserted views and hidden text stay in
     * the live UI.
     */
    private RestoreList prepareForCapture(View v, Set secureViewIds, CaptureCallback callback) {
        RestoreList restoreList = new RestoreList();
        ArrayList<SurfaceView> surfaceViews = ViewUtils.findViewsByClass(v, SurfaceView.class);
        for (SurfaceView surfaceView : surfaceViews) {

            // Force surface views to draw; restored afterwards
            if ( surfaceView.willNotDraw() ) {
                surfaceView.setWillNotDraw(false);
                // Registered only when the flag was set, so restoring it to true leaves surfaces
                // that already drew unchanged.
                WillNotDrawRestorer wndr = new WillNotDrawRestorer(surfaceView);
                restoreList.items.add(wndr);
            }

            //GLSurfaceView - OpenGL Surface
            ViewGroup parent = (ViewGroup) surfaceView.getParent();
            if (surfaceView instanceof GLSurfaceView) {
                int indexInParent = ViewUtils.indexInParent(surfaceView);

                // Index + 1 places the snapshot right after the surface in its parent, so it draws
                // over it at the same bounds. layout is called directly because v.draw runs before
                // any layout pass could size the new view.
                GlSurfaceSnapshotView surfaceSnapshotView = new GlSurfaceSnapshotView(surfaceView.getContext(), (GLSurfaceView) surfaceView);
                surfaceSnapshotView.layout(surfaceView.getLeft(), surfaceView.getTop(), surfaceView.getRight(), surfaceView.getBottom());
                surfaceSnapshotView.invalidate();
                surfaceSnapshotView.setWillNotDraw(false);
                parent.addView(surfaceSnapshotView, indexInParent + 1);

                ViewRemover vr = new ViewRemover(surfaceSnapshotView);
                restoreList.items.add(vr);
            }

            // Snapshot view without a GL source for surfaces of this class
            if(surfaceView.getClass().getName().equals(StringTable.SOURCELESS_SURFACE_CLASS)) {
                int indexInParent = ViewUtils.indexInParent(surfaceView);

                // With no source its onDraw returns straight away, so this view only takes the
                // slot above the surface during the draw.
                GlSurfaceSnapshotView surfaceSnapshotView = new GlSurfaceSnapshotView(surfaceView.getContext());
                surfaceSnapshotView.setSource(null);
                surfaceSnapshotView.layout(surfaceView.getLeft(), surfaceView.getTop(), surfaceView.getRight(), surfaceView.getBottom());
                parent.addView(surfaceSnapshotView, indexInParent + 1);
                surfaceSnapshotView.invalidate();

                ViewRemover vr = new ViewRemover(surfaceSnapshotView);
                restoreList.items.add(vr);
            }

            // The surface holder of these views is replaced by an OverlayDrawer,
            // whose contents are drawn by an OverlayView placed above the surface
            if(surfaceView.getClass().getName().equals(StringTable.OVERLAY_SURFACE_CLASS)) {
                // A wrapped holder is written into the surface's field and never restored, so
                // later captures find an OverlayDrawer already there and reuse it. With no drawer,
                // nothing is inserted.
                OverlayDrawer drawer = resolveDrawer(surfaceView, callback);
                if (drawer != null) {
                    int indexInParent = ViewUtils.indexInParent(surfaceView);
                    OverlayView overlayView = new OverlayView(surfaceView.getContext());
                    overlayView.setDrawer(drawer);
                    overlayView.layout(surfaceView.getLeft(), surfaceView.getTop(), surfaceView.getRight(), surfaceView.getBottom());
                    parent.addView(overlayView, indexInParent + 1);
                    overlayView.invalidate();
                    restoreList.items.add(new ViewRemover(overlayView));
                }
            }
        }

        if (! editTextsOnly) {

            ArrayList<TextView> allTextViews = ViewUtils.findViewsByClass(v, TextView.class);
            //HIDE TEXT VIEW
            for (TextView textView : allTextViews) {
                // Class and variation are compared whole: text, web and numeric passwords are
                // hidden, other variations are not.
                int inputType = (textView.getInputType() & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION));
                // Example: TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD |
                // TYPE_TEXT_FLAG_MULTI_LINE keeps only class and variation after masking and is
                // hidden, while TYPE_TEXT_VARIATION_VISIBLE_PASSWORD matches none and stays
                // readable. Invisible or gone fields are skipped.
                if ((inputType == TRANSPARENT_INPUT_TYPE || inputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                        || inputType == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD))
                        && textView.getVisibility() == View.VISIBLE) {
                    TextColorRestorer tcr = new TextColorRestorer(textView);
                    textView.setTextColor(TRANSPARENT); // Hide text
                    restoreList.items.add(tcr);
                }
            }

        }

        //HIDE EDIT TEXT
        if (editTextsOnly) {

            ArrayList<EditText> allEditTexts = ViewUtils.findViewsByClass(v, EditText.class);
            for (EditText editText : allEditTexts) {
                // Visible EditTexts are blanked whatever their input type.
                if (editText.getVisibility() == View.VISIBLE) {
                    TextColorRestorer tcr = new TextColorRestorer(editText);
                    editText.setTextColor(TRANSPARENT);
                    restoreList.items.add(tcr);
                }
            }

        }

        //HIDE BY RESOURCE ID
        for (Object object : secureViewIds) {
            // Each id must be an Integer; otherwise this cast throws, and capture reports
            // onBitmap(null, null).
            int secureViewId = (Integer) object;

            List<View> list = ViewUtils.findViewsById(v, secureViewId);
            for (View view : list) {
                // Hidden through alpha rather than visibility, so layout and the positions of
                // other views in the capture stay unchanged.
                AlphaRestorer ar = new AlphaRestorer(view);
                view.setAlpha(0); // hide by making transparent
                restoreList.items.add(ar);
            }

        }

        return restoreList;
    }

    /**
     * Reads the surface's holder field by reflection. If the holder is not yet an OverlayDrawer,
     * the callback's wrapHolder result is cast and stored back into the field. Any exception, such
     * as a missing field, a result that is not an OverlayDrawer, or the null callback that
     * drawOverlays passes, makes it return null.
     */
    private OverlayDrawer resolveDrawer(SurfaceView view, CaptureCallback callback) {
        OverlayDrawer drawer;
        try {
            Field holderField = view.getClass().getDeclaredField(StringTable.SURFACE_HOLDER_FIELD);
            holderField.setAccessible(true);

            Object holder = holderField.get(view);

            if (!(holder instanceof OverlayDrawer)) {
                Log.d("TESTFAIRYSDK", StringTable.HOLDER_WRAP_MESSAGE);
                drawer = (OverlayDrawer) callback.wrapHolder((SurfaceHolder) holder);
                holderField.set(view, drawer);
                Log.d("TESTFAIRYSDK", StringTable.HOLDER_WRAPPED_MESSAGE + holder);
            } else {
                drawer = (OverlayDrawer) holder;
            }
            holderField.setAccessible(false);
        }
        catch(Exception e) {
            drawer = null;
        }
        return drawer;
    }
    
    private void restoreAll(RestoreList restoreList) {
        for (Object item : restoreList.items) {
            Restorable r = (Restorable) item;
            r.restore();
        }
    }

    public void setEditTextsOnly(boolean editTextsOnly) {
        this.editTextsOnly = editTextsOnly;
    }

    /**
     * Searches only fields declared by the view's own class, not its superclasses, for one whose
     * type name equals GL_QUEUE_TYPE. If several match, the last one in the array is used.
     */
    public void attachGlReader(View v) {
        // Returns at once while a read is still queued or running, so at most one ReadPixelsTask
        // is pending.
        if(busy) {
            return;
        }

        ConcurrentLinkedQueue queue = null;
        Field[] fields = v.getClass().getDeclaredFields();
        for (Field field : fields) {

            String type = field.getType().getName();

            if(type.equals(StringTable.GL_QUEUE_TYPE)) {
                field.setAccessible(true);
                try {
                    Object value = field.get(v);
                    queue = (ConcurrentLinkedQueue) value;
                } catch (IllegalAccessException e) {
                    // ignore
                }
            }
        }

        // add our screenshot taking runnable to the opengl queue if available
        if(queue != null) {
            // Set before queueing so a second call cannot queue another read; if no queue field is
            // found, it stays false.
            busy = true;

            int width = v.getWidth(), height = v.getHeight();
            // One int per pixel: a 1080 by 1920 view needs 2,073,600 ints, about 8 MB. A
            // zero-sized view gives an empty array and a zero-sized read.
            int[] pix = new int[width*height];
            IntBuffer buf = IntBuffer.wrap(pix);
            buf.position(0);

            queue.add(new ReadPixelsTask(v, pix, buf, width, height));
        }
    }

    /**
     * Runs on the calling thread. overlays may be null; a null secureViewIds throws at its first
     * use and ends in onBitmap(null, null) through the catch below.
     */
    public void capture(View v, Set secureViewIds, List overlays) {
        try {
            // View.setAlpha, which hides secure views, exists only from API 11, so below that no
            // capture is made when secure ids are given.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && secureViewIds.size() > 0) {

                String message = "API<11 and secure-view-id is set, " +
                                 "won't be able to protected views. " +
                                 "Disabling screenshots";
                Log.v("TESTFAIRYSDK", message);
                callback.onBitmap(null, null);
                return;

            }

            // A view that has not been laid out has no size to draw into.
            if (v.getWidth() <= 0 || v.getHeight() <= 0) {
                callback.onBitmap(null, null);
                return;
            }

            // Example: a 1080x1920 bitmap is kept for a view of the same size, but after a
            // rotation to 1920x1080 it is dropped and recreated below.
            if (bitmap != null) {
                if (bitmap.getWidth() != v.getWidth() || bitmap.getHeight() != v.getHeight()) {
                    bitmap = null;
                }
            }

            if (bitmap == null) {
                try {
                    // ARGB_8888 uses 4 bytes per pixel, so 1080x1920 takes about 8.3 MB; running
                    // out of memory is reported as a null bitmap.
                    bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError oom) {
                    bitmap = null;
                    String message = StringTable.BITMAP_OOM_MESSAGE;
                    Log.e("TESTFAIRYSDK", message);
                    callback.onBitmap(null, null);
                    return;
                }
            }

            // Called before the erase and draw, so the inserted views and hidden text are in place
            // when v.draw runs.
            RestoreList restoreList = prepareForCapture(v, secureViewIds, callback);
            // A reused bitmap still holds the previous screenshot.
            bitmap.eraseColor(TRANSPARENT);
            Canvas c = new Canvas(bitmap);
            try {
                v.draw(c);
            } finally {
                // Restore, also when the draw throws
                restoreAll(restoreList);
            }

            // Draw overlays
            if (overlays != null) {
                // Drawn after the tree has been restored; each overlay gets its own prepare and
                // restore.
                drawOverlays(c, secureViewIds, overlays);
            }

            List additionalViews = findAdditionalViews(v);
            ViewNode viewNode = ViewUtils.buildViewNode(v, secureViewIds);

            callback.onBitmapWithViews(bitmap, viewNode, additionalViews);
        }
        catch (Exception ex) {
            Log.e("TESTFAIRYSDK", "Exception while drawing view tree", ex);
            callback.onBitmap(null, null);
        }

    }

    /**
     * Returns null when no view of ADDITIONAL_VIEW_CLASS exists, but an empty list when every
     * found view has zero measured size. Example: a 300 by 200 view at screen (40, 100) yields
     * Rect(40, 100, 340, 300).
     */
    private List findAdditionalViews(View v) {
        List<View> list = ViewUtils.findViewsByClassName(v, StringTable.ADDITIONAL_VIEW_CLASS);
        if (list.size() == 0) {
            return null;
        } else {
            ArrayList overlays = new ArrayList();

            for (View additionalView : list) {
                int width = additionalView.getMeasuredWidth();
                int height = additionalView.getMeasuredHeight();
                if (width > 0 && height > 0) {
                    int[] location = new int[2];
                    additionalView.getLocationOnScreen(location);
                    Rect rect = new Rect(location[0], location[1], location[0] + width, location[1] + height);
                    ViewInfo vi = new ViewInfo(StringTable.ADDITIONAL_VIEW_CLASS, additionalView, rect);
                    overlays.add(vi);
                }
            }

            return overlays;
        }
    }

    /**
     * Each overlay is translated to its screen position before drawing. Example: an overlay at
     * screen (0, 1200) draws with translation (0, 1200) and lands at that offset in the bitmap.
     * The last matrix stays set on the canvas after the loop.
     */
    private void drawOverlays(Canvas c, Set secureViewIds, List overlays) {
        int[] screenCoords = new int[2];
        Matrix matrix = new Matrix();
        for (Object overlay : overlays) {
            // Items must be Views; getId is autoboxed to match the Integer ids in the set.
            View overlayView = (View) overlay;

            // Secure views are not drawn
            if (secureViewIds.contains(overlayView.getId())) {
                continue;
            }

            overlayView.getLocationOnScreen(screenCoords);

            matrix.setTranslate(screenCoords[0], screenCoords[1]);
            c.setMatrix(matrix);

            // Secure views, password text and surfaces inside the overlay are handled as in the
            // main tree, then undone right after its draw.
            RestoreList restoreList = prepareForCapture(overlayView, secureViewIds, null);
            try {
                overlayView.draw(c);
            } finally {
                restoreAll(restoreList);
            }
        }
    }

}
