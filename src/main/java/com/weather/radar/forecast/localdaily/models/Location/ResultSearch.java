package com.weather.radar.forecast.localdaily.models.Location;

import java.io.Serializable;
import java.util.List;

/**
 * Google geocode address-search reply: "results" is null until parsed.
 */
public class ResultSearch implements Serializable {
    private List<Address> results;

    public List<Address> getResults() {
        return results;
    }

    public void setResults(List<Address> results) {
        this.results = results;
    }
}
