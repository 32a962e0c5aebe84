/*
 * Callbacks RadarPresenter uses to push settings, the looked-up address and its coordinates to the
 * screen; through RadarTypeListener it also receives overlay type picks.
 */
package com.weather.radar.forecast.localdaily.radar;

import com.weather.radar.forecast.localdaily.models.AppSettings;
import com.weather.radar.forecast.localdaily.models.Location.Address;
import com.weather.radar.forecast.localdaily.radar.base.MvpView;

public interface RadarView extends MvpView,RadarTypeListener {

    void onAddressLoaded(Address address);

    void onPositionChanged(double latitude,double longitude);

    void onSettingsLoaded(AppSettings settings);
}
