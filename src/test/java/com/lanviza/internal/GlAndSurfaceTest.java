package com.lanviza.internal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lanviza.example.InstrumentedExampleActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

import static com.norsatra.AppTestCase.await;
import static com.norsatra.AppTestCase.field;
import static org.junit.Assert.assertEquals;

public class GlAndSurfaceTest extends BootstrapFixture {

    /** Job 8: the holder and the GL handed to the forwarders come back wrapped; draw counts reach the server. */
    @Test
    public void forwardersWrapHolderAndGlAndFrameRatesCarryDrawCounts() throws Exception {
        ActivityController<InstrumentedExampleActivity> app = launch();
        await(() -> Bootstrap.getInstance().getSession() != null);

        Bitmap surface = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        SurfaceHolder own = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("lockCanvas") ? new Canvas(surface) : null);
        SurfaceView view = new SurfaceView(app.get());
        SurfaceHolder holder = Bootstrap.onSurfaceViewCreated(view, own);
        Canvas canvas = holder.lockCanvas();
        canvas.drawColor(Color.RED);
        holder.unlockCanvasAndPost(canvas);
        assertEquals(Color.RED, surface.getPixel(4, 4));
        Bitmap screenshot = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        Bootstrap.onSurfaceViewOnDraw(view, new Canvas(screenshot));
        assertEquals(Color.RED, screenshot.getPixel(4, 4));

        // the frame-rate task runs at any moment: a last frame makes its last report cover the draws
        GL10 ownGl = (GL10) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{GL10.class}, (proxy, method, args) -> null);
        Bootstrap.onGlSurfaceChanged(ownGl, 8, 8);
        GL10 gl = Bootstrap.onGlSurfaceDraw(null, ownGl);
        gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 9);
        gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, ShortBuffer.allocate(6));
        Bootstrap.onGlSurfaceDraw(null, ownGl);
        await(() -> (int) field(Bootstrap.getInstance(), "frameCount") == 0);
        app.pause().stop();
        await(() -> sum("fps") == 2);
        assertEquals(2, sum("drawCalls"));
        assertEquals(5, sum("triangles"));
    }

    private int sum(String key) {
        return server.events(11).stream().mapToInt(e -> e.optJSONObject("data").optInt(key)).sum();
    }
}
