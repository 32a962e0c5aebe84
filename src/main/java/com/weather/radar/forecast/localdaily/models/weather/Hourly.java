/*
 * Holds the hourly forecast section as a plain bean: a summary, an icon key and the list of hourly
 * data points, each carrying the current-conditions fields.
 */
package com.weather.radar.forecast.localdaily.models.weather;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Dark Sky "hourly" section, parsed by Gson (field names as in the JSON).
 */
public class Hourly implements Serializable {

    private String summary;
    private String icon;
    /**
     * Null until setData is called or the JSON supplies it, so callers must check before
     * iterating.
     */
    private ArrayList<DataHour> data;

    public Hourly() {
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    public ArrayList<DataHour> getData() {
        return data;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setData(ArrayList<DataHour> data) {
        this.data = data;
    }
}
