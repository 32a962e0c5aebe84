/*
 * Serializable search match with an address name, a country name and coordinates defaulting to
 * 0.0.
 */
package com.weather.radar.forecast.localdaily.models.search;

import java.io.Serializable;

public class SearchAddressEntity implements Serializable {
    public String address_name = "";
    public String country_name = "";
    public double latitude = 0.0d;
    public double longitude = 0.0d;
}
