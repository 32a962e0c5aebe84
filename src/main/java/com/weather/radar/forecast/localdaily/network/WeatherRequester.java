/*
 * Fetches forecast and time-machine weather data and reports each to a RequestCallback under a
 * RequestType. The fetchWeatherIfStale methods skip the network when the last update is recent and
 * otherwise send a forecast request. requestWeather and requestWeatherHourly each allow one tagged
 * request of their kind at a time and post a 10-second timeout that cancels it. A response is
 * passed on only when it contains both timezone and hourly. Rejections, duplicate calls, skips and
 * timeouts end in onError with code -101.
 */
package com.weather.radar.forecast.localdaily.network;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.utility.DebugLog;
import com.weather.radar.forecast.localdaily.BaseApplication;
import com.weather.radar.forecast.localdaily.util.AppUtils;

public class WeatherRequester {

    private RequestCallback callback;
    /**
     * Defaults to WEATHER_REQUEST; the two-argument constructor replaces it, which changes both
     * the reported type and the request tag.
     */
    private RequestType requestType = RequestType.WEATHER_REQUEST;
    private RequestType hourlyRequestType = RequestType.WEATHER_REQUEST_HOURLY;
    /**
     * Each flag blocks a second request of its kind; the matching response lambda or timeout
     * runnable clears it, and a response arriving after its timeout is dropped.
     */
    private boolean isRequesting = false, isHourlyRequesting = false;
    /**
     * Returned unchanged as the third argument of onResponse for forecast results.
     */
    private String unit = "";
    /**
     * Both handlers bind to the constructing thread's Looper, so this object must be created on
     * such a thread and its timeouts run there.
     */
    private Handler timeoutHandler = new Handler();
    private Handler hourlyTimeoutHandler = new Handler();
    private final static int TIMEOUT_MILLIS = 10000; // 10 seconds timeout

    public WeatherRequester(RequestCallback callback) {
        this.callback = callback;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void fetchWeatherIfStale15Min(Context context, double latitude, double longitude, long updatedTime) {
        DebugLog.loge("getWeatherData");

        // A zero or negative updatedTime always fetches. Otherwise an update 10 minutes ago gives
        // 600000 ms, below 900000, so no request is sent and onError is reported. Math.abs also
        // skips a timestamp up to 15 minutes in the future.
        if (updatedTime > 0 && Math.abs(System.currentTimeMillis() - updatedTime) < 15 * 60000) {
            //Return if request lower 15 minutes
            Log.d(WeatherRequester.class.getSimpleName(), "\nRETURN WHEN request lower 15 minutes:: " +
                    "\nCurrent Time: " + AppUtils.formatTime(System.currentTimeMillis(), "HH:mm:ss") +
                    "\nUpdated Time: " + AppUtils.formatTime(updatedTime, "HH:mm:ss"));
            if (this.callback != null) {
                this.callback.onError(requestType, -101, "");
            }

        } else {
            requestWeather(context, latitude, longitude);
        }
    }

    public void fetchWeatherIfStale30Min(Context context, double latitude, double longitude, long updatedTime) {
        // Same check with a 1800000 ms window: an update 20 minutes ago (1200000 ms) is skipped,
        // and one 31 minutes ago is fetched.
        if (updatedTime > 0 && Math.abs(System.currentTimeMillis() - updatedTime) < 30 * 60000) {
            //Return if request lower 30 minutes
            Log.e(WeatherRequester.class.getSimpleName(), "\nRETURN WHEN request lower 30 minutes:: " +
                    "\nCurrent Time: " + AppUtils.formatTime(System.currentTimeMillis(), "HH:mm:ss") +
                    "\nUpdated Time: " + AppUtils.formatTime(updatedTime, "HH:mm:ss"));

            if (this.callback != null) {
                this.callback.onError(requestType, -101, "");
            }

        } else {
            requestWeather(context, latitude, longitude);
        }
    }

    public boolean isRequesting() {
        return isRequesting;
    }

    /**
     * Public entry that applies the 15-minute staleness check before the private overload.
     */
    public void requestWeather(Context context, double latitude, double longitude, long updatedTime) {
        fetchWeatherIfStale15Min(context, latitude, longitude, updatedTime);
    }

    private void requestWeather(Context context, double latitude, double longitude) {
        // A call while a forecast is in flight is answered with onError at once; the pending
        // request keeps running and still reports its own result.
        if (isRequesting) {
            if (this.callback != null) {
                this.callback.onError(requestType, -101, "");
            }
            return;
        }
        isRequesting = true;
        // The tag includes requestType, so the timeout cancels only this kind of request.
        new NetworkRequest()
                .sendRequest(
                        UrlBuilder.getForecastUrl(context, latitude, longitude),
                        "GET_WEATHER_DATA" + requestType.toString(),
                        true,
                        (isSuccess, response) -> {
                            if (!isRequesting) return;
                            isRequesting = false;
                            boolean isValid = false;
                            if (isSuccess) {
                                String result = String.valueOf(response);
                                // A successful body lacking either key, such as an error JSON, is
                                // reported as onError rather than onResponse.
                                if (!result.isEmpty() && result.contains("timezone") && result.contains("hourly")) {
                                    isValid = true;
                                    if (this.callback != null) {
                                        this.callback.onResponse(requestType, result, unit);
                                    }
                                }
                            }
                            if (!isValid && this.callback != null) {
                                this.callback.onError(requestType, -101, "");
                            }
                        });

        if (timeoutHandler == null) {
            timeoutHandler = new Handler();
        }
        // Removing first keeps a single pending timeout. The runnable is not removed on response;
        // if it runs later, it finds isRequesting false.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        timeoutHandler.postDelayed(timeoutRunnable, TIMEOUT_MILLIS);
    }

    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (isRequesting) {
                DebugLog.loge("Cancel get weather data");

                isRequesting = false;
                // Cancels by the same tag used in requestWeather, so forecast and hourly requests
                // don't cancel each other.
                BaseApplication.getInstance().getRequestQueue().cancelAll("GET_WEATHER_DATA" + requestType.toString());

                if (WeatherRequester.this.callback != null) {
                    WeatherRequester.this.callback.onError(requestType, -101, "");
                }
            }
        }
    };

    public WeatherRequester(RequestType requestType, RequestCallback callback) {
        this.callback = callback;
        this.requestType = requestType;
    }

    /**
     * time is sent to the time-machine URL and returned as a string in onResponse's third
     * argument, which tells the caller which time a result belongs to.
     */
    public void requestWeatherHourly(Context context, double latitude, double longitude, long time) {

        // Same guard as the forecast path, but tracked separately, so an hourly and a forecast
        // request can run at once.
        if (isHourlyRequesting) {
            if (this.callback != null) {
                this.callback.onError(hourlyRequestType, -101, "");
            }
            return;
        }
        isHourlyRequesting = true;
        new NetworkRequest()
                .sendRequest(
                        UrlBuilder.getTimeMachineUrl(context, latitude, longitude, time),
                        "GET_WEATHER_DATA" + hourlyRequestType.toString(),
                        true,
                        (isSuccess, response) -> {
                            if (!isHourlyRequesting) return;
                            isHourlyRequesting = false;
                            boolean isValid = false;
                            if (isSuccess) {
                                String result = String.valueOf(response);
                                if (result != null && !result.isEmpty() && result.contains("timezone") && result.contains("hourly")) {
                                    isValid = true;
                                    if (this.callback != null) {
                                        this.callback.onResponse(hourlyRequestType, result, String.valueOf(time));
                                    }
                                }
                            }
                            if (!isValid && this.callback != null) {
                                this.callback.onError(hourlyRequestType, -101, "");
                            }
                        });

        if (hourlyTimeoutHandler == null) {
            hourlyTimeoutHandler = new Handler();
        }
        hourlyTimeoutHandler.removeCallbacks(hourlyTimeoutRunnable);
        hourlyTimeoutHandler.postDelayed(hourlyTimeoutRunnable, TIMEOUT_MILLIS);
    }

    Runnable hourlyTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (isHourlyRequesting) {
                DebugLog.loge("Cancel get weather data hourly");

                isHourlyRequesting = false;
                BaseApplication.getInstance().getRequestQueue().cancelAll("GET_WEATHER_DATA" + hourlyRequestType.toString());

                if (WeatherRequester.this.callback != null) {
                    WeatherRequester.this.callback.onError(hourlyRequestType, -101, "");
                }
            }
        }
    };

}
