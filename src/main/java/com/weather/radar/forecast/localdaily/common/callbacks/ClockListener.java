package com.weather.radar.forecast.localdaily.common.callbacks;

/**
 * Callbacks dispatched by {@link ListenerRegistry}.
 */

public interface ClockListener {
  /**
   * Each method is called in registration order by the matching dispatch method in
   * ListenerRegistry: dispatchTimeFormatChanged, dispatchDateChanged and dispatchClockUpdate.
   */
  // The 12/24-hour setting changed.
  void onTimeFormatChanged();
  // The date format setting changed.
  void onDateChanged();
  // Minute tick: clocks redraw.
  void updateClock();
}
