// Stand-in for com.patloew.rxlocation.FusedLocation (see RxLocation): location updates as an RxJava
// Observable, implemented over android.location.LocationManager. On subscribe it emits the last known
// GPS/network location at once (if any), then registers for the providers' updates on the main looper;
// disposing removes the listener. The request's number of updates ends the stream (onComplete).
package com.patloew.rxlocation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.util.concurrent.TimeUnit;

public class FusedLocation {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final RxLocation rxLocation;

    FusedLocation(RxLocation rxLocation) {
        this.rxLocation = rxLocation;
    }

    @SuppressLint("MissingPermission")
    public Observable<Location> updates(final LocationRequest request) {
        Observable<Location> updates = Observable.create(source -> {
            // The last known location is emitted on the subscribing thread, updates on the main looper.
            final ObservableEmitter<Location> emitter = source.serialize();
            final Context context = rxLocation.getContext();
            final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager == null) {
                emitter.onError(new IllegalStateException("No LocationManager"));
                return;
            }
            final int maxUpdates = request.getNumUpdates();
            final int[] delivered = {0};

            final LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (emitter.isDisposed() || location == null) {
                        return;
                    }
                    delivered[0]++;
                    emitter.onNext(location);
                    if (delivered[0] >= maxUpdates) {
                        emitter.onComplete();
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
            emitter.setCancellable(() -> manager.removeUpdates(listener));

            SecurityException denied = null;
            Location last = null;
            for (String provider : PROVIDERS) {
                try {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null && (last == null || location.getTime() > last.getTime())) {
                        last = location;
                    }
                } catch (SecurityException e) {
                    denied = e;
                } catch (IllegalArgumentException ignored) {
                }
            }
            if (last != null) {
                listener.onLocationChanged(last);
            }
            if (emitter.isDisposed()) {
                return;
            }

            boolean registered = false;
            for (String provider : PROVIDERS) {
                try {
                    if (manager.isProviderEnabled(provider)) {
                        // Of the request, only the fastest interval is used, as the minimum time
                        // between updates, and the distance is fixed at 0 m. Its priority,
                        // interval, expiration and smallest displacement are ignored, whereas the
                        // fused provider honours them.
                        manager.requestLocationUpdates(provider, request.getFastestInterval(), 0f,
                                listener, Looper.getMainLooper());
                        registered = true;
                    }
                } catch (SecurityException e) {
                    denied = e;
                } catch (IllegalArgumentException ignored) {
                }
            }
            if (!registered && last == null && denied != null) {
                emitter.onError(denied);
            }
        });

        Long timeout = rxLocation.getTimeoutTime();
        if (timeout != null) {
            TimeUnit unit = rxLocation.getTimeoutUnit();
            // Only the wait for the first location is bounded; later items may come at any pace.
            updates = updates.timeout(Observable.timer(timeout, unit), item -> Observable.never());
        }
        return updates;
    }
}
