/*
 * Wraps a GL10 so that glDrawArrays and glDrawElements are forwarded to the inner GL and then
 * tallied in a DrawStats supplied by the caller. The caller owns the stats and clears them with
 * reset.
 */
package com.lanviza.gl;

import java.nio.Buffer;

import javax.microedition.khronos.opengles.GL10;

public class CountingGL10 extends WrappedGL10 {
    private DrawStats stats;

    public CountingGL10(GL10 inner, DrawStats stats) {
        super(inner);
        this.stats = stats;
    }

    @Override
    public void glDrawArrays(int mode, int first, int count) {
        super.glDrawArrays(mode, first, count);
        stats.drawCalls++;
        if (mode == GL10.GL_TRIANGLES) {
            // Triangles are counted as count / 3 for GL_TRIANGLES only, so a count of 10 adds 3.
            // Other modes add only a draw call.
            stats.triangles += count / 3;
        }
    }

    @Override
    public void glDrawElements(int mode, int count, int type, Buffer indices) {
        super.glDrawElements(mode, count, type, indices);
        stats.drawCalls++;
        if (mode == GL10.GL_TRIANGLES) {
            stats.triangles += count / 3;
        }
    }

    public static class DrawStats {
        public int drawCalls;
        public int triangles;

        public void reset() {
            drawCalls = triangles = 0;
        }
    }
}
