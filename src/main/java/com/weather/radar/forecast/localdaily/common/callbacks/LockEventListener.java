package com.weather.radar.forecast.localdaily.common.callbacks;

/**
 * Callback with no arguments, so an implementer has to read any state it needs from elsewhere.
 */
public interface LockEventListener {
  void onUpdate();
}
