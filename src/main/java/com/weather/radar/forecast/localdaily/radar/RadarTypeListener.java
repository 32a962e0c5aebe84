/*
 * Callback for the overlay type chosen in the menu; RadarActivity switches to that layer and saves
 * it.
 */
package com.weather.radar.forecast.localdaily.radar;

import com.weather.radar.forecast.localdaily.models.radar.RadarType;

public interface RadarTypeListener {
    void onRadarTypeSelected(RadarType item);
}
