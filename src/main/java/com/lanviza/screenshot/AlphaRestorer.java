/*
 * Records a view's alpha when constructed and writes that saved value back when restore is called.
 */
package com.lanviza.screenshot;

import android.view.View;

public class AlphaRestorer implements Restorable {

    private View view;
    private float alpha;

    public AlphaRestorer(View view) {
        this.view = view;
        this.alpha = view.getAlpha();
    }

    @Override
    public void restore() {
        view.setAlpha(this.alpha);
    }

}
