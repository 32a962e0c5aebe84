package com.weather.radar.forecast.localdaily.radar.base;

/**
 * Base interface that our mViews will implement.
 */
public interface MvpView {
}
