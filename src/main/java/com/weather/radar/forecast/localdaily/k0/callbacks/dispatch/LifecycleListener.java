package com.weather.radar.forecast.localdaily.k0.callbacks.dispatch;

/**
 * Callbacks dispatched by {@link ListenerRegistry}.
 */

public interface LifecycleListener {
  /**
   * Each method is called in registration order by the matching dispatch method in
   * ListenerRegistry.
   */
  void onPause();
  void onResume();
  void onDestroy();
}
