package com.weather.radar.forecast.localdaily.models;

import android.content.Context;

import com.weather.radar.forecast.localdaily.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Enum of wind speed units, Mph, Kmh, Ms, Knot and Fts, with value strings equal to their names;
 * AppSettings stores the Kmh name as its default. getList returns labels from
 * AppUtils.getUnitLabel in declaration order.
 */
public enum WindSpeed {
    Mph("Mph"),
    Kmh("Kmh"),
    Ms("Ms"),
    Knot("Knot"),
    Fts("Fts");

    protected String value;

    WindSpeed(String value) {
        this.value = value;
    }

    /*get list models*/
    public static List<String> getList(Context context) {
        List<String> item = new ArrayList<String>();
        for (WindSpeed r : values())
            item.add(AppUtils.getUnitLabel(context, r));
        return item;
    }

    public String getValue() {
        return value;
    }

}
