/*
 * Serializable city record with display and search names, country, coordinates and a selection
 * flag; coordinates default to 0.0 and the flag to false.
 */
package com.weather.radar.forecast.localdaily.models;

import java.io.Serializable;

public class FamousCity implements Serializable {
    public String address_name = "";
    public String search_name = "";
    public String city_name = "";
    public String country_name = "";
    public double latitude = 0.0d;
    public double longitude = 0.0d;
    public boolean selected = false;
}
