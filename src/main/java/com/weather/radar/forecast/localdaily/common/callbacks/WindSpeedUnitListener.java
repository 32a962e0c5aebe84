package com.weather.radar.forecast.localdaily.common.callbacks;

/**
 * The wind speed unit setting changed (AdConfig.WindSpeedUnitNotifier); the listener reads the new unit from
 * the preferences.
 */
public interface WindSpeedUnitListener {
  void onWindSpeedUnitChanged();
}
