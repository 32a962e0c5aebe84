/*
 * Finds the device location from its IP address, first fetching and saving an API key if none is
 * stored. detectLocation either calls requestApiKey or sends the lookup directly. A successful key
 * response saves the key and calls detectLocation again. Each send posts a 10-second timeout
 * runnable that cancels its tagged request and reports an error. A lookup body containing
 * country_code goes to onResponse, and failures and timeouts go to onError with code -101.
 * isApiKeyPending and isNetworkPending are false while their request is in flight and true
 * otherwise.
 */
package com.weather.radar.forecast.localdaily.network;

import android.content.Context;
import android.os.Handler;

import com.utility.DebugLog;
import com.weather.radar.forecast.localdaily.BaseApplication;
import com.weather.radar.forecast.localdaily.database.PreferenceHelper;

public class LocationDetector {


    private RequestCallback callback;
    private RequestType locationType = RequestType.CURRENT_LOCATION_IP;
    /**
     * True while either request is in flight; callers read it through isDetecting or isRunning.
     */
    private volatile boolean isDetecting = false;
    private volatile boolean isApiKeyPending = true;
    private volatile boolean isNetworkPending = true;
    private Handler timeoutHandler;
    /**
     * Never reset, so once a key request has been made, a later call with no stored key sends the
     * lookup with an empty key.
     */
    private boolean hasTriedApiKey = false; // Flag to track if we've already tried requesting API key
    private static int timeoutMillis = 10000;

    public LocationDetector(RequestCallback callback) {
        this.callback = callback;
        // Handler() binds to the constructing thread's Looper, so the detector must be created on
        // a thread that has one, such as the main thread, and its timeouts run there.
        timeoutHandler = new Handler();
    }

    // time out callback for get location
    Runnable networkTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Acts only while the lookup is in flight, that is while isNetworkPending is false; it
            // restores both flags before cancelling requests tagged GET_ADDRESS_FROM_NETWORK.
            if (!isNetworkPending) {
                DebugLog.loge("Cancel get location from network");
                isNetworkPending = true;
                isDetecting = false;
                try {
                    BaseApplication.getInstance().getRequestQueue().cancelAll("GET_ADDRESS_FROM_NETWORK");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (callback != null) {
                    callback.onError(locationType, -101, "Detect current location failed.");
                }
            }
        }
    };

    // time out call back for get api key
    Runnable apiKeyTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Same pattern for the key request: it reports an error only if no response has set
            // isApiKeyPending back to true within the timeout.
            if (!isApiKeyPending) {
                DebugLog.loge("Cancel get API key");
                isApiKeyPending = true;
                isDetecting = false;
                try {
                    BaseApplication.getInstance().getRequestQueue().cancelAll("REQUEST_TAG_GET_KEY");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (callback != null) {
                    callback.onError(locationType, -101, "Detect current location failed.");
                }
            }
        }
    };

    /**
     * Request API key if not available - only tries once
     */
    private void requestApiKey(Context context) {
        // Set before sending, so the key is requested at most once per detector.
        hasTriedApiKey = true; // Mark that we've tried to request API key
        isApiKeyPending = false;
        isDetecting = true;
        new NetworkRequest().sendRequest(UrlBuilder.getIpLocationUrl(), "REQUEST_TAG_GET_KEY", true, new ResponseCallback() {
            @Override
            public void onResponse(boolean success, Object response) {
                isApiKeyPending = true;
                // Both timeouts are cleared so the key timeout cannot report an error after this
                // response has been handled.
                timeoutHandler.removeCallbacks(networkTimeoutRunnable);
                timeoutHandler.removeCallbacks(apiKeyTimeoutRunnable);

                if (success) {
                    String apiKey = String.valueOf(response);
                    DebugLog.loge("apiKey received");

                    // Check if we got a valid API key
                    if (apiKey.isEmpty() || apiKey.contains("com.android.volley") || apiKey.contains("Exception")) {
                        if (callback != null) {
                            isDetecting = false;
                            callback.onError(locationType, -101, "Detect current location failed.");
                        }
                    } else {
                        // Got valid API key - save it and proceed
                        if (!apiKey.equals(PreferenceHelper.getApiKeyFindLocation(context))) {
                            PreferenceHelper.saveApiKeyFindLocation(context, apiKey);
                        }
                        // Re-entering detectLocation now finds the saved key and goes straight to
                        // the lookup, which posts its own timeout.
                        detectLocation(context);
                    }
                } else {
                    isDetecting = false;
                    if (callback != null) {
                        callback.onError(locationType, -101, "Detect current location failed.");
                    }
                }
            }
        });

        // Any earlier pending timeout of either kind is removed first, so only the key timeout
        // stays active.
        try {
            timeoutHandler.removeCallbacks(networkTimeoutRunnable);
            timeoutHandler.removeCallbacks(apiKeyTimeoutRunnable);
            timeoutHandler.postDelayed(apiKeyTimeoutRunnable, timeoutMillis);
        } catch (Exception ignored) {
        }
    }

    public boolean isDetecting() {
        return isDetecting;
    }

    public boolean isRunning() {
        return isDetecting();
    }

    /**
     * Detect location from network using API key
     * If API key doesn't exist, try once to get it, then proceed with location detection
     */
    public void detectLocation(Context context) {
        if (context == null) {
            return;
        }
        
        // Read on every call, so a key saved by requestApiKey is picked up when it calls back into
        // this method.
        String apiKey = PreferenceHelper.getApiKeyFindLocation(context);
        
        // If API key doesn't exist and we haven't tried requesting it yet, try once
        if (apiKey.isEmpty() && !hasTriedApiKey) {
            requestApiKey(context);
        } else {
            DebugLog.loge("getAddressFromNetwork");
            isNetworkPending = false;
            isDetecting = true;
            new NetworkRequest().sendRequestWithContext(context, UrlBuilder.getIpFindUrl(apiKey), "GET_ADDRESS_FROM_NETWORK", true, new ResponseCallback() {
                @Override
                public void onResponse(boolean success, Object response) {
                    isDetecting = false;
                    isNetworkPending = true;

                    timeoutHandler.removeCallbacks(networkTimeoutRunnable);
                    timeoutHandler.removeCallbacks(apiKeyTimeoutRunnable);

                    DebugLog.loge("response: " + response);
                    // Only a successful body containing the text country_code counts as a
                    // location; the raw body is passed on unparsed with an empty tag.
                    if (success && (String.valueOf(response).contains("country_code"))) {
                        callback.onResponse(locationType, String.valueOf(response), "");
                    } else {
                        if (callback != null) {
                            callback.onError(locationType, -101, "Detect current location failed.");
                        }
                    }

                }
            });

            try {
                timeoutHandler.removeCallbacks(networkTimeoutRunnable);
                timeoutHandler.removeCallbacks(apiKeyTimeoutRunnable);
                timeoutHandler.postDelayed(networkTimeoutRunnable, timeoutMillis);
            } catch (Exception ignored) {
            }
        }
    }

}
