package com.weather.radar.forecast.localdaily.views.listeners;

/**
 * Unlock-bar callbacks of the lock screen: a completed slide closes it, a touch keeps the pager
 * from taking over the drag.
 */
public interface UnlockHandler {
    void finishService();

    void disallowPagerTouchIntercept();
}
