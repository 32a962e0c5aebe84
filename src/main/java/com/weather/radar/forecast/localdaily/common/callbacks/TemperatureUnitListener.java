package com.weather.radar.forecast.localdaily.common.callbacks;

/**
 * The temperature unit setting changed (AdConfig.TemperatureUnitNotifier); the listener reads the new unit
 * from the preferences.
 */
public interface TemperatureUnitListener {
  void onTemperatureUnitChanged();
}
