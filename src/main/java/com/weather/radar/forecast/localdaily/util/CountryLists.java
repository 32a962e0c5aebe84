package com.weather.radar.forecast.localdaily.util;

/**
 * Countries (as named by the IP lookup) that have a local city list in the assets
 * (see AppUtils.getLocalCitiesData).
 */
public class CountryLists {
    public static final String[] LOCAL_CITY_COUNTRIES = {
            "United States",
            "United Kingdom",
            "Canada",
            "Australia",
            "India",
            "Germany",
            "France",
            "Italy",
            "Spain",
            "Brazil",
            "Mexico",
            "Japan",
            "Vietnam"
    };
}
