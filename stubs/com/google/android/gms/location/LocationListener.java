// Stand-in for com.google.android.gms.location.LocationListener (Play services is absent under
// Robolectric): receives the locations delivered by FusedLocationProviderApi.requestLocationUpdates.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
