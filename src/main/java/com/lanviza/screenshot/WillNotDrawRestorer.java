/*
 * Sets willNotDraw back to true; prepareForCapture registers it only for views where that flag was
 * set.
 */
package com.lanviza.screenshot;

import android.view.View;

public class WillNotDrawRestorer implements Restorable {

    private View view;

    public WillNotDrawRestorer(View view) {
        this.view = view;
    }

    @Override
    public void restore() {
        view.setWillNotDraw(true);
    }

}
