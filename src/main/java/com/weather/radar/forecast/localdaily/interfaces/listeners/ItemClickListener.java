package com.weather.radar.forecast.localdaily.interfaces.listeners;

import android.view.View;

/**
 * Item click callback shared by the list adapters and the screens that host them.
 */
public interface ItemClickListener {
    void onItemClick(View v, int position, boolean longClick);
}
