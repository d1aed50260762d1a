package com.lanviza.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lanviza.FeedbackPayload;
import com.lanviza.example.InstrumentedExampleActivity;
import com.lanviza.screenshot.CaptureCallback;
import com.lanviza.screenshot.Frame;
import com.lanviza.screenshot.ScreenshotCapturer;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.nio.ShortBuffer;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

import standin.SdkServer;

import static com.norsatra.AppTestCase.await;
import static com.norsatra.AppTestCase.field;
import static org.junit.Assert.assertEquals;

public class GlAndSurfaceTest extends BootstrapFixture {

    /** The holder and the GL handed to the forwarders come back wrapped; draw counts reach the server. */
    @Test
    public void forwardersWrapHolderAndGlAndFrameRatesCarryDrawCounts() throws Exception {
        ActivityController<InstrumentedExampleActivity> app = launch();
        await(() -> Bootstrap.getInstance().getSession() != null);

        Bitmap surface = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // lockCanvas returns a canvas over surface; every other holder call returns null.
        SurfaceHolder own = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("lockCanvas") ? new Canvas(surface) : null);
        SurfaceView view = new SurfaceView(app.get());
        // Bootstrap returns a wrapping holder in place of the app's own.
        SurfaceHolder holder = Bootstrap.onSurfaceViewCreated(view, own);
        Canvas canvas = holder.lockCanvas();
        canvas.drawColor(Color.RED);
        holder.unlockCanvasAndPost(canvas);
        // Drawing through the wrapper still reaches the app's surface.
        assertEquals(Color.RED, surface.getPixel(4, 4));
        Bitmap screenshot = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        Bootstrap.onSurfaceViewOnDraw(view, new Canvas(screenshot));
        // The frame posted through the wrapper can be drawn again into a screenshot canvas.
        assertEquals(Color.RED, screenshot.getPixel(4, 4));

        // the frame-rate task runs at any moment: a last frame makes its last report cover the draws
        GL10 ownGl = (GL10) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{GL10.class}, (proxy, method, args) -> null);
        Bootstrap.onGlSurfaceChanged(ownGl, 8, 8);
        GL10 gl = Bootstrap.onGlSurfaceDraw(null, ownGl);
        // 9 vertices as triangles make 3 triangles. The 6 indices below make 2 more: 5 triangles
        // in 2 draw calls.
        gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 9);
        gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, ShortBuffer.allocate(6));
        // A second frame, so the reports hold 2 frames.
        Bootstrap.onGlSurfaceDraw(null, ownGl);
        // The frame-rate task has reported and reset its count.
        await(() -> (int) field(Bootstrap.getInstance(), "frameCount") == 0);
        app.pause().stop();
        // The counts can be spread over several reports, so the test waits for their totals.
        await(() -> sum("fps") == 2);
        assertEquals(2, sum("drawCalls"));
        assertEquals(5, sum("triangles"));
    }

    /** A frame read from GL is sent once, a frame submitted after it is sent as submitted, and the feedback screenshot of the read frame is the same each time. */
    @Test
    public void glFrameSentOnceThenSubmittedFrameAndFeedbackScreenshotStable() throws Exception {
        launch();
        await(() -> !server.calls(SdkServer.SCREENSHOT).isEmpty());
        ScreenshotCapturer recorder = (ScreenshotCapturer) field(Bootstrap.getInstance(), "recorder");
        // With the recorder paused and no capture running, the screenshot count stays put, and
        // only the two frames below add to it.
        recorder.setPaused(true);
        await(() -> !(boolean) field(recorder, "capturing"));
        int sent = server.calls(SdkServer.SCREENSHOT).size();

        int[] glPixels = new int[16 * 16];
        Arrays.fill(glPixels, 0xff0000ff); // red, as GL reads RGBA bytes
        ((CaptureCallback) field(field(recorder, "frameCapturer"), "callback")).onFrameRead(new Frame(glPixels, 16, 16), 1);
        await(() -> server.calls(SdkServer.SCREENSHOT).size() == sent + 1);
        Bitmap green = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        recorder.submitFrame(green);
        await(() -> server.calls(SdkServer.SCREENSHOT).size() == sent + 2);
        // JPEG shifts exact values, so only the dominant channel is compared.
        assertEquals(Color.RED, dominant(server.calls(SdkServer.SCREENSHOT).get(sent).body));
        assertEquals(Color.GREEN, dominant(server.calls(SdkServer.SCREENSHOT).get(sent + 1).body));

        FeedbackPayload session = Bootstrap.getInstance().getSession();
        assertEquals(Color.RED, session.createBitmap().getPixel(8, 8));
        // A second call must give the same read frame.
        assertEquals(Color.RED, session.createBitmap().getPixel(8, 8));
    }

    /** Red, green or blue: the strongest channel of an uploaded JPEG's middle pixel. */
    private static int dominant(byte[] jpeg) {
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        int c = image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
        int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
        // Ties fall through to green or blue.
        return r > g && r > b ? Color.RED : g > b ? Color.GREEN : Color.BLUE;
    }

    private int sum(String key) {
        // Adds one key across every report of that event type, since a single report may hold only
        // part of the counts.
        return server.events(11).stream().mapToInt(e -> e.optJSONObject("data").optInt(key)).sum();
    }
}
