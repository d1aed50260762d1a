/*
 * Saves a TextView's whole ColorStateList at construction, so restore brings back the color for
 * every state, not only the one showing when hidden.
 */
package com.lanviza.screenshot;

import android.content.res.ColorStateList;
import android.widget.TextView;

public class TextColorRestorer implements Restorable {
    
    private TextView textView;
    private ColorStateList textColors;
    
    public TextColorRestorer(TextView textView) {
        this.textView = textView;
        this.textColors = textView.getTextColors();
    }

    @Override
    public void restore() {
        textView.setTextColor(textColors);
    }
}
