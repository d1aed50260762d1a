package com.lanviza;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.text.InputType;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.lanviza.screenshot.CaptureCallback;
import com.lanviza.screenshot.Frame;
import com.lanviza.screenshot.ViewCapturer;
import com.lanviza.util.ViewNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** What the screenshots of both hubs draw of the view tree (ViewCapturer). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewCaptureTest {

    /**
     * The capturer reports each capture to one of two callbacks, and both record the bitmap, so
     * results holds one entry per capture in order.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Bitmap> results = new ArrayList<>();
    private final ViewCapturer capturer = new ViewCapturer(new CaptureCallback() {
        public void onFrameRead(Frame frame, long captureTimeMillis) { }
        public void onBitmapWithViews(Bitmap bitmap, ViewNode viewNode, List views) { results.add(bitmap); }
        public void onBitmap(Bitmap bitmap, ViewNode viewNode) { results.add(bitmap); }
        public SurfaceHolder wrapHolder(SurfaceHolder existingHolder) { return null; }
    });

    /** Numeric passwords are hidden, other variations are not; a draw that throws still puts the text back. */
    @Test
    public void passwordsHiddenWhileDrawnAndRestoredAfterAFailedDraw() {
        // Slot i holds the text color field i had when it was drawn during the capture.
        int[] drawnColors = new int[2];
        FrameLayout root = new FrameLayout(context);
        EditText pin = field(root, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, drawnColors, 0);
        field(root, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT, drawnColors, 1);
        capture(root);
        // The numeric password drew transparent while the web-edit field kept black, so only the
        // password variation was hidden.
        assertEquals(Color.TRANSPARENT, drawnColors[0]);
        assertEquals(Color.BLACK, drawnColors[1]);

        // Index 0 puts this view first in drawing order, so the capture's draw throws before
        // either field is drawn.
        root.addView(new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                throw new IllegalStateException("broken view");
            }
        }, 0);
        capture(root);
        // The failed draw is still reported once, with a null bitmap.
        assertNull(results.get(1));
        // After the throw the password field has its visible color back.
        assertEquals(Color.BLACK, pin.getCurrentTextColor());
    }

    private EditText field(FrameLayout root, int inputType, int[] drawnColors, int index) {
        EditText text = new EditText(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                // Read before super draws, so it is the color the capture saw.
                drawnColors[index] = getCurrentTextColor();
                super.onDraw(canvas);
            }
        };
        text.setInputType(inputType);
        text.setText("1234");
        text.setTextColor(Color.BLACK);
        root.addView(text);
        return text;
    }

    /** A GL surface whose GL thread cannot take the read: the capture ends instead of waiting for ever. */
    @Test
    public void glSurfaceThatCannotBeReadDoesNotHangTheCapture() throws Exception {
        FrameLayout root = new FrameLayout(context);
        root.addView(new GLSurfaceView(context));
        // Capturing on its own thread lets the join bound the wait to 5 seconds instead of hanging
        // the test.
        Thread drawing = new Thread(() -> capture(root));
        drawing.start();
        drawing.join(5000);
        assertFalse("capture still waiting for the GL read", drawing.isAlive());
        // Even though the GL read cannot happen, the capture still delivers one result.
        assertEquals(1, results.size());
    }

    private void capture(FrameLayout root) {
        // An exact 200x200 measure and layout gives the views a size, so the capture has something
        // to draw.
        root.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 200, 200);
        capturer.capture(root, new HashSet(), null);
    }
}
