package com.weather.radar.forecast.localdaily.k0.callbacks.lock;

/**
 * The only callback here is onLock, and it takes no arguments.
 */
public interface AnalyticsListener {
  void onLock();
}
