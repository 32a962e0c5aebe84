package com.weather.radar.forecast.localdaily.interfaces.listeners;

/**
 * Display callbacks of a weather page; redraws the clock on the minute tick.
 */
public interface ClockDisplay {
    void updateClock();
}
