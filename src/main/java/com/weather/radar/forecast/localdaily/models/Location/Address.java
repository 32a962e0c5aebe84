/*
 * Serializable saved-address model holding a formatted address, a country code, a Geometry and an
 * int id, plus flags marking an ad-view entry and the current-location entry. The private fields
 * go through getters and setters, while isCurrentAddress, country and city are public and read or
 * written directly.
 */
package com.weather.radar.forecast.localdaily.models.Location;

import java.io.Serializable;

public class Address implements Serializable {
    private String country_code = "";
    private String formatted_address;
    private boolean isAdView = false;
    public boolean isCurrentAddress = false;
    public String country = "";
    public String city = "";
    /**
     * Null until setGeometry is called; GetDataNewsService checks it and its location for null
     * before reading coordinates.
     */
    private Geometry geometry;
    private int id;

    public Address() {
    }

    /**
     * Builds an entry from only address text and the ad-view flag; geometry stays null and id
     * stays 0.
     */
    public Address(String formatted_address, boolean isAdView) {
        this.formatted_address = formatted_address;
        this.isAdView = isAdView;
    }


    public String getCountry_code() {
        return country_code;
    }

    public String getFormatted_address() {
        return formatted_address;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public int getId() {
        return id;
    }

    public boolean isAdView() {
        return isAdView;
    }

    public void setAdView(boolean adView) {
        isAdView = adView;
    }

    public void setCountry_code(String country_code) {
        this.country_code = country_code;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public void setId(int id) {
        this.id = id;
    }
}
