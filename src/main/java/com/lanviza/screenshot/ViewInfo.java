/*
 * Bundles a label, a view and a bounding rectangle, all set by the constructor only.
 * findAdditionalViews fills it with screen-space bounds for the views it reports separately.
 */
package com.lanviza.screenshot;

import android.graphics.Rect;
import android.view.View;

/**
 * Data class representing a view info
 */
public class ViewInfo {

    private String label;
    private Rect bounds;
    private View view;

    public ViewInfo(String description, View view, Rect bounds) {
        this.bounds = bounds;
        this.label = description;
        this.view = view;
    }

    public String getLabel() {
        return label;
    }

    public Rect getBounds() {
        return bounds;
    }

    public View getView() {
        return view;
    }
}
