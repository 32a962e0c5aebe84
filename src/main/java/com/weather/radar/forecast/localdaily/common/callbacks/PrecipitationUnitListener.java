package com.weather.radar.forecast.localdaily.common.callbacks;

/**
 * The precipitation unit setting changed (AdConfig.PrecipitationUnitNotifier); the listener reads
 * the new unit from the preferences.
 */
public interface PrecipitationUnitListener {
  void onPrecipitationUnitChanged();
}
