/*
 * Turns coordinates into an address through a geocoding request and delivers it as a GeoPlace.
 * requestAddress stores the coordinates and sends the request with this object as listener.
 * onResponse hands the body to parseAddress, which on an IO thread takes the first result, saves
 * it as the current Address and country code in preferences, and emits a GeoPlace. The main thread
 * then passes that GeoPlace to the PlaceCallback and CityDataStore. Request errors and empty or
 * unparsable results reach the callback as onPlaceError.
 */
package com.weather.radar.forecast.localdaily.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.utility.DataUtils;
import com.utility.DebugLog;
import com.weather.radar.forecast.localdaily.consent.location.PlaceCallback;
import com.weather.radar.forecast.localdaily.database.ApplicationModules;
import com.weather.radar.forecast.localdaily.database.PreferenceHelper;
import com.weather.radar.forecast.localdaily.models.CurrentLocation.AddressLocation;
import com.weather.radar.forecast.localdaily.models.CurrentLocation.Components;
import com.weather.radar.forecast.localdaily.models.CurrentLocation.CurrentLocation;
import com.weather.radar.forecast.localdaily.models.GeoPlace;
import com.weather.radar.forecast.localdaily.models.Location.Address;
import com.weather.radar.forecast.localdaily.models.Location.Geometry;
import com.weather.radar.forecast.localdaily.models.Location.Location;
import com.weather.radar.forecast.localdaily.util.AppUtils;
import com.weather.radar.forecast.localdaily.util.CityDataStore;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class AddressResolver implements RequestCallback {

    private final Context context;
    /**
     * Set by requestAddress and read later by parseAddress, so a response is paired with the
     * coordinates of the most recent call, not necessarily the one it answers.
     */
    private double latitude, longitude;
    private final PlaceCallback callback;

    public AddressResolver(Context context, PlaceCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Joins the long names of the first-level administrative area and the country: Ohio and United
     * States give "Ohio, United States", and a country alone gives just its name. If reading the
     * components throws, as with a null component list, the result's formatted address is returned
     * instead.
     */
    public static String getRegionAndCountry(AddressLocation addressLocation) {
        if (addressLocation == null) {
            return "";
        }
        try {
            StringBuilder address = new StringBuilder();
            ArrayList<Components> components = addressLocation.address_components;
            for (int i = 0; i < components.size(); i++) {
                if (components.get(i).types.contains("administrative_area_level_1")) {
                    address.append(components.get(i).long_name);
                }
                if (components.get(i).types.contains("country")) {
                    if (address.length() > 0) address.append(", ");
                    address.append(components.get(i).long_name);
                }
            }

            return address.toString().trim();
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return addressLocation.getFormatted_address();
    }

    /**
     * Returns the short name of the first component typed country, or an empty string when there
     * is none or reading the components fails.
     */
    public static String getCountryCode(AddressLocation addressLocation) {
        if (addressLocation == null) {
            return "";
        }
        try {
            ArrayList<Components> components = addressLocation.address_components;
            for (int i = 0; i < components.size(); i++) {
                if (components.get(i).types.contains("country")) {
                    return components.get(i).short_name;
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return "";
    }

    public void requestAddress(Context context, double lat, double lng) {
        this.latitude = lat;
        this.longitude = lng;
        NetworkRequest request = new NetworkRequest();
        request.sendRequestWithListener(UrlBuilder.getGeocodeLatLngUrl(context, lat, lng), "GET_ADDRESS_FROM_LAT_LNG",
                true, this, RequestType.ADDRESS_DETAILS);
    }

    @Override
    public void onResponse(RequestType requestType, String response, String requestTag) {
        parseAddress(response);
    }

    @SuppressLint("CheckResult")
    private void parseAddress(String response) {
        Observable.create((ObservableOnSubscribe<GeoPlace>) emitter -> {
            CurrentLocation currentLocation = DataUtils.parserObject(response, CurrentLocation.class);
            // A null parse or an empty results list ends the stream with an error, which the
            // subscriber reports as onPlaceError with an empty message.
            if (currentLocation == null || currentLocation.getResults().isEmpty()) {
                emitter.onError(new NullPointerException(""));
            } else {
                try {
                    String address = currentLocation.getResults().get(0).getFormatted_address();
                    String shortAddress = getRegionAndCountry(currentLocation.getResults().get(0));
                    String countryCode = getCountryCode(currentLocation.getResults().get(0));
                    DebugLog.loge("country_code: " + countryCode);

                    // With the full-address setting off, both the saved address and the GeoPlace's
                    // full_address_name hold the region-and-country text.
                    if (!AppUtils.isFullAddressEnabled(context)) {
                        address = shortAddress;
                    }
                    // Updating the stored current address, rather than always building a new one,
                    // keeps an earlier country code when this result has none.
                    Address addressObject = ApplicationModules.getCurrentAddress(context);
                    if (addressObject == null) {
                        addressObject = new Address();
                        addressObject.isCurrentAddress = true;
                    }
                    Geometry geometry = new Geometry(new Location(latitude, longitude));
                    if (!TextUtils.isEmpty(countryCode)) {
                        addressObject.setCountry_code(countryCode);
                    }
                    addressObject.setFormatted_address(address);
                    addressObject.setGeometry(geometry);
                    // The address is saved before the GeoPlace is emitted, so it is already in
                    // preferences by the time the callback runs.
                    PreferenceHelper.saveObjectSPR(addressObject, "KEY_OBJECT_ADDRESS", context);
                    if (!TextUtils.isEmpty(addressObject.getCountry_code())) {
                        PreferenceHelper.setCountryCode(context, addressObject.getCountry_code());
                    }

                    GeoPlace geoPlace = new GeoPlace();
                    geoPlace.latitude = String.valueOf(latitude);
                    geoPlace.longitude = String.valueOf(longitude);
                    geoPlace.full_address_name = address;
                    geoPlace.short_address_name = shortAddress;
                    geoPlace.country_code = countryCode;

                    emitter.onNext(geoPlace);
                } catch (Exception e) {
                    DebugLog.loge(e);
                    emitter.onError(e);
                }
            }
            // After onError has been emitted this completion is ignored by the emitter; after
            // onNext it ends the stream normally.
            emitter.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(geoPlace -> {
            if (callback != null) {
                callback.onPlaceResolved(geoPlace);
            }
            CityDataStore.saveGeoPlace(context, geoPlace);

        }, error -> {
            if (callback != null) {
                callback.onPlaceError("");
            }
        });
    }

    @Override
    public void onError(RequestType requestType, int error, String message) {
        if (callback != null) {
            callback.onPlaceError(message == null ? "" : message);
        }
    }
}
