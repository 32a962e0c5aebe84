package com.weather.radar.forecast.localdaily.common.callbacks;

/**
 * The only callback here is onLock, and it takes no arguments.
 */
public interface AnalyticsListener {
  void onLock();
}
