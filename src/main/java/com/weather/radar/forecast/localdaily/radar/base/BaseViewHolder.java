/*
 * Recycler view holder base: bindItem ignores its position argument and just calls the subclass's
 * bindData.
 */
package com.weather.radar.forecast.localdaily.radar.base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View view) {
        super(view);
    }

    protected abstract void bindData();

    public void bindItem(int position) {
        bindData();
    }

}
