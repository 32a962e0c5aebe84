/*
 * Static entry point that returns the radar types RadarUtils builds for the given context and
 * allowed type keys.
 */
package com.weather.radar.forecast.localdaily.radar.helper;

import android.content.Context;

import com.weather.radar.forecast.localdaily.models.radar.RadarType;

import java.util.List;

public class RadarTypeFactory {

    public static List<RadarType> getRadarTypes(Context context, List<String> allowedTypes) {
        return RadarUtils.buildRadarTypes(context, allowedTypes);
    }

}
