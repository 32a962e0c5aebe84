/*
 * Serializable IP-lookup reply with country code, city, country and coordinates. The strings start
 * empty rather than null, and the coordinates stay 0.0 until set.
 */
package com.weather.radar.forecast.localdaily.models;

import java.io.Serializable;

/**
 * ipfind.co reply (fields named as in its JSON).
 */
public class LocationNetwork implements Serializable {
    /**
     * Public and without a getter, unlike the other fields.
     */
    public String country_code = "";
    private String city = "";
    private String country = "";
    private double latitude;
    private double longitude;

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
