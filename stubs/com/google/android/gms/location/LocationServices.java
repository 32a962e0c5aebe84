// Stand-in for com.google.android.gms.location.LocationServices (Play services is absent under
// Robolectric): the API token for GoogleApiClient.Builder.addApi and FusedLocationApi, whose requests
// are handed on to the platform LocationManager (GPS and network providers, main looper).
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationOverLocationManager();

    private LocationServices() {
    }

    /**
     * Updates stop only when numUpdates is reached or the client disconnects. There is no
     * removeLocationUpdates here, while the public FusedLocationProviderApi offers it.
     */
    private static final class FusedLocationOverLocationManager implements FusedLocationProviderApi {

        private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

        /**
         * Returns nothing here, while the public method returns a PendingResult<Status>. The
         * request's priority and interval are ignored, and only its fastest interval goes to
         * LocationManager as the minimum time between updates.
         */
        @SuppressLint("MissingPermission")
        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            if (client == null || !client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            final LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            if (manager == null) {
                return;
            }
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            final int maxUpdates = request.getNumUpdates();
            final int[] delivered = {0};
            final boolean[] stopped = {false};
            final List<android.location.LocationListener> registered = new ArrayList<>();

            final Runnable stop = () -> {
                stopped[0] = true;
                for (android.location.LocationListener l : registered) {
                    try {
                        manager.removeUpdates(l);
                    } catch (Exception ignored) {
                    }
                }
                registered.clear();
            };

            final android.location.LocationListener platformListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (stopped[0] || location == null) {
                        return;
                    }
                    delivered[0]++;
                    listener.onLocationChanged(location);
                    if (delivered[0] >= maxUpdates) {
                        stop.run();
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };

            for (String provider : PROVIDERS) {
                try {
                    if (manager.isProviderEnabled(provider)) {
                        manager.requestLocationUpdates(provider, request.getFastestInterval(), 0f,
                                platformListener, Looper.getMainLooper());
                        registered.add(platformListener);
                    }
                } catch (SecurityException | IllegalArgumentException e) {
                    // Provider missing or permission not granted: that provider gives no updates.
                }
            }
            client.addDisconnectAction(stop);

            final Location last = lastKnownLocation(manager);
            if (last != null) {
                mainHandler.post(() -> platformListener.onLocationChanged(last));
            }
        }

        @SuppressLint("MissingPermission")
        private static Location lastKnownLocation(LocationManager manager) {
            Location best = null;
            for (String provider : PROVIDERS) {
                try {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null && (best == null || location.getTime() > best.getTime())) {
                        best = location;
                    }
                } catch (SecurityException | IllegalArgumentException ignored) {
                }
            }
            return best;
        }
    }
}
