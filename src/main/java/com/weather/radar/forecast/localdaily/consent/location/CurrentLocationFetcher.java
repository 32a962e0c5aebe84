/*
 * Resolves the device's current address and reports it to an AddressCallback. requestLocation
 * takes one high-accuracy fix through RxLocation when permission and location services allow.
 * Otherwise it reuses the last fix, or asks LocationDetector over the network. A fix becomes an
 * Address from CityDataStore; when that has no match, AddressResolver does the lookup and reports
 * back through this class's PlaceCallback methods. Results end in deliverResult, which clears the
 * requesting flag and cancels the 10-second timeout that would otherwise end a stalled request
 * with an error.
 */
package com.weather.radar.forecast.localdaily.consent.location;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.gms.location.LocationRequest;
import com.patloew.rxlocation.RxLocation;
import com.utility.DataUtils;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.weather.radar.forecast.localdaily.R;
import com.weather.radar.forecast.localdaily.database.ApplicationModules;
import com.weather.radar.forecast.localdaily.database.PreferenceHelper;
import com.weather.radar.forecast.localdaily.network.AddressResolver;
import com.weather.radar.forecast.localdaily.network.LocationDetector;
import com.weather.radar.forecast.localdaily.network.RequestCallback;
import com.weather.radar.forecast.localdaily.network.RequestType;
import com.weather.radar.forecast.localdaily.util.AppUtils;
import com.weather.radar.forecast.localdaily.util.CityDataStore;
import com.weather.radar.forecast.localdaily.models.GeoPlace;
import com.weather.radar.forecast.localdaily.models.Location.Address;
import com.weather.radar.forecast.localdaily.models.Location.Geometry;
import com.weather.radar.forecast.localdaily.models.LocationNetwork;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class CurrentLocationFetcher implements PlaceCallback {

    private final Context context;
    /**
     * Set only in requestLocation's location-services branch and cleared in deliverResult; while
     * it is true, further requestLocation calls are ignored.
     */
    private volatile boolean requesting = false;
    private AddressCallback addressCallback;
    private Handler handler;
    private Disposable disposable;
    /**
     * Fires 10 seconds after startTimeout unless a received fix or deliverResult removes it. If
     * still requesting, it stops the location updates and reports an error.
     */
    private Runnable timeoutRunnable = () -> {
        DebugLog.logd("End timeout");
        DebugLog.logd("Disposable: " + (disposable != null && disposable.isDisposed()));
        if (requesting && disposable != null) {
            disposable.dispose();
            deliverResult(null, false);
        }
    };
    /**
     * The most recent fix, kept so that later calls without permission or location services can
     * resolve it again instead of asking the network.
     */
    private Location lastLocation;

    public CurrentLocationFetcher(Context context, AddressCallback addressCallback) {
        this.context = context;
        this.addressCallback = addressCallback;
        // Bound to the constructing thread's looper; the timeout runs there.
        handler = new Handler();
    }

    /**
     * Network fallback. An empty response, or one without "country_code", is ignored and no
     * callback fires. Success goes through deliverResult, which cancels the timeout and clears
     * the requesting flag.
     */
    private void requestAddressFromNetwork(Context context) {
        LocationDetector locationDetector = new LocationDetector(new RequestCallback() {
            @Override
            public void onError(RequestType type, int code, String error) {
                deliverResult(null, false);
            }

            @Override
            public void onResponse(RequestType type, String response, String url) {
                if (TextUtils.isEmpty(response) || !response.contains("country_code"))
                    return;

                LocationNetwork locationNetwork = DataUtils.parserObject(response, LocationNetwork.class);
                // Reuses the stored current address so its other fields are kept, or creates one
                // flagged as current when none is saved.
                Address address = ApplicationModules.getCurrentAddress(context);
                if (address == null) {
                    address = new Address();
                    address.isCurrentAddress = true;
                }

                // If parsing left locationNetwork null or a getter throws, the catch keeps the
                // fields already set and uses the localized current-location label when no
                // formatted address exists; the address is still saved and delivered as success.
                try {
                    address.setCountry_code(locationNetwork.country_code);
                    address.setFormatted_address(locationNetwork.getCity() + "," + locationNetwork.getCountry());
                    address.setGeometry(new Geometry(new com.weather.radar.forecast.localdaily.models.Location.Location(locationNetwork.getLatitude(), locationNetwork.getLongitude())));

                    PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context);
                    if (!TextUtils.isEmpty(address.getCountry_code()))
                        PreferenceHelper.setCountryCode(context, address.getCountry_code());
                } catch (Exception e) {
                    if (address.getFormatted_address() == null || address.getFormatted_address().isEmpty()) {
                        address.setFormatted_address(context.getString(R.string.txt_current_location));
                    }
                }
                PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
                deliverResult(address, true);
            }
        });
        locationDetector.detectLocation(context);
    }

    private void resolveLastLocation() {
        if (lastLocation != null) {
            // The local city store is checked first. Only on a miss does this fall to
            // reverseGeocode, whose result arrives later through onPlaceResolved or onPlaceError.
            GeoPlace place = CityDataStore.getGeoPlace(context, lastLocation.getLatitude(), lastLocation.getLongitude());
            if (place != null) {
                Geometry geometry = new Geometry(new com.weather.radar.forecast.localdaily.models.Location.Location(lastLocation.getLatitude(), lastLocation.getLongitude()));
                Address address = ApplicationModules.getCurrentAddress(context);
                if (address == null) {
                    address = new Address();
                    address.isCurrentAddress = true;
                }

                address.setGeometry(geometry);
                if (!TextUtils.isEmpty(place.country_code))
                    address.setCountry_code(place.country_code);

                // With location services off the short place name is stored, otherwise the full
                // name. Both branches save and deliver before the country code preference is
                // written below.
                if (!AppUtils.isLocationEnabled(context)) {
                    address.setFormatted_address(place.short_address_name);
                    PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
                    deliverResult(address, true);
                } else {
                    address.setFormatted_address(place.full_address_name);
                    PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
                    deliverResult(address, true);
                }

                if (!TextUtils.isEmpty(address.getCountry_code()))
                    PreferenceHelper.setCountryCode(context, address.getCountry_code());
            } else {
                reverseGeocode(lastLocation.getLatitude(), lastLocation.getLongitude());
            }

        }

    }

    private void startTimeout() {
        if (handler == null) {
            handler = new Handler();
        }
        DebugLog.logd("Start timeout");
        // Removing first means a repeated start restarts the 10,000 ms window instead of queuing a
        // second timeout.
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, 10000l);
    }

    public boolean isRequesting() {
        return requesting;
    }

    public void requestLocation(Context context) {
        if (requesting) return;
        DebugLog.logd("");
        if (RuntimePermissions.checkAccessLocationPermission(context) && AppUtils.isLocationEnabled(context)) {
            // The handler timeout is 10 seconds; RxLocation is separately given a 15-second
            // default timeout.
            startTimeout();
            requesting = true;
            RxLocation rxLocation = new RxLocation(context);
            rxLocation.setDefaultTimeout(15, TimeUnit.SECONDS);
            LocationRequest request = LocationRequest.create();
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            request.setInterval(5000);
            // Disposes any earlier subscription so only one update stream is live.
            if (disposable != null) {
                disposable.dispose();
                disposable = null;
            }
            // Updates are requested every 5000 ms, but each handler below disposes the
            // subscription, so only the first emission is used per request.
            disposable = rxLocation.location().updates(request)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(location -> {
                                if (location != null) {
                                    this.lastLocation = location;
                                    resolveLastLocation();
                                } else {
                                    requestAddressFromNetwork(context);
                                }
                                disposable.dispose();
                                // Cancels the timeout even when the address is still pending in
                                // reverseGeocode or the network lookup, so those later steps run
                                // with no time limit.
                                handler.removeCallbacks(timeoutRunnable);
                            }, (Throwable throwable) -> {
                                // A stream error reports failure at once, and deliverResult clears
                                // requesting.
                                disposable.dispose();
                                deliverResult(null, false);
                            }
                    );
        } else {
            // On this path no timeout is started and requesting stays false, so overlapping calls
            // are not suppressed.
            if (lastLocation != null) {
                resolveLastLocation();
            } else {
                requestAddressFromNetwork(context);
            }
        }
    }

    @Override
    public void onPlaceResolved(GeoPlace geoPlace) {
        // The GeoPlace argument is ignored. The stored current address is delivered instead, and
        // it may be null when none has been saved.
        deliverResult(ApplicationModules.getCurrentAddress(context), true);
    }

    @Override
    public void onPlaceError(String message) {
        deliverResult(null, false);
    }

    private void reverseGeocode(double latitude, double longitude) {
        DebugLog.loge("getAddressFromLatLng");
        AddressResolver addressResolver = new AddressResolver(context, this);
        addressResolver.requestAddress(context, latitude, longitude);
    }

    /**
     * Common exit: cancels the pending timeout, frees the fetcher for new requests, then maps
     * success to onAddressResolved and failure to a localized not-found message. Exceptions thrown
     * from the callback are logged and swallowed.
     */
    private void deliverResult(Address address, boolean success) {
        try {
            handler.removeCallbacks(timeoutRunnable);
            requesting = false;

            if (addressCallback != null) {
                if (success) {
                    addressCallback.onAddressResolved(address);
                } else {
                    addressCallback.onAddressError(context.getString(R.string.lbl_location_not_found));
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

}
