/*
 * Mutable latitude/longitude pair. The no-argument constructor leaves both at 0.0, which cannot be
 * told apart from a real point at zero latitude and longitude.
 */
package com.weather.radar.forecast.localdaily.models.Location;

import java.io.Serializable;

/**
 * Google geocode "geometry.location" coordinates.
 */
public class Location implements Serializable {
    private double lat;
    private double lng;

    public Location() {
    }

    public Location(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }
}
