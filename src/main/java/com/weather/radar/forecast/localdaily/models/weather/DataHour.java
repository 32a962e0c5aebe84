package com.weather.radar.forecast.localdaily.models.weather;

/**
 * Dark Sky hourly data point, parsed by Gson: the same fields as the "currently" section.
 */
public class DataHour extends Currently {
}
