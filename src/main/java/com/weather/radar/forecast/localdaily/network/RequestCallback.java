/*
 * Receives a finished request's body and echoed tag, or its error code.
 */
package com.weather.radar.forecast.localdaily.network;

public interface RequestCallback {

    void onResponse(RequestType requestType, String response, String requestTag);

    void onError(RequestType requestType, int errorCode, String errorBody);
}
