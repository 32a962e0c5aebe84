package com.weather.radar.forecast.localdaily.common.callbacks;

/**
 * The pressure unit setting changed (AdConfig.PressureUnitNotifier); the listener reads the new
 * unit from the preferences.
 */
public interface PressureUnitListener {
  void onPressureUnitChanged();
}
