/*
 * Runs as a long-lived Android service that gets the device position from the fused location API
 * through a GoogleApiClient, turns it into an address, stores it and tells the rest of the app. A
 * start command connects the client; onConnected asks for one high-accuracy fix and arms a
 * 180-second handler check that reconnects, and so asks again, only while the screen is on. Each
 * fix is kept in lastLocation and handed to FetchAddressIntentService, whose result returns
 * through AddressResultReceiver; an empty or failed result falls back to a network geocoding
 * request parsed on an io thread in onResponse. Both paths save an Address under
 * "KEY_OBJECT_ADDRESS" and send the location-service broadcast; the receiver path and onResponse
 * also refresh widgets, the notification and the event bus, and failures send the broadcast with
 * DETECT_LOCATION set to false.
 */
package com.weather.radar.forecast.localdaily.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.radar.forecast.localdaily.R;
import com.weather.radar.forecast.localdaily.database.PreferenceHelper;
import com.weather.radar.forecast.localdaily.event.UiEvent;
import com.weather.radar.forecast.localdaily.network.AddressResolver;
import com.weather.radar.forecast.localdaily.network.NetworkRequest;
import com.weather.radar.forecast.localdaily.network.RequestCallback;
import com.weather.radar.forecast.localdaily.network.RequestType;
import com.weather.radar.forecast.localdaily.network.UrlBuilder;
import com.weather.radar.forecast.localdaily.util.AppUtils;
import com.weather.radar.forecast.localdaily.util.CityDataStore;
import com.weather.radar.forecast.localdaily.util.LocaleHelper;
import com.weather.radar.forecast.localdaily.models.CurrentLocation.CurrentLocation;
import com.weather.radar.forecast.localdaily.models.GeoPlace;
import com.weather.radar.forecast.localdaily.models.Location.Address;
import com.weather.radar.forecast.localdaily.models.Location.Geometry;

import org.greenrobot.eventbus.EventBus;

import java.util.Objects;

import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import io.reactivex.ObservableOnSubscribe;

public class LocationService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, RequestCallback, Response.ErrorListener {
    /**
     * Set by requestAddress and cleared only when AddressResultReceiver gets a result, so a
     * request still pending when the client reconnects is sent again from onConnected.
     */
    protected boolean addressRequested = false;
    /**
     * Latest fix, null until the first onLocationChanged; both address paths read it for their
     * coordinates, so they all describe this fix, not the geocoded point.
     */
    protected Location lastLocation;
    /**
     * Set to this in onCreate; buildGoogleApiClient and isGpsEnabled read it, so neither may run
     * before onCreate.
     */
    private Context context;
    private GoogleApiClient googleApiClient;
    private AddressResultReceiver addressResultReceiver;
    private Handler handler = new Handler();

    /**
     * Screen-off ticks only reschedule, so no location work runs while the screen is off;
     * screen-on ticks reconnect, and onConnected then arms the next tick.
     */
    private Runnable intervalRunnable = () -> {
        if (AppUtils.isScreenOn(LocationService.this)) {
            DebugLog.loge("Screen is ON -> update location");
            reconnectClient();
        } else {
            DebugLog.loge("Screen is OFF -> do nothing -> start interval delay");
            scheduleLocationCheck();
        }
    };

    /**
     * Disconnecting first makes connect() fire a fresh onConnected, which is what requests a new
     * fix; if Play services stay unavailable the client remains null and no further tick is
     * scheduled from here.
     */
    private void reconnectClient() {
        disconnectClient();
        if (googleApiClient == null) {
            buildGoogleApiClient();
        }
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
    }

    /**
     * A client that is still connecting is left as it is.
     */
    private void disconnectClient() {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    /**
     * Re-resolves the address of the stored fix without asking for a new one; before the first fix
     * it does nothing.
     */
    private void refreshLocation() {
        if (lastLocation != null) {
            requestAddress();
        }
    }

    /**
     * Removing before posting keeps at most one pending check, so calls from both onConnected and
     * the runnable do not stack.
     */
    private void scheduleLocationCheck() {
        if (handler == null) {
            handler = new Handler();
        }
        handler.removeCallbacks(intervalRunnable);
        handler.postDelayed(intervalRunnable, 180_000);
    }

    /**
     * Success and connection-failure broadcasts use the same action without this extra, so
     * receivers tell failure apart by DETECT_LOCATION being false.
     */
    private void broadcastDetectFailed() {
        Intent broadcastIntent = new Intent(
                "com.weather.radar.forecast.localdailyBROADCAST_LOCATION_SERVICE_ACTION");
        broadcastIntent.putExtra("DETECT_LOCATION", false);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Called only on API 26 and up, where NotificationChannel exists; the channel id must equal
     * the builder's id for the notification to show on that channel.
     */
    private void startForegroundNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "weather_detect_current_location");
        builder.setOngoing(true);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(getString(R.string.txt_current_location));
        builder.setSmallIcon(R.drawable.ic_loacation);
        builder.setSound(null);
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);


        NotificationChannel mChannel = new NotificationChannel(
                "weather_detect_current_location", "Weather Detect Current Location Service",
                NotificationManager.IMPORTANCE_DEFAULT);
        // Sound is cleared on both builder and channel so the ongoing notification stays silent.
        mChannel.setSound(null, null);
        mChannel.enableLights(false);
        mChannel.enableVibration(false);
        mChannel.setShowBadge(false);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Objects.requireNonNull(mNotificationManager).createNotificationChannel(mChannel);
        Notification notification = builder.build();
        // Promotes the service to the foreground with notification id 11, which onStartCommand
        // does on every start from API 26.
        startForeground(11, notification);
    }

    public boolean isGpsEnabled() {
        try {
            // Any exception, such as a null LocationManager, is reported as GPS disabled.
            LocationManager locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * On a provider change, GPS switched on triggers a reconnect for a fresh fix; otherwise only
     * the last fix's address is resolved again.
     */
    private BroadcastReceiver providerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isGpsEnabled()) {
                reconnectClient();
            } else {
                refreshLocation();
            }
        }
    };

    protected void startFetchAddressService() {
        try {
            // A running FetchAddressIntentService means a lookup is already under way, so a second
            // request is dropped rather than queued.
            if (UtilsLib.isServiceRunning(LocationService.this, FetchAddressIntentService.class)) {
                return;
            }
            Intent intent = new Intent(LocationService.this, FetchAddressIntentService.class);
            intent.putExtra(FetchAddressIntentService.RECEIVER, addressResultReceiver);
            intent.putExtra(FetchAddressIntentService.LOCATION_DATA_EXTRA, lastLocation);
            FetchAddressIntentService.enqueueWork(LocationService.this, intent);
        } catch (Exception e) {
            // If handing work to the intent service throws, the address is looked up over the
            // network instead.
            fetchAddressFromCoordinates(lastLocation.getLatitude(), lastLocation.getLongitude());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must precede buildGoogleApiClient, which passes this field to the availability check and
        // the builder.
        context = this;
        addressResultReceiver = new AddressResultReceiver(new Handler());

        buildGoogleApiClient();
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(providerReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(providerReceiver);
        disconnectClient();
        if (handler != null) {
            // Stops the periodic check chain so no runnable fires after the service is gone.
            handler.removeCallbacks(intervalRunnable);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // With setNumUpdates(1), each connection delivers at most one fix here.
        if (location != null) {
            DebugLog.logd("\n----\n"
                    + "latitude: " + location.getLatitude()
                    + "\nlongitude: " + location.getLongitude()
                    + "\n----");
            lastLocation = location;
            requestAddress();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        }
        // Every start command forces a new connection and so a new fix request.
        reconnectClient();
        return START_STICKY;
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reuses the same client; onConnected will request a fix again when the connection
        // returns.
        googleApiClient.connect();
    }

    public void requestAddress() {
        addressRequested = true;
        startFetchAddressService();
    }

    /**
     * The client is only built when the availability check returns ConnectionResult.SUCCESS.
     * Otherwise the field keeps its previous value, which may be null.
     */
    protected synchronized void buildGoogleApiClient() {
        try {
            // The exception path sends the bare broadcast with no DETECT_LOCATION extra.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
                builder.addConnectionCallbacks(this);
                builder.addOnConnectionFailedListener(this);
                builder.addApi(LocationServices.API);
                googleApiClient = builder.build();
            }
        } catch (Exception e) {
            Intent broadcastIntent = new Intent(
                    "com.weather.radar.forecast.localdailyBROADCAST_LOCATION_SERVICE_ACTION");
            sendBroadcast(broadcastIntent);
        }
    }


    public void notifyLocationChanged() {
        DebugLog.loge("");
        // Called after the new address has been saved, so widgets and event-bus listeners read the
        // updated value.
        if (AppUtils.hasActiveWidgets(context)) {
            AppUtils.updateWidgets(context);
        }

        // From API 26 the service's own foreground notification is used instead of starting
        // OngoingNotificationService.
        if (AppUtils.isOngoingNotificationEnabled(this) && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            OngoingNotificationService.start(context);
        }
        EventBus.getDefault().post(UiEvent.CURRENT_ADDRESS_CHANGED);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The early return covers a callback arriving before onCreate has set context.
        if (context == null)
            return;
        try {
            if (hasLocationPermission(context)) {
                // Scheduling before the request keeps the periodic chain alive even if the request
                // below throws and is swallowed.
                scheduleLocationCheck();
                LocationRequest locationRequest = LocationRequest.create();
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                locationRequest.setInterval(180_000L);
                locationRequest.setFastestInterval(30_000L);
                // The request ends after one fix; repetition comes from the handler's 180-second
                // check, not from the interval settings.
                locationRequest.setNumUpdates(1);
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            } else {
                DebugLog.loge("Location permission not granted");
            }
            // Re-sends a lookup that has not yet reported back, even when permission is missing
            // and no new fix was requested.
            if (addressRequested)
                requestAddress();
        } catch (Exception ignore) {
        }
    }
    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasLocationPermission(Context context) {
        int locationFinePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int locationCoarsePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Returns true when fine or coarse (approximate) permission is granted.
        return (locationFinePermission == PackageManager.PERMISSION_GRANTED || locationCoarsePermission == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        disconnectClient();
        Intent broadcastIntent = new Intent(
                "com.weather.radar.forecast.localdailyBROADCAST_LOCATION_SERVICE_ACTION");
        sendBroadcast(broadcastIntent);
    }

    private void fetchAddressFromCoordinates(double lat, double lng) {
        try {
            // Without a network nothing is sent and no failure broadcast follows.
            if (AppUtils.isNetworkAvailable(this)) {
                DebugLog.loge("");
                NetworkRequest request = new NetworkRequest();
                LocaleHelper.applyLocale(this);
                // The reply arrives in onResponse or onError tagged with
                // RequestType.ADDRESS_DETAILS.
                request.sendRequestWithListener(UrlBuilder.getGeocodeLatLngUrl(this, lat, lng), "GET_ADDRESS_FROM_LAT_LNG", true, this, RequestType.ADDRESS_DETAILS);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        DebugLog.loge(error.getMessage());
        // Any Volley error is reported as a failed detection.
        broadcastDetectFailed();
    }

    @Override
    @SuppressLint("CheckResult")
    public void onResponse(RequestType type, String response, String logMessage) {
        if (type == RequestType.ADDRESS_DETAILS) {
            // An empty body returns silently, without a failure broadcast.
            if (response == null || response.isEmpty()) {
                return;
            }

            // Parse the geocoding response off the main thread
            io.reactivex.Observable.create(
                    (ObservableOnSubscribe<Object>) emitter -> {
                        CurrentLocation location = parseCurrentLocation(response);
                        // A parse failure or zero results becomes an error, which the subscriber
                        // turns into broadcastDetectFailed.
                        if (location == null || location.getResults().isEmpty()) {
                            emitter.onError(new NullPointerException(""));
                        } else {
                            try {
                                // Only the first result is used; all three values come from it.
                                String fullAddress = location.getResults().get(0).getFormatted_address();
                                String shortAddress = AddressResolver.getRegionAndCountry(location.getResults().get(0));
                                String countryCode = AddressResolver.getCountryCode(location.getResults().get(0));
                                // For example, with the full-address preference off, the
                                // region-and-country text from AddressResolver is stored as the
                                // formatted address.
                                String displayAddress = AppUtils.isFullAddressEnabled(context) ? fullAddress : shortAddress;
                                Address address;
                                // Coordinates come from lastLocation, not the response.
                                Geometry geometry = new Geometry(new com.weather.radar.forecast.localdaily.models.Location.Location(lastLocation.getLatitude(), lastLocation.getLongitude()));
                                address = new Address();
                                address.setFormatted_address(displayAddress);
                                if (!TextUtils.isEmpty(countryCode)) {
                                    address.setCountry_code(countryCode);
                                }
                                address.setGeometry(geometry);
                                address.isCurrentAddress = true;
                                // Saving before notifying ensures listeners that read
                                // "KEY_OBJECT_ADDRESS" see the new address; these calls run on the
                                // io thread.
                                PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
                                notifyLocationChanged();
                                Intent broadcastIntent = new Intent(
                                        "com.weather.radar.forecast.localdailyBROADCAST_LOCATION_SERVICE_ACTION");
                                sendBroadcast(broadcastIntent);
                                GeoPlace place = new GeoPlace();
                                place.latitude = String.valueOf(lastLocation.getLatitude());
                                place.longitude = String.valueOf(lastLocation.getLongitude());
                                place.full_address_name = displayAddress;
                                place.short_address_name = shortAddress;
                                place.country_code = countryCode;
                                // The GeoPlace keeps both address forms, unlike the Address, which
                                // keeps only the displayed one.
                                CityDataStore.saveGeoPlace(this, place);
                                emitter.onNext(true);
                            } catch (Exception e) {
                                DebugLog.loge(e);
                                emitter.onError(e);
                            }
                        }

                        // After onError the emitter is disposed, so this only takes effect on the
                        // success path.
                        emitter.onComplete();
                    })
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(d -> {
                    }, dThrowable ->
                    {
                        // Runs on the main thread because of observeOn.
                        broadcastDetectFailed();
                    });
        }
    }

    @Override
    public void onError(RequestType originator, int responseCode, String errorMessage) {
        if (originator == RequestType.ADDRESS_DETAILS) {
            // Only address requests report failure here; other request types are ignored.
            broadcastDetectFailed();
        }
    }

    /**
     * Created with a Handler made in onCreate, so onReceiveResult runs on that thread.
     */
    class AddressResultReceiver extends ResultReceiver {
        AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Cleared on every result code so onConnected does not resend a finished lookup.
            addressRequested = false;
            // When resultCode is SUCCESS_RESULT, this string is stored as the formatted address. For
            // any other code it is only logged.
            String resultText = resultData.getString(FetchAddressIntentService.RESULT_DATA_KEY);
            String countryCode = resultData.getString(FetchAddressIntentService.RESULT_DATA_COUNTRY_CODE_KEY, "");

            // A result arriving with no stored fix is dropped, with neither broadcast nor
            // fallback.
            if (lastLocation != null) {
                if (resultCode == FetchAddressIntentService.SUCCESS_RESULT) {
                    // A success with empty text is treated like a failure and retried through
                    // network geocoding.
                    if (resultText != null && !resultText.isEmpty()) {
                        Address address = new Address();
                        address.setFormatted_address(resultText);
                        if (!TextUtils.isEmpty(countryCode)) {
                            address.setCountry_code(countryCode);
                        }
                        address.isCurrentAddress = true;
                        address.setGeometry(new Geometry(new com.weather.radar.forecast.localdaily.models.Location.Location(lastLocation.getLatitude(), lastLocation.getLongitude())));
                        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
                        Intent broadcastIntent = new Intent(
                                "com.weather.radar.forecast.localdailyBROADCAST_LOCATION_SERVICE_ACTION");
                        // This path broadcasts before notifying, the reverse of onResponse.
                        sendBroadcast(broadcastIntent);
                        notifyLocationChanged();
                    } else {
                        fetchAddressFromCoordinates(lastLocation.getLatitude(), lastLocation.getLongitude());
                    }
                } else {
                    DebugLog.loge("ERROR: " + resultText);
                    // Any non-success code falls back to the network geocoding request.
                    fetchAddressFromCoordinates(lastLocation.getLatitude(), lastLocation.getLongitude());
                }
            }
        }
    }

    private CurrentLocation parseCurrentLocation(String jsonResponse) {
        try {
            Gson gson = new Gson();
            // Any malformed JSON or mapping error makes this return null, which onResponse reports
            // as a failed detection.
            JsonObject jsonObject = gson.fromJson(jsonResponse, JsonObject.class);
            return gson.fromJson(jsonObject, new TypeToken<CurrentLocation>() {
            }.getType());
        } catch (Exception e) {
            return null;
        }
    }
}
