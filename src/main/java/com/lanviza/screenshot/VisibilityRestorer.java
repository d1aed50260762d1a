/*
 * Captures a view's visibility at construction and sets the view back to that saved value on
 * restore.
 */
package com.lanviza.screenshot;

import android.view.View;

public class VisibilityRestorer implements Restorable {

    private View view;
    private int visibility;

    public VisibilityRestorer(View view) {
        this.view = view;
        this.visibility = view.getVisibility();
    }

    @Override
    public void restore() {
        view.setVisibility(visibility);
    }

}
