package com.weather.radar.forecast.localdaily.consent.location;

import com.weather.radar.forecast.localdaily.models.Location.Address;

/**
 * Receives the outcome of CurrentLocationFetcher. onAddressError receives a user-facing message.
 */
public interface AddressCallback {
    void onAddressResolved(Address address);

    void onAddressError(String message);
}
