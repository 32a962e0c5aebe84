/*
 * Holds one address part: a long name, a short name and its type labels, all starting empty.
 */
package com.weather.radar.forecast.localdaily.models.CurrentLocation;

import java.util.ArrayList;

public class Components {
    public String long_name = "";
    public String short_name = "";
    public ArrayList<String> types = new ArrayList<>();
}
