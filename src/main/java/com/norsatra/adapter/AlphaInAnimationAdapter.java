package com.norsatra.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Interpolator;

/**
 * Fades each bound row in from transparent.
 */
public class AlphaInAnimationAdapter extends AnimationAdapter {

    public AlphaInAnimationAdapter(RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter) {
        super(adapter);
    }

    @Override
    protected void animate(View view, boolean animate, int duration, Interpolator interpolator) {
        if (animate) {
            view.setAlpha(0f);
            view.animate().alpha(1f).setDuration(duration).setInterpolator(interpolator).start();
        } else {
            view.setAlpha(1f);
        }
    }
}
