/*
 * Holds the daily section's summary, icon and list of DataDay entries, each of which holds one
 * day's forecast.
 */
package com.weather.radar.forecast.localdaily.models.weather;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Dark Sky "daily" section, parsed by Gson (field names as in the JSON).
 */
public class Daily implements Serializable {

    private String summary;
    private String icon;
    private ArrayList<DataDay> data;

    public Daily() {
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    /**
     * Returns the list itself, not a copy, so edits through it change this object; null until set.
     */
    public ArrayList<DataDay> getData() {
        return data;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setData(ArrayList<DataDay> data) {
        this.data = data;
    }
}
