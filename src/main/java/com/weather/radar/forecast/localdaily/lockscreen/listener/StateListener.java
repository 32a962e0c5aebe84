package com.weather.radar.forecast.localdaily.lockscreen.listener;

/**
 * Lock-screen on/off state shared by the home screen and the navigation drawer; each tells the
 * other when the user switches it. source names where the switch happened (e.g. "LOCK_HOME").
 */
public interface StateListener {
    void onStateChanged(boolean isActive, String source);
}
