/*
 * Maps a weather icon name to a drawable id, with one method for full-screen backgrounds and one
 * for widget backgrounds, and both cover the same eleven names. A null or unknown name falls back
 * to a default id stored in AppUtils, which is initialized on first use.
 */
package com.weather.radar.forecast.localdaily.util;

import com.weather.radar.forecast.localdaily.R;

public class WeatherBackgroundResolver {

    /**
     * Matching is exact and case-sensitive, so "Rain" or "clear_day" gets the default, while
     * "partly-cloudy-night" gives bg_partly_cloudy_night.
     */
    public static int getBackgroundResource(String weatherIcon) {
        // Null is checked first because a switch on a null String throws NullPointerException.
        if (weatherIcon == null) {
            return getDefaultBackgroundResource();
        }

        int resourceId;
        switch (weatherIcon) {
            case "clear-day":
                resourceId = R.drawable.bg_clear_day;
                break;
            case "clear-night":
                resourceId = R.drawable.bg_clear_night;
                break;
            case "rain":
                resourceId = R.drawable.bg_rain;
                break;
            case "snow":
                resourceId = R.drawable.bg_snow;
                break;
            case "sleet":
                resourceId = R.drawable.bg_sleet;
                break;
            case "wind":
                // Wind maps to a day drawable, as cloudy does below; neither has a night variant
                // here.
                resourceId = R.drawable.bg_wind_day;
                break;
            case "fog":
                resourceId = R.drawable.bg_fog;
                break;
            case "cloudy":
                resourceId = R.drawable.bg_cloudy_day;
                break;
            case "partly-cloudy-day":
                resourceId = R.drawable.bg_partly_cloudy_day;
                break;
            case "partly-cloudy-night":
                resourceId = R.drawable.bg_partly_cloudy_night;
                break;
            case "night":
                resourceId = R.drawable.bg_night;
                break;
            default:
                resourceId = getDefaultBackgroundResource();
        }

        return resourceId;
    }

    /**
     * Takes the same names as getBackgroundResource, but each maps to a widget drawable.
     */
    public static int getWidgetBackgroundResource(String weatherIcon) {
        if (weatherIcon == null) {
            // Null and unmatched names get the same default as the full-screen method; there is no
            // widget-specific default.
            return getDefaultBackgroundResource();
        }

        int resourceId;
        switch (weatherIcon) {
            case "clear-day":
                resourceId = R.drawable.bg_clear_day_widget;
                break;
            case "clear-night":
                resourceId = R.drawable.bg_clear_night_widget;
                break;
            case "rain":
                resourceId = R.drawable.bg_rain_widget;
                break;
            case "snow":
                resourceId = R.drawable.bg_snow_widget;
                break;
            case "sleet":
                resourceId = R.drawable.bg_sleet_widget;
                break;
            case "wind":
                resourceId = R.drawable.bg_wind_widget;
                break;
            case "fog":
                resourceId = R.drawable.bg_fog_widget;
                break;
            case "cloudy":
                resourceId = R.drawable.bg_cloudy_day_widget;
                break;
            case "partly-cloudy-day":
                resourceId = R.drawable.bg_partly_cloudy_day_widget;
                break;
            case "partly-cloudy-night":
                resourceId = R.drawable.bg_partly_cloudy_night_widget;
                break;
            case "night":
                resourceId = R.drawable.bg_night_widget;
                break;
            default:
                resourceId = getDefaultBackgroundResource();
        }

        return resourceId;
    }


    private static int getDefaultBackgroundResource() {
        // AppUtils.defaultBackgroundResource is shared, and 0 is never a valid Android resource
        // id, so 0 triggers initDefaultBackground while later calls reuse the stored id.
        if (AppUtils.defaultBackgroundResource == 0) {
            AppUtils.initDefaultBackground();
        }
        return AppUtils.defaultBackgroundResource;
    }
}
