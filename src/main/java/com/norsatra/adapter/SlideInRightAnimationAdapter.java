package com.norsatra.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Interpolator;

/**
 * Slides each bound row in from the right edge of the screen.
 */
public class SlideInRightAnimationAdapter extends AnimationAdapter {

    public SlideInRightAnimationAdapter(RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter) {
        super(adapter);
    }

    @Override
    protected void animate(View view, boolean animate, int duration, Interpolator interpolator) {
        if (animate) {
            view.setTranslationX(view.getResources().getDisplayMetrics().widthPixels);
            view.animate().translationX(0f).setDuration(duration).setInterpolator(interpolator).start();
        } else {
            view.setTranslationX(0f);
        }
    }
}
