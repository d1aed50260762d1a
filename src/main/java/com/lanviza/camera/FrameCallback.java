package com.lanviza.camera;

import android.graphics.Bitmap;

public interface FrameCallback {
    public void onFrame(long timestamp, Bitmap bitmap);
}
