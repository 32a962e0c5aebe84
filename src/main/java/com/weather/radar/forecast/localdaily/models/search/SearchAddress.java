/*
 * Serializable search result set: a key string and its list of matching address entities.
 */
package com.weather.radar.forecast.localdaily.models.search;

import java.io.Serializable;
import java.util.List;

public class SearchAddress implements Serializable {
    public String key = "";
    public List<SearchAddressEntity> results;
}
