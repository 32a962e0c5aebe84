package com.weather.radar.forecast.localdaily.views.listeners;

import android.view.View;

/**
 * Click callback for the lock-screen pages: the clicked view and whether the overlay should close.
 */
public interface ActionHandler {
    void onViewClick(View view, boolean state);
}
