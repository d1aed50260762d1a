/*
 * Draws whatever its OverlayDrawer paints onto the given canvas, after the normal View drawing;
 * with no drawer set it draws only as a plain View.
 */
package com.lanviza.screenshot;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.lanviza.OverlayDrawer;

public class OverlayView extends View {

    private OverlayDrawer drawer;

    public OverlayView(Context context) {
        super(context);
    }

    public void setDrawer(OverlayDrawer drawer) {
        this.drawer = drawer;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawer != null) {
            drawer.drawTo(canvas);
        }
    }

}
