/*
 * Issues GET requests through the application-wide Volley queue and hands each result to a
 * callback. Each public method builds a StringRequest whose parseNetworkResponse reads the body as
 * UTF-8 and marks it not to be cached. It can first cancel queued requests that share the same
 * tag, then queues the new one through BaseApplication.addRequest under that tag. The methods
 * differ in what reaches the caller: sendRequest and sendRequestWithContext report a success flag
 * plus text or an error through ResponseCallback. sendRequestWithListener and sendRequestWithTag
 * report through RequestCallback with a RequestType and a numeric error code, and execute simply
 * forwards to sendRequestWithListener.
 */
package com.weather.radar.forecast.localdaily.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.utility.DebugLog;
import com.weather.radar.forecast.localdaily.BaseApplication;
import com.weather.radar.forecast.localdaily.util.AppUtils;

public class NetworkRequest {

    /**
     * On success the body passes through AppUtils.decode. The callback's second argument is that
     * text on success and the VolleyError object itself on failure. With a null callback the
     * request still runs, but no one is notified.
     */
    public void sendRequest(String url, final String tag, final boolean cancelAll, final ResponseCallback callback) {
        // The outer catch takes Errors, not Exceptions, thrown anywhere in the method and only
        // prints them.
        try {
            StringRequest strReq = null;
            try {
                strReq = new StringRequest(Request.Method.GET,
                        url, response -> {
                    String resp = AppUtils.decode(response);
                    DebugLog.logd("response: " + resp);

                    if (callback != null) {
                        // A null decode result is reported as success with an empty string, so
                        // success callers of this method never receive null.
                        if (resp != null) {
                            callback.onResponse(true, resp);
                        } else {
                            callback.onResponse(true, "");
                        }
                    }
                }, error -> {
                    if (callback != null) {
                        callback.onResponse(false, error);
                    }
                }) {
                    @Override
                    protected Response<String> parseNetworkResponse(NetworkResponse response) {
                        try {
                            // The raw bytes are read as UTF-8 whatever charset the response
                            // headers name, and the cache headers Volley parsed are kept with the
                            // result.
                            return Response.success(
                                    new String(response.data, "UTF-8"),
                                    HttpHeaderParser.parseCacheHeaders(response));
                        } catch (Exception e) {
                        }
                        return null;
                    }
                };

                //Set a retry policy
                strReq.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0F));
                // DefaultRetryPolicy(5000, 0, 0.0F) means a 5000 ms timeout with no retry.
                // Disabling caching sends every call to the network instead of Volley's response
                // cache.
                strReq.setShouldCache(false);

            } catch (Exception e) {
                e.printStackTrace();
                // If building the request throws, nothing is queued and the callback is never
                // invoked.
                return;
            }
            try {
                // Cancelling first means earlier requests still pending under this tag are not
                // delivered to their listeners. Results for this tag therefore come only from
                // requests queued after the cancel.
                if (cancelAll) {
                    BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
                }
                // The tag lets later calls with cancelAll cancel this request. An exception while
                // queueing is dropped without calling back.
                BaseApplication.getInstance().addRequest(strReq, tag);
            } catch (Exception e) {
            }
        } catch (Error error) {
            error.printStackTrace();
        }
    }


    /**
     * Reports through RequestCallback with an empty request tag. The decoded body is handed over
     * with no null check, and failures are mapped to numeric codes in the error listener.
     */
    public void sendRequestWithListener(String url, final String tag, final boolean cancelAll, final RequestCallback callback, RequestType requestType) {
        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, response -> {
            String resp = AppUtils.decode(response);
            DebugLog.logd("response: " + resp);

            if (callback != null) {
                callback.onResponse(requestType, resp, "");
            }
        }, error -> {
            Log.e("VolleyError", error.toString());
            if (callback != null) {
                // The checks run from most to least specific. NoConnectionError is a subclass of
                // NetworkError in Volley, so it must be tested first to report 201 rather than
                // 100. Every branch sends the same message text; only the code differs.
                if (error instanceof TimeoutError) {
                    callback.onError(requestType, 408, "Network Error");
                } else if (error instanceof NoConnectionError) {
                    callback.onError(requestType, 201, "Network Error");
                } else if (error instanceof AuthFailureError) {
                    callback.onError(requestType, 401, "Network Error");
                } else if (error instanceof NetworkError) {
                    callback.onError(requestType, 100, "Network Error");
                } else if (error instanceof ParseError) {
                    callback.onError(requestType, 102, "Network Error");
                } else {
                    // Any other VolleyError that carries an HTTP response reports its status, so a
                    // server reply of 503 gives 503. Without a network response the code falls
                    // back to 100.
                    callback.onError(requestType, error.networkResponse != null ? error.networkResponse.statusCode : 100, "Network Error");
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    return Response.success(
                            new String(response.data, "UTF-8"),
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                }
                return null;
            }
        };
        //Set a retry policy
        strReq.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0F));
        strReq.setShouldCache(false);
        try {
            if (cancelAll) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            BaseApplication.getInstance().addRequest(strReq, tag);
        } catch (Exception e) {
        }
    }

    /**
     * Alias that forwards every argument unchanged to sendRequestWithListener.
     */
    public void execute(String url, final String tag, final boolean cancelAll, final RequestCallback callback, RequestType requestType) {
        sendRequestWithListener(url, tag, cancelAll, callback, requestType);
    }

    /**
     * Works like sendRequestWithListener, but the caller's requestTag is echoed to onResponse so
     * one callback can tell replies apart. The tag argument only serves queue cancellation. The
     * body is decoded twice: once for the log and once for the callback.
     */
    public void sendRequestWithTag(String url, final String tag, final boolean cancelAll, final RequestCallback callback, RequestType requestType, final String requestTag) {
        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                DebugLog.logd("response: " + AppUtils.decode(response));

                if (callback != null) {
                    callback.onResponse(requestType, AppUtils.decode(response), requestTag);
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VolleyError", error.toString());
                if (callback != null) {
                    if (error instanceof TimeoutError) {
                        callback.onError(requestType, 408, "Network Error");
                    } else if (error instanceof NoConnectionError) {
                        callback.onError(requestType, 201, "Network Error");
                    } else if (error instanceof AuthFailureError) {
                        callback.onError(requestType, 401, "Network Error");
                    } else if (error instanceof NetworkError) {
                        callback.onError(requestType, 100, "Network Error");
                    } else if (error instanceof ParseError) {
                        callback.onError(requestType, 102, "Network Error");
                    } else {
                        callback.onError(requestType, error.networkResponse != null ? error.networkResponse.statusCode : 100, "Network Error");
                    }
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    return Response.success(
                            new String(response.data, "UTF-8"),
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                }
                return null;
            }
        };
        //Set a retry policy
        strReq.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0F));
        strReq.setShouldCache(false);
        try {
            if (cancelAll) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            BaseApplication.getInstance().addRequest(strReq, tag);
        } catch (Exception e) {
        }
    }

    /**
     * Unlike the other methods, the raw body is not decoded and no retry policy is set, so
     * Volley's default timeout and retry apply.
     */
    public void sendRequestWithContext(Context context, String url, final String tag, final boolean cancelAll, final ResponseCallback callback) {
        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // A null or empty body counts as failure, and the callback receives a false flag
                // with the text "Server error".
                if (response != null && !response.isEmpty()) {
                    if (callback != null) {
                        callback.onResponse(true, response);
                    }
                } else {
                    if (callback != null) {
                        callback.onResponse(false, "Server error");
                    }
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    // The error is reduced to its toString text. The flag is false, as for an
                    // empty body, so callers can tell the two cases apart only by the text.
                    callback.onResponse(false, String.valueOf(error));
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    return Response.success(
                            new String(response.data, "UTF-8"),
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                }
                return null;
            }
        };

        strReq.setShouldCache(false);
        try {
            if (cancelAll) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            BaseApplication.getInstance().addRequest(strReq, tag);
        } catch (Exception e) {
        }
    }

}
