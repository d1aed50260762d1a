package com.lanviza.camera;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class OverlayBase extends FrameLayout {
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    /**
     * These are static so every overlay reopens where the last one was dragged.
     */
    private static int lastX = 0, lastY = 0;
    private int width;
    private int height;

    public OverlayBase(Context context) {
        super(context);

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // This fixed size is used only to centre the overlay under the finger while dragging.
        width = 144;
        height = 176;
    }

    private WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // The window takes no key focus, and touches outside it go to the windows behind.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.format = PixelFormat.TRANSLUCENT;

        params.x = lastX;
        params.y = lastY;

        return params;
    }

    public void show(Context context) {
        try {
            layoutParams = createLayoutParams();
            // Errors are logged and ignored, for example when this overlay window type is not
            // permitted.
            windowManager.addView(this, layoutParams);
        } catch (Throwable t) {
            Log.e("TESTFAIRYSDK", "Minor exception, ignored", t);
        }
    }

    public void hide(Context context) {
        try {
            layoutParams = null;
            windowManager.removeView(this);
        } catch (Throwable t) {
            Log.e("TESTFAIRYSDK", "Minor exception, ignoring", t);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (layoutParams != null) {
            int x = (int) event.getRawX() - width / 2;
            int y = (int) event.getRawY() - height / 2;

            // Negative positions are clamped to the screen edge for layout, but the unclamped
            // values are kept for the next show.
            layoutParams.x = Math.max(x, 0);
            layoutParams.y = Math.max(y, 0);

            windowManager.updateViewLayout(this, layoutParams);

            lastX = x;
            lastY = y;
        }

        return super.onTouchEvent(event);
    }
}
