/*
 * Maps radar layers between three forms: the RadarLayer enum names, the short keys in
 * radarTypeKeys, and display data such as localized titles, icons and unit labels. buildRadarTypes
 * turns a list of allowed keys into RadarType entries in fixed enum order. getRadarTitle,
 * getUnitLabel and buildQueryParams take the enum-name form and read the stored temperature, wind
 * speed, pressure and precipitation settings to pick labels and query parameters. toRadarKey turns
 * an enum name back into its short key, and openStoreLink starts a view intent for urls that
 * isStoreLink accepts.
 */
package com.weather.radar.forecast.localdaily.radar.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.radar.forecast.localdaily.R;
import com.weather.radar.forecast.localdaily.util.AppUtils;
import com.weather.radar.forecast.localdaily.models.Precipitation;
import com.weather.radar.forecast.localdaily.models.Pressure;
import com.weather.radar.forecast.localdaily.models.WindSpeed;
import com.weather.radar.forecast.localdaily.models.radar.RadarType;

import java.util.ArrayList;
import java.util.List;

public class RadarUtils {
    /**
     * Stored as the enum name, the form that getRadarTitle, getUnitLabel and buildQueryParams
     * compare against, not the short key form.
     */
    public static String defaultRadarType = RadarLayer.WIND.toString();
    /**
     * Short keys in the same order as RadarLayer; buildRadarTypes accepts these and toRadarKey
     * produces them.
     */
    public static String[] radarTypeKeys = new String[]{"wind", "rain", "temp", "clouds", "rh", "pressure", "waves", "currents"};

    /**
     * Supported radar types
     */
    public enum RadarLayer {
        /**
         * Each constant's toString is its name, e.g. "TEMPERATURE"; that name, not the short key,
         * is the type string the methods below take.
         */
        WIND,
        RAIN,
        TEMPERATURE,
        CLOUDS,
        HUMIDITY,
        PRESSURE,
        WAVES,
        CURRENTS
    }

    /**
     * Output order follows the fixed checks below, not the order of allowedTypes, and keys must
     * match exactly, so "Wind" or unknown keys add nothing while duplicates still give one entry
     * each. Example: ["temp", "wind"] yields wind, then temperature.
     */
    static List<RadarType> buildRadarTypes(Context context, List<String> allowedTypes) {
        if (UtilsLib.isEmptyList(allowedTypes)) {
            return new ArrayList<>();
        }
        List<RadarType> radarTypes = new ArrayList<>();
        if (allowedTypes.contains("wind")) {
            // replaceAll takes a regex in which "\\:" matches a literal colon, so every colon is
            // removed from the label, e.g. "Wind:" becomes "Wind"; humidity gets the same
            // treatment.
            radarTypes.add(new RadarType(context.getString(R.string.lbl_wind).replaceAll("\\:", ""), RadarLayer.WIND.toString(), R.drawable.ic_wind, R.drawable.ic_wind_active));
        }
        if (allowedTypes.contains("rain")) {
            radarTypes.add(new RadarType(context.getString(R.string.lbl_rain_snow), RadarLayer.RAIN.toString(), R.drawable.ic_rain, R.drawable.ic_rain_active));
        }
        if (allowedTypes.contains("temp")) {
            radarTypes.add(new RadarType(context.getString(R.string.settings_temperature), RadarLayer.TEMPERATURE.toString(), R.drawable.ic_temperature_radar, R.drawable.ic_temperature_radar_active));
        }
        if (allowedTypes.contains("clouds")) {
            radarTypes.add(new RadarType(context.getString(R.string.lbl_clouds), RadarLayer.CLOUDS.toString(), R.drawable.ic_clouds_radar, R.drawable.ic_clouds_radar_active));
        }
        if (allowedTypes.contains("rh")) {
            radarTypes.add(new RadarType(context.getString(R.string.details_weather_humidity).replaceAll("\\:", ""), RadarLayer.HUMIDITY.toString(), R.drawable.ic_humidity, R.drawable.ic_humidity_active));
        }
        if (allowedTypes.contains("pressure")) {
            radarTypes.add(new RadarType(context.getString(R.string.lbl_pressure), RadarLayer.PRESSURE.toString(), R.drawable.ic_perssure, R.drawable.ic_perssure_active));
        }
        if (allowedTypes.contains("waves")) {
            radarTypes.add(new RadarType(context.getString(R.string.lbl_waves), RadarLayer.WAVES.toString(), R.drawable.ic_waves, R.drawable.ic_waves_active));
        }
        if (allowedTypes.contains("currents")) {
            radarTypes.add(new RadarType(context.getString(R.string.lbl_currents), RadarLayer.CURRENTS.toString(), R.drawable.ic_currents, R.drawable.ic_currents_active));
        }
        return radarTypes;
    }

    /**
     * Returns the unit label of a radar type
     *
     * @param context Context
     * @param type    Radar type
     * @return Unit label of type
     */
    public static String getUnitLabel(Context context, String type) {
        // Types are compared with the enum names ignoring case, so "wind" and "WIND" both give a
        // wind unit; HUMIDITY and unknown types fall through to an empty string.
        if (context == null || type == null) {
            return "";
        }
        if (type.equalsIgnoreCase(RadarLayer.TEMPERATURE.toString())) {
            if (AppUtils.isFahrenheit(context)) {
                return "°F";
            } else {
                return "°C";
            }
        } else if (type.equalsIgnoreCase(RadarLayer.WIND.toString()) || type.equalsIgnoreCase(RadarLayer.CURRENTS.toString())) {
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equalsIgnoreCase(WindSpeed.Mph.toString())) {
                return "mph";
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equalsIgnoreCase(WindSpeed.Ms.toString())) {
                return "m/s";
            } else {
                return "km/h";
            }
        } else if (type.equalsIgnoreCase(RadarLayer.PRESSURE.toString())) {
            // mbar is assumed when no unit is stored, as elsewhere in the app; a stored value
            // matching none of the three checks gives hPa.
            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equalsIgnoreCase(Pressure.inHg.toString())) {
                return "inHg";
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equalsIgnoreCase(Pressure.mmHg.toString())) {
                return "mmHg";
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equalsIgnoreCase(Pressure.mbar.toString())) {
                return "mBar";
            } else {
                return "hPa";
            }
        } else if (type.equalsIgnoreCase(RadarLayer.CLOUDS.toString())) {
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equalsIgnoreCase(WindSpeed.Mph.toString())) {
                return "in";
            } else {
                return "mm";
            }
        } else if (type.equalsIgnoreCase(RadarLayer.RAIN.toString())) {
            // Rain follows its own precipitation setting, which defaults to mm; only a value
            // matching Precipitation.in switches to inches.
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equalsIgnoreCase(Precipitation.in.toString())) {
                return "in";
            } else {
                return "mm";
            }
        } else if (type.equalsIgnoreCase(RadarLayer.WAVES.toString())) {
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equalsIgnoreCase(WindSpeed.Mph.toString())) {
                return "ft";
            } else {
                return "m";
            }
        }
        return "";
    }

    /**
     * Returns title of selected radar type
     *
     * @param type Radar type
     * @return Title of type
     */
    public static String getRadarTitle(Context context, String type) {
        // Wind is matched with equals, so only the exact name "WIND" yields its title; the other
        // types are matched ignoring case, and unknown types give an empty string.
        if (context == null || type == null) {
            return "";
        }
        if (type.equals(RadarLayer.WIND.toString())) {
            return context.getString(R.string.wind).replaceAll("\\:", "");
        } else if (type.equalsIgnoreCase(RadarLayer.RAIN.toString())) {
            return context.getString(R.string.lbl_rain_snow);
        } else if (type.equalsIgnoreCase(RadarLayer.TEMPERATURE.toString())) {
            return context.getString(R.string.settings_temperature);
        } else if (type.equalsIgnoreCase(RadarLayer.CLOUDS.toString())) {
            return context.getString(R.string.lbl_clouds);
        } else if (type.equalsIgnoreCase(RadarLayer.HUMIDITY.toString())) {
            return context.getString(R.string.details_weather_humidity).replaceAll("\\:", "");
        } else if (type.equalsIgnoreCase(RadarLayer.PRESSURE.toString())) {
            return context.getString(R.string.lbl_pressure);
        } else if (type.equalsIgnoreCase(RadarLayer.WAVES.toString())) {
            return context.getString(R.string.lbl_waves);
        } else if (type.equalsIgnoreCase(RadarLayer.CURRENTS.toString())) {
            return context.getString(R.string.lbl_currents);
        }
        return "";
    }

    /**
     * Opens a store or windy.com link, preferring the market app for Play Store links
     *
     * @param context Context
     * @param url     Url to open
     * @return True if the url was opened
     */
    public static boolean openStoreLink(Context context, String url) {
        // A null url, or one not starting with either accepted prefix, returns false before any
        // intent is built.
        if (!isStoreLink(url) || context == null) {
            return false;
        }
        String storeUrl = url;
        if (url.contains("https://play.google.com/store/apps/details?id=")) {
            storeUrl = url.replace("https://play.google.com/store/apps/details?id=", "market://details?id=");
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the intent be started from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // When no app handles the market url, startActivity throws and the catch below tries
            // again with the web url; true is returned once a start call has returned.
            intent.setData(Uri.parse(storeUrl));
            context.startActivity(intent);
        } catch (Exception e) {
            // Fall back to the original web url
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        }
        return true;
    }

    /**
     * Checks if parameter is a Google Play or windy.com url
     *
     * @param url Url to check
     * @return True if url starts with one of these hosts
     */
    public static boolean isStoreLink(String url) {
        // A plain prefix check: the url must begin with https and one of the two hosts exactly as
        // written, so an http url is rejected.
        return url != null && (url.startsWith("https://play.google.com") || url.startsWith("https://www.windy.com"));
    }

    /**
     * Inverse of the key mapping: an enum name such as "PRESSURE" gives "pressure" and "HUMIDITY"
     * gives "rh". Null gives an empty string, while an unmatched title falls back to "wind", the
     * key of the default layer.
     */
    public static String toRadarKey(String title) {
        if (title == null) {
            return "";
        }
        if (title.equals(RadarLayer.WIND.toString())) {
            return "wind";
        } else if (title.equalsIgnoreCase(RadarLayer.RAIN.toString())) {
            return "rain";
        } else if (title.equalsIgnoreCase(RadarLayer.TEMPERATURE.toString())) {
            return "temp";
        } else if (title.equalsIgnoreCase(RadarLayer.CLOUDS.toString())) {
            return "clouds";
        } else if (title.equalsIgnoreCase(RadarLayer.HUMIDITY.toString())) {
            return "rh";
        } else if (title.equalsIgnoreCase(RadarLayer.PRESSURE.toString())) {
            return "pressure";
        } else if (title.equalsIgnoreCase(RadarLayer.WAVES.toString())) {
            return "waves";
        } else if (title.equalsIgnoreCase(RadarLayer.CURRENTS.toString())) {
            return "currents";
        }
        return "wind";
    }

    /**
     * Gets query parameters for selected radar type depending on selected units
     *
     * @param context Context
     * @param type    Radar type
     * @return Query params to append to url
     */
    public static String buildQueryParams(Context context, String type) {
        // Returns "&" followed by one name=value pair for the type, ready to append to a url that
        // already has a query, e.g. "&metric=C" for TEMPERATURE in Celsius or "&metricWind=kmh"
        // for WIND with no stored unit; HUMIDITY or an unknown type gives just "&".
        if (context == null || type == null) {
            return "";
        }
        StringBuilder params = new StringBuilder("&");
        // These are separate ifs, but a type string can match at most one of them, so at most one
        // pair is appended.
        if (type.equalsIgnoreCase(RadarLayer.TEMPERATURE.toString())) {
            params.append("metric=");
            if (AppUtils.isFahrenheit(context)) {
                params.append("F");
            } else {
                params.append("C");
            }
        }
        if (type.equalsIgnoreCase(RadarLayer.WIND.toString()) || type.equalsIgnoreCase(RadarLayer.CURRENTS.toString())) {
            params.append("metricWind=");
            // Same choices as getUnitLabel, written in url form, so m/s becomes "ms".
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equalsIgnoreCase(WindSpeed.Mph.toString())) {
                params.append("mph");
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equalsIgnoreCase(WindSpeed.Ms.toString())) {
                params.append("ms");
            } else {
                params.append("kmh");
            }
        }
        if (type.equalsIgnoreCase(RadarLayer.PRESSURE.toString())) {
            // Pressure uses the same labels as getUnitLabel, including "mBar" when the stored unit
            // is mbar or missing.
            params.append("metricPressure=");
            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equalsIgnoreCase(Pressure.inHg.toString())) {
                params.append("inHg");
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equalsIgnoreCase(Pressure.mmHg.toString())) {
                params.append("mmHg");
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equalsIgnoreCase(Pressure.mbar.toString())) {
                params.append("mBar");
            } else {
                params.append("hPa");
            }
        }
        if (type.equalsIgnoreCase(RadarLayer.CLOUDS.toString())) {
            params.append("metricClouds=");
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equalsIgnoreCase(WindSpeed.Mph.toString())) {
                params.append("in");
            } else {
                params.append("mm");
            }
        }
        if (type.equalsIgnoreCase(RadarLayer.RAIN.toString())) {
            params.append("metricRain=");
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equalsIgnoreCase(Precipitation.in.toString())) {
                params.append("in");
            } else {
                params.append("mm");
            }
        }
        if (type.equalsIgnoreCase(RadarLayer.WAVES.toString())) {
            params.append("metricWaves=");
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equalsIgnoreCase(WindSpeed.Mph.toString())) {
                params.append("ft");
            } else {
                params.append("m");
            }
        }
        return params.toString().trim();
    }


}
