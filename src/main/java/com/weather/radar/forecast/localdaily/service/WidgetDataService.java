/*
 * Refreshes the weather for one widget address as JobIntentService work, queued with the refresh
 * key and an ADDRESS_ID extra. onHandleWork looks up the address and calls refreshWidget.
 * refreshWidget either finishes at once, resolves the device location first for the
 * current-location entry, or goes straight to loadWeather. loadWeather either accepts a cache
 * under 30 minutes or asks WeatherRequester, whose response saveWeatherAsync parses and stores on
 * an io thread. Each path ends in finishRefresh, which clears the refreshing flag that
 * onHandleWork spins on for up to two minutes.
 */
package com.weather.radar.forecast.localdaily.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.app.JobIntentService;

import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.radar.forecast.localdaily.consent.location.AddressCallback;
import com.weather.radar.forecast.localdaily.consent.location.CurrentLocationFetcher;
import com.weather.radar.forecast.localdaily.database.ApplicationModules;
import com.weather.radar.forecast.localdaily.network.WeatherRequester;
import com.weather.radar.forecast.localdaily.network.RequestCallback;
import com.weather.radar.forecast.localdaily.network.RequestType;
import com.weather.radar.forecast.localdaily.util.PermissionUtils;
import com.weather.radar.forecast.localdaily.util.LocaleHelper;
import com.weather.radar.forecast.localdaily.util.AppUtils;
import com.weather.radar.forecast.localdaily.models.Location.Address;
import com.weather.radar.forecast.localdaily.models.weather.WeatherEntity;
import com.weather.radar.forecast.localdaily.widgets.WidgetPrefs;

import io.reactivex.Observable;

/**
 * Job work that refreshes weather for one widget address and then redraws all widgets. Failures
 * mark the address in WidgetPrefs' retry store, and a successful save clears that mark.
 */
public class WidgetDataService extends JobIntentService implements RequestCallback {

    /**
     * Looked up from ADDRESS_ID and replaced by the resolved location for the current-location
     * entry; finishRefresh and saveWeatherAsync derive their database key from it.
     */
    private Address address;
    private Context appContext;
    private WeatherRequester weatherRequest;
    /**
     * Key for WidgetPrefs' retry marks; it is set from the extra and overwritten when the current
     * location resolves.
     */
    private String addressId = "";
    /**
     * Bound to the main looper when the service is built, so posted work runs on the main thread
     * while onHandleWork blocks its own worker thread.
     */
    private Handler handler = new Handler();

    @Override
    protected void attachBaseContext(Context base) {
        LocaleHelper.applyLocale(base);
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LocaleHelper.applyLocale(this);
        appContext = this;
        weatherRequest = new WeatherRequester(this);
    }

    @Override
    public void onDestroy() {
        DebugLog.loge("");
        super.onDestroy();
    }

    /**
     * Runs only with location permission and location turned on. Both callbacks continue to
     * loadWeather; on an error or a null result, the previously looked-up address is used.
     */
    private void fetchAddressAndRefresh() {
        if (PermissionUtils.getInstance().hasLocationPermissions(appContext) && AppUtils.isLocationEnabled(appContext)) {
            AddressCallback addressCallback = new AddressCallback() {
                @Override
                public void onAddressResolved(Address resolvedAddress) {
                    if (resolvedAddress != null) {
                        address = resolvedAddress;
                        addressId = ApplicationModules.getAddressId(address);
                    }
                    WidgetDataService.this.loadWeather(address);
                }

                @Override
                public void onAddressError(String messageError) {
                    WidgetDataService.this.loadWeather(address);
                }
            };
            new CurrentLocationFetcher(getApplicationContext(), addressCallback).requestLocation(getApplicationContext());
        } else {
            loadWeather(address);
        }
    }

    /**
     * Missing geometry throws and goes to retryRefresh. lat or lng exactly 0 counts as no
     * coordinates and also goes to retryRefresh, so the worker is not left waiting.
     * Cache younger than 30 minutes finishes after 3 s without a request.
     */
    private void loadWeather(Address address) {
        if (address != null) {
            try {
                double lat = address.getGeometry().getLocation().getLat();
                double lng = address.getGeometry().getLocation().getLng();
                WeatherEntity weatherFromDB = ApplicationModules.getInstants().getWeatherData(appContext, ApplicationModules.getAddressId(address));
                if (lat != 0 && lng != 0) {
                    if (weatherFromDB != null && (System.currentTimeMillis() - weatherFromDB.getUpdatedTime()) < 1800000L) {
                        handler.postDelayed(() -> WidgetDataService.this.finishRefresh(), 3000);
                    } else {
                        weatherRequest.setUnit(address.getFormatted_address());
                        // The request is posted to the main thread, and its result comes back
                        // through onResponse or onError.
                        handler.post(() -> {
                            LocaleHelper.applyLocale(WidgetDataService.this);
                            weatherRequest.fetchWeatherIfStale30Min(WidgetDataService.this, lat, lng, 0L);
                        });
                    }
                } else {
                    retryRefresh();
                }
            } catch (Exception e) {
                retryRefresh();
            }
        } else {
            retryRefresh();
        }
    }

    /**
     * JobIntentService needs the same job id, 1104, for all work queued for this class.
     */
    public static void enqueueWork(Context context, Intent work) {
        JobIntentService.enqueueWork(context, WidgetDataService.class, 1104, work);
    }

    /**
     * volatile because finishRefresh clears it on the main thread while the loop in onHandleWork
     * reads it on the worker thread.
     */
    private volatile boolean refreshing = false;
    /**
     * Reset at the start of each work item with extras; the two-minute timeout is measured from
     * it.
     */
    private long refreshStartTime = 0;

    @Override
    protected void onHandleWork(Intent intent) {
        LocaleHelper.applyLocale(this);
        this.appContext = this;
        // An intent without extras, or without the refresh key, never sets refreshing, so the loop
        // below is skipped and the work ends at once.
        if (intent.getExtras() != null) {
            try {
                refreshStartTime = System.currentTimeMillis();
                Bundle extras = intent.getExtras();
                if (extras.containsKey("com.weather.radar.forecast.localdaily.WIDGET_REFRESH")) {
                    addressId = extras.getString("ADDRESS_ID");
                    address = ApplicationModules.getAddressByName(appContext, addressId);
                    if (addressId != null)
                        refreshWidget(address);
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            // keep the work running until the refresh finishes or times out
            while (refreshing) {
                if ((System.currentTimeMillis() - refreshStartTime) >= 2 * 60 * 1000) {
                    DebugLog.loge("TIME_OUT");
                    finishRefresh();
                }
            }
        }
    }

    public void refreshWidget(Address address) {
        // Set first, so every branch below holds the work item open until finishRefresh runs.
        refreshing = true;

        // With no network or no address, the refresh finishes after 1.5 s without a request.
        if (!UtilsLib.isNetworkConnect(appContext) || address == null) {
            handler.postDelayed(() -> WidgetDataService.this.finishRefresh(), 1500);
            return;
        }

        DebugLog.loge("WIDGET_REFRESH MANUAL: " + address.getFormatted_address());

        // With the screen off, the refresh finishes right away on the worker thread, and the
        // widgets are redrawn from stored data.
        if (!AppUtils.isScreenOn(appContext)) {
            finishRefresh();
            return;
        }

        if (address.isCurrentAddress) {
            handler.post(this::fetchAddressAndRefresh);
        } else {
            loadWeather(address);
        }
    }

    /**
     * The 1 s delay lets the retry mark be written before the widgets redraw and the service
     * stops.
     */
    private void retryRefresh() {
        WidgetPrefs.markRefreshTime(addressId);
        handler.postDelayed(WidgetDataService.this::finishRefresh, 1000);
    }

    /**
     * Nothing here prevents a second run, so a late handler post and the timeout can each call it.
     */
    private void finishRefresh() {
        try {
            DebugLog.loge("Address: " + ApplicationModules.getAddressId(address));
            refreshing = false;
            WidgetPrefs.removeAddressValue(ApplicationModules.getAddressId(address));
            AppUtils.updateAllWidgets(appContext);
            stopSelf();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses and saves on an io thread and handles the result on the main thread. A successful
     * save clears the retry mark. A null parse or an exception sets the mark. In every case
     * finishRefresh follows one second later.
     */
    @SuppressLint("CheckResult")
    private void saveWeatherAsync(String response) {

        Observable.create((io.reactivex.ObservableOnSubscribe<Object>) emitter -> {
            try {
                WeatherEntity parsedWeather = AppUtils.parseWeatherEntity(response);
                if (parsedWeather != null) {
                    parsedWeather.setUpdatedTime(System.currentTimeMillis());
                    ApplicationModules.getInstants()
                            .saveWeatherData(appContext, ApplicationModules.getAddressId(address), parsedWeather);
                    emitter.onNext(true);
                } else {
                    emitter.onNext(false);
                }
            } catch (Exception e) {
                DebugLog.loge(e);
                emitter.onError(e);
            }
            emitter.onComplete();

        }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    if ((Boolean) result) {
                        WidgetPrefs.clearRefreshTime(addressId);
                    } else {
                        WidgetPrefs.markRefreshTime(addressId);
                    }
                    handler.postDelayed(WidgetDataService.this::finishRefresh, 1000);
                }, throwable -> {
                    WidgetPrefs.markRefreshTime(addressId);
                    handler.postDelayed(WidgetDataService.this::finishRefresh, 1000);

                });
    }

    @SuppressLint("CheckResult")
    @Override
    public void onResponse(RequestType tag, String response, String url) {
        DebugLog.loge("\nGet weather data success" + "\n" + url);
        // Once the work has finished or timed out, late responses are ignored and nothing is
        // saved.
        if (!refreshing) return;

        // Responses with any other tag save nothing and finish nothing, so the work waits for the
        // two-minute timeout.
        if (tag.equals(RequestType.WEATHER_REQUEST)) {
            saveWeatherAsync(response);
        }
    }

    @Override
    public void onError(RequestType tag, int status, String msg) {
        DebugLog.loge("\nTAG: " + tag + "\naddress_id: " + addressId);
        retryRefresh();
    }
}
