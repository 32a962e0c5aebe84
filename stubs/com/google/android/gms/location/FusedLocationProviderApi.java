// Stand-in for com.google.android.gms.location.FusedLocationProviderApi (Play services is absent under
// Robolectric). The implementation (LocationServices.FusedLocationApi) works over the platform
// LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {

    /**
     * Delivers locations to the listener on the main looper: the last known GPS/network location
     * first (when there is one), then the providers' updates, until the request's number of updates
     * is reached or the client disconnects.
     */
    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);
}
