// Stand-in for com.google.android.gms.common.GoogleApiAvailability (Play services is absent under
// Robolectric): the stand-in location services work over the platform LocationManager, so they are
// always reported as available (ConnectionResult.SUCCESS = 0).
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
