package com.weather.radar.forecast.localdaily.models;

import android.content.Context;

import com.weather.radar.forecast.localdaily.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Enum of pressure units, mmHg, inHg, hPa and mbar, each with a value string equal to its name.
 * getList maps every constant through AppUtils.getUnitLabel, so index i holds the label of
 * values()[i].
 */
public enum Pressure {
    mmHg("mmHg"),
    inHg("inHg"),
    hPa("hPa"),
    mbar("mbar");

    protected String value;

    Pressure(String value){
        this.value = value;
    }

    /*get list models*/
    public static List<String> getList(Context context) {
        List<String> item = new ArrayList<String>();
        for (Pressure r : values())
            item.add(AppUtils.getUnitLabel(context, r));
        return item;
    }

    public String getValue() {
        return value;
    }

}
