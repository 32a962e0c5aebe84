/*
 * Serializable holder of one geocode result's formatted address, address parts and geometry. The
 * address and geometry have getters, while the address_components list is read and filled
 * directly.
 */
package com.weather.radar.forecast.localdaily.models.CurrentLocation;

import com.weather.radar.forecast.localdaily.models.Location.Geometry;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One Google geocode result: address_components starts empty.
 */
public class AddressLocation implements Serializable {
    private String formatted_address;
    public ArrayList<Components> address_components = new ArrayList<>();
    /**
     * Null until set; callers reach the coordinates through geometry.getLocation().
     */
    private Geometry geometry;

    public String getFormatted_address() {
        return formatted_address;
    }

    public Geometry getGeometry() {
        return geometry;
    }
}
