package com.weather.radar.forecast.localdaily.constants;

/**
 * Item types of the detail list; analytics.AdConfig.dailyType/hourlyType carry the same values.
 */
public class Constants {
    public static final String TYPE_DAILY = "TYPE_DAILY";
    public static final String TYPE_HOURLY = "TYPE_HOURLY";
}
