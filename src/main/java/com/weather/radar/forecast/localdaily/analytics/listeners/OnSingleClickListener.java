package com.weather.radar.forecast.localdaily.analytics.listeners;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that ignores clicks coming within a short interval of the last accepted one, so a
 * double tap opens a screen only once.
 */
public abstract class OnSingleClickListener implements View.OnClickListener {
    private static final long MIN_CLICK_INTERVAL = 600;
    private long lastClickTime = 0;

    public abstract void onSingleClick(View v);

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < MIN_CLICK_INTERVAL) {
            return;
        }
        lastClickTime = now;
        onSingleClick(v);
    }
}
