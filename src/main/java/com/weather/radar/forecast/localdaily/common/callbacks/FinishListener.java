package com.weather.radar.forecast.localdaily.common.callbacks;

/**
 * Callback with no arguments; onFinish carries no result or status.
 */
public interface FinishListener {
  void onFinish();
}
