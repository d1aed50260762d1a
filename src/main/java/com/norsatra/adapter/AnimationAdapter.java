package com.norsatra.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

/**
 * Wraps another RecyclerView adapter: rows are created, bound and counted by the wrapped one, and
 * each bound row is then animated by the subclass. With first-only set, a position animates only
 * the first time it is bound.
 */
public abstract class AnimationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private RecyclerView.Adapter mAdapter;
    private int mDuration = 300;
    private Interpolator mInterpolator = new LinearInterpolator();
    private int mLastPosition = -1;
    private boolean isFirstOnly = true;

    public AnimationAdapter(RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter) {
        mAdapter = adapter;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return mAdapter.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        mAdapter.onBindViewHolder(holder, position);
        boolean animate = !isFirstOnly || position > mLastPosition;
        mLastPosition = Math.max(mLastPosition, position);
        // The row is also reset when it does not animate, since a recycled view may still carry
        // the start state of an earlier animation.
        animate(holder.itemView, animate, mDuration, mInterpolator);
    }

    @Override
    public int getItemCount() {
        return mAdapter.getItemCount();
    }

    public void setFirstOnly(boolean firstOnly) {
        isFirstOnly = firstOnly;
    }

    public void setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    /**
     * Puts the row at the animation's start and animates it to its resting state, or, when
     * animate is false, just puts it at rest.
     */
    protected abstract void animate(View view, boolean animate, int duration, Interpolator interpolator);
}
