/*
 * Callback for reverse-geocoding results, which CurrentLocationFetcher implements for
 * AddressResolver.
 */
package com.weather.radar.forecast.localdaily.consent.location;

import com.weather.radar.forecast.localdaily.models.GeoPlace;

public interface PlaceCallback {
    void onPlaceResolved(GeoPlace place);

    void onPlaceError(String error);
}
