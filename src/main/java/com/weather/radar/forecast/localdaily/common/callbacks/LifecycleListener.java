package com.weather.radar.forecast.localdaily.common.callbacks;

/**
 * Callbacks dispatched by {@link ListenerRegistry}.
 */

public interface LifecycleListener {
  /**
   * Each method is called in registration order by the matching dispatch method in
   * ListenerRegistry: dispatchPause, dispatchResume and dispatchDestroy. The names stay clear of
   * the lifecycle methods of Activity and Fragment.
   */
  // The 12/24-hour setting changed.
  void onTimeFormatChanged();
  // The date format setting changed.
  void onDateChanged();
  // Minute tick: clocks redraw.
  void updateClock();
}
