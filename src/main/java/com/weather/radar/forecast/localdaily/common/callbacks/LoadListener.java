package com.weather.radar.forecast.localdaily.common.callbacks;

/**
 * Callback with no arguments; onLoad carries no result, so a listener reads state itself.
 */
public interface LoadListener {
  void onLoad();
}
