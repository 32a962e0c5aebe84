/*
 * One forecast row for either widget. The strings start empty, and hourly rows repeat one
 * temperature in both fields.
 */
package com.weather.radar.forecast.localdaily.widgets.items;

public class WidgetItem {

    public long time;
    public String icon;
    public String summary;
    public double temperatureMin;
    public double temperatureMax;

    public WidgetItem() {
        time = 0;
        icon = "";
        summary = "";
    }
}
