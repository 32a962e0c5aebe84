package com.weather.radar.forecast.localdaily.models;

import android.content.Context;

import com.weather.radar.forecast.localdaily.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Enum of precipitation units whose value strings match their names. getList returns one display
 * label per constant, in declaration order mm then in, each produced by AppUtils.getUnitLabel with
 * the given Context.
 */
public enum Precipitation {
    mm("mm"),
    in("in");

    protected String value;

    Precipitation(String value){
        this.value = value;
    }

    /*get list models*/
    public static List<String> getList(Context context) {
        List<String> item = new ArrayList<String>();
        for (Precipitation r : values())
            item.add(AppUtils.getUnitLabel(context, r));
        return item;
    }

    public String getValue() {
        return value;
    }

}
