/*
 * Detaches a view that was inserted for capture by removing it from its current parent ViewGroup.
 */
package com.lanviza.screenshot;

import android.view.View;
import android.view.ViewGroup;

public class ViewRemover implements Restorable {
    

    private View view;

    public ViewRemover(View view) {
        this.view = view;
    }

    @Override
    public void restore() {
        ((ViewGroup) view.getParent()).removeView(view);
    }
}
