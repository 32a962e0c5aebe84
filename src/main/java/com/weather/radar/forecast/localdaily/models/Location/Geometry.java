/*
 * Wraps one Location so the coordinates sit under geometry.location, as in the reply; the
 * no-argument constructor leaves location null until it is set.
 */
package com.weather.radar.forecast.localdaily.models.Location;

import java.io.Serializable;

/**
 * Google geocode "geometry" object; only its "location" is kept.
 */
public class Geometry implements Serializable {
    private Location location;

    public Geometry() {
    }

    public Geometry(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
