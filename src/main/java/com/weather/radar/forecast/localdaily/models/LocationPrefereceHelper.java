/*
 * Reads and writes a saved location position as an int under the preference key "POSITION",
 * passing each call on to PreferenceHelper.
 */
package com.weather.radar.forecast.localdaily.models;

import android.content.Context;

import com.weather.radar.forecast.localdaily.database.PreferenceHelper;

public class LocationPrefereceHelper {

    public int getLocationPosition(Context context) {
        return PreferenceHelper.getIntSPR("POSITION", context);
    }

    public void setLocationPosition(int i, Context context) {
        PreferenceHelper.saveIntSPR("POSITION", i, context);
    }

}
