package com.weather.radar.forecast.localdaily.k0.callbacks.update;

/**
 * Callback with no arguments, so an implementer has to read any state it needs from elsewhere.
 */
public interface LockEventListener {
  void onUpdate();
}
