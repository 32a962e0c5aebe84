/*
 * Serializable wrapper around a list of AddressLocation results, read and replaced through its
 * getter and setter.
 */
package com.weather.radar.forecast.localdaily.models.CurrentLocation;

import java.io.Serializable;
import java.util.ArrayList;

public class CurrentLocation implements Serializable {
    /**
     * Null until setResults is called; nothing here creates the list.
     */
    ArrayList<AddressLocation> results;

    public ArrayList<AddressLocation> getResults() {
        return results;
    }

    public void setResults(ArrayList<AddressLocation> results) {
        this.results = results;
    }
}
