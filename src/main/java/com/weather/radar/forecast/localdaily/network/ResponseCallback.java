/*
 * Callback through which a request reports whether it succeeded, along with its raw response.
 */
package com.weather.radar.forecast.localdaily.network;

public interface ResponseCallback {

    void onResponse(boolean isSuccess, Object response);
}
