package com.weather.radar.forecast.localdaily.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.utility.DebugLog;
import com.weather.radar.forecast.localdaily.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Started by LocationService (a foreground service) for each fix. Reverse geocodes the Location in LOCATION_DATA_EXTRA with the platform Geocoder and sends the
 * result to the ResultReceiver in RECEIVER: code 0 with the address text in RESULT_DATA_KEY and the
 * country code in RESULT_DATA_COUNTRY_CODE_KEY, or code 1 with an error message (the receiver then
 * falls back to network geocoding).
 */
public class FetchAddressIntentService extends IntentService {

    public static final int SUCCESS_RESULT = 0;
    public static final int FAILURE_RESULT = 1;
    public static final String RECEIVER = "com.weather.radar.forecast.localdaily.RECEIVER";
    public static final String LOCATION_DATA_EXTRA = "com.weather.radar.forecast.localdaily.LOCATION_DATA_EXTRA";
    public static final String RESULT_DATA_KEY = "com.weather.radar.forecast.localdaily.RESULT_DATA_KEY";
    public static final String RESULT_DATA_COUNTRY_CODE_KEY = "com.weather.radar.forecast.localdaily.RESULT_DATA_COUNTRY_CODE_KEY";

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    /** Queues the lookup: requests run one after another on the service's worker thread. */
    public static void enqueueWork(Context context, Intent work) {
        context.startService(work.setClass(context, FetchAddressIntentService.class));
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent == null) {
            return;
        }
        ResultReceiver receiver = intent.getParcelableExtra(RECEIVER);
        if (receiver == null) {
            DebugLog.loge("No receiver to send the address to");
            return;
        }
        Location location = intent.getParcelableExtra(LOCATION_DATA_EXTRA);
        if (location == null) {
            deliverResult(receiver, FAILURE_RESULT, "No location data provided", "");
            return;
        }
        List<Address> addresses = null;
        String errorMessage = "";
        try {
            if (Geocoder.isPresent()) {
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            } else {
                errorMessage = "Geocoder not available";
            }
        } catch (Exception e) {
            DebugLog.loge(e);
            errorMessage = "Geocoder service not available";
        }

        if (addresses == null || addresses.isEmpty()) {
            if (errorMessage.isEmpty()) errorMessage = "No address found";
            deliverResult(receiver, FAILURE_RESULT, errorMessage, "");
            return;
        }
        Address address = addresses.get(0);
        String text = AppUtils.isFullAddressEnabled(this) ? getFullAddress(address) : getShortAddress(address);
        if (TextUtils.isEmpty(text)) {
            text = getFullAddress(address);
        }
        deliverResult(receiver, TextUtils.isEmpty(text) ? FAILURE_RESULT : SUCCESS_RESULT,
                TextUtils.isEmpty(text) ? "No address found" : text,
                address.getCountryCode() == null ? "" : address.getCountryCode());
    }

    /**
     * All address lines joined with ", ".
     */
    private String getFullAddress(Address address) {
        List<String> parts = new ArrayList<>();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (!TextUtils.isEmpty(address.getAddressLine(i))) parts.add(address.getAddressLine(i));
        }
        if (parts.isEmpty()) {
            return getShortAddress(address);
        }
        return TextUtils.join(", ", parts);
    }

    /**
     * "Region, Country", like the network path's short form.
     */
    private String getShortAddress(Address address) {
        List<String> parts = new ArrayList<>();
        String region = !TextUtils.isEmpty(address.getAdminArea()) ? address.getAdminArea() : address.getLocality();
        if (!TextUtils.isEmpty(region)) parts.add(region);
        if (!TextUtils.isEmpty(address.getCountryName())) parts.add(address.getCountryName());
        return TextUtils.join(", ", parts);
    }

    private void deliverResult(ResultReceiver receiver, int resultCode, String message, String countryCode) {
        Bundle bundle = new Bundle();
        bundle.putString(RESULT_DATA_KEY, message);
        bundle.putString(RESULT_DATA_COUNTRY_CODE_KEY, countryCode);
        receiver.send(resultCode, bundle);
    }
}
