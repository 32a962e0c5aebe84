package com.weather.radar.forecast.localdaily.util;

/**
 * Two-letter ISO 3166-1 alpha-2 country codes.
 */
public interface CountryCodes {
    /**
     * Every entry except PW also appears in IMPERIAL_UNIT_COUNTRY_CODES.
     */
    String[] FAHRENHEIT_COUNTRY_CODES = new String[]{
            "BS", //Bahamas
            "BZ", //Belize
            "KY", //Cayman Islands
            "PW", //Palau
            "US"  //United States
    };
    String[] IMPERIAL_UNIT_COUNTRY_CODES = new String[]{
            "GB",  //United Kingdom
            "US",  //United States
            "WS",  //Samoa
            "BS",  //Bahamas
            "BZ",  //Belize
            "VG",  //Virgin Islands (British)
            "VI",  //Virgin Islands (U.S.)
            "KY",  //Cayman Islands
            "DM",  //Dominica
            "DO",  //Dominican Republic
            "GD",  //Grenada
            "MM"   //Myanmar
    };
}
