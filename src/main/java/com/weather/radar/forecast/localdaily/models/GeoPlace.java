/*
 * Serializable place record that keeps coordinates as strings defaulting to "0", beside full and
 * short address names and a country code.
 */
package com.weather.radar.forecast.localdaily.models;

import java.io.Serializable;

public class GeoPlace implements Serializable {
    public String latitude = "0";
    public String longitude = "0";
    public String full_address_name = "";
    public String short_address_name = "";
    public String country_code = "";
}
