package com.lanviza.internal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lanviza.example.InstrumentedExampleActivity;
import com.lanviza.gl.CountingGL10.DrawStats;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

import static org.junit.Assert.assertEquals;

public class GlAndSurfaceTest extends BootstrapFixture {

    /** Job 8: the holder and the GL handed to the forwarders come back wrapped; draw counts reach the server. */
    @Test
    public void forwardersWrapHolderAndGlAndFrameRatesCarryDrawCounts() throws Exception {
        ActivityController<InstrumentedExampleActivity> app = launch();
        waitFor("session start", () -> Bootstrap.getInstance().getSession() != null);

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

        GL10 ownGl = (GL10) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{GL10.class}, (proxy, method, args) -> null);
        Bootstrap.onGlSurfaceChanged(ownGl, 8, 8);
        GL10 gl = Bootstrap.onGlSurfaceDraw(null, ownGl);
        gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 9);
        gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, ShortBuffer.allocate(6));
        DrawStats stats = (DrawStats) field(Bootstrap.getInstance(), "glStats");
        waitFor("a frame-rate report", () -> stats.drawCalls == 0);
        app.pause().stop();

        waitFor("the frame-rate event", () -> !server.events(11).isEmpty());
        JSONObject fps = server.events(11).get(0).getJSONObject("data");
        assertEquals(1, fps.getInt("fps"));
        assertEquals(2, fps.getInt("drawCalls"));
        assertEquals(5, fps.getInt("triangles"));
    }
}
