/*
 * Keeps an ongoing foreground notification that shows the clock, the first saved address and its
 * current temperature. The notification is redrawn on every minute tick, and the weather is
 * refetched every 30 minutes. onCreate and onStartCommand post a placeholder notification and call
 * fetchWeather, which shows cached weather from the database and asks WeatherRequester for new
 * data only when the cache is 30 minutes old or more. The network callbacks clear the shared
 * refreshing flag, which swaps the spinning refresh icon back to the button, and then redraw
 * through updateNotification. Every redraw uses notification id 1122 and stops the service once
 * the setting is turned off.
 */
package com.weather.radar.forecast.localdaily.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.radar.forecast.localdaily.R;
import com.weather.radar.forecast.localdaily.activities.SettingActivity;
import com.weather.radar.forecast.localdaily.database.ApplicationModules;
import com.weather.radar.forecast.localdaily.database.PreferenceHelper;
import com.weather.radar.forecast.localdaily.network.WeatherRequester;
import com.weather.radar.forecast.localdaily.network.RequestCallback;
import com.weather.radar.forecast.localdaily.network.RequestType;
import com.weather.radar.forecast.localdaily.util.AppUtils;
import com.weather.radar.forecast.localdaily.util.LocaleHelper;
import com.weather.radar.forecast.localdaily.models.Location.Address;
import com.weather.radar.forecast.localdaily.models.weather.Currently;
import com.weather.radar.forecast.localdaily.models.weather.WeatherEntity;

import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

/**
 * Serves as its own listener for Volley errors and for WeatherRequester results, so all three
 * callbacks act on this service's fields.
 */
public class OngoingNotificationService extends Service implements Response.ErrorListener, RequestCallback {
    private Context appContext;
    /**
     * Stays null until weather is read from the database or parsed from a response; while it is
     * null, updateNotification shows "--" and the default cloud icon.
     */
    private WeatherEntity currentWeather;
    /**
     * fetchWeather replaces or nulls this on each run; onResponse saves weather only while it is
     * non-null.
     */
    private Address address = new Address();
    /**
     * The no-argument Handler binds to the looper of the thread that builds the service, which is
     * the main thread, so posted refreshes and requests run there.
     */
    private Handler handler = new Handler();
    /**
     * True while a request is outstanding; updateNotification uses it to choose between the
     * refresh button and its animation view.
     */
    private boolean refreshing = false;

    /**
     * ACTION_TIME_TICK fires once a minute, so the clock text is redrawn from the current fields
     * without a network fetch.
     */
    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNotification();
        }
    };

    /**
     * Called only from onCreate and undone in onDestroy; a failure to register is swallowed, which
     * leaves the clock frozen until the next fetch.
     */
    private void registerTimeReceiver() {
        try {
            IntentFilter i = new IntentFilter();
            i.addAction(Intent.ACTION_TIME_TICK);
            i.addAction(Intent.ACTION_TIME_CHANGED);
            registerReceiver(timeTickReceiver, i);
        } catch (Exception ignored) {
        }
    }

    /**
     * From Android O on, a service started with startForegroundService must call startForeground
     * quickly. This posts a plain notification under id 1122, which updateNotification later
     * replaces in place. Below O, nothing is posted here.
     */
    private void startForegroundNotification() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, "Weather On-going Notification Channel_ID");
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(getString(R.string.lbl_ongoing_notification));
        builder.setOngoing(true);
        builder.setSmallIcon(R.drawable.ic_cloudy_min);

        // AUTO CREATE CHANNEL
        createChannel(appContext, builder);

        Notification notification = builder.build();
        startForeground(1122, notification);
    }

    /**
     * Remains null until fetchWeather finds an address that has coordinates.
     */
    private String addressName;

    /**
     * stopForeground(true) removes the 1122 notification before the service stops itself.
     */
    private void stopNotificationService() {
        stopForeground(true);
        stopSelf();
    }

    /**
     * The locale is applied before the base context is attached, so getString and the layouts
     * resolve in the chosen language.
     */
    @Override
    protected void attachBaseContext(Context base) {
        LocaleHelper.applyLocale(base);
        super.attachBaseContext(base);
    }

    /**
     * Rebuilds the whole notification from the current fields on every call: minute ticks,
     * fetchWeather and the network callbacks. Any exception is logged and dropped, which leaves
     * the previously posted notification as it was.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void updateNotification() {
        try {
            // With the setting off, every caller ends here: the notification is cancelled and the
            // service stops.
            boolean isNotificationEnabled = AppUtils.isOngoingNotificationEnabled(this);
            if (!isNotificationEnabled) {
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                // clear notification
                notificationManager.cancel(1122);
                stopNotificationService();
                return;
            }
            LocaleHelper.applyLocale(this);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "Weather On-going Notification Channel_ID");
            RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.layout_custom_notification);
            // At 14:05, "HH:mm" gives "14:05", and the 12-hour pattern "hh:mm a" gives "02:05 PM".
            String timeFormatSystem = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");
            String timeFormatSetting = isTwelveHourFormat() ? UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a") : timeFormatSystem;
            contentView.setTextViewText(R.id.tv_time_system, timeFormatSetting);
            contentView.setTextViewText(R.id.tv_address_name, addressName);
            if (currentWeather != null) {
                Currently currently = currentWeather.getCurrently();
                String temperatureString;
                int tempCurrentlyNumber;
                // The stored temperature is treated as Fahrenheit and is converted only for
                // Celsius. For example, 68.4 rounds to 68 and shows "68°F (summary)".
                if (AppUtils.isFahrenheit(this)) {
                    tempCurrentlyNumber = (int) Math.round(currently.getTemperature());
                    temperatureString = tempCurrentlyNumber + "\u00b0F (" + AppUtils.getLocalizedSummary(currently.getSummary(), this) + ")";
                } else {
                    tempCurrentlyNumber = (int) Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature()));
                    temperatureString = tempCurrentlyNumber + "\u00b0C (" + AppUtils.getLocalizedSummary(currently.getSummary(), this) + ")";
                }
                // status bar icon showing the displayed temperature
                String drawableName;

                // The status-bar icon name is "ft" plus the absolute value for negative numbers,
                // clamped at 130, or "f" plus the value, clamped at 99. So -5 becomes "ft5", 104
                // becomes "f99" and 0 becomes "f0".
                if (tempCurrentlyNumber <= -1) {
                    drawableName = "ft";
                    if (tempCurrentlyNumber <= -130)
                        tempCurrentlyNumber = -130;
                } else {
                    drawableName = "f";
                    if (tempCurrentlyNumber > 99) {
                        tempCurrentlyNumber = 99;
                    }
                }
                drawableName += Math.abs(tempCurrentlyNumber);
                DebugLog.loge("drawableName: " + drawableName);
                // getIdentifier looks up a drawable by its name in the app package and returns 0
                // when there is none.
                int resId = getResources().getIdentifier(drawableName, "drawable", "com.weather.radar.forecast.localdaily");

                // if cannot get the res id
                if (resId == 0) {
                    // Returning here skips startForeground, so the previously posted notification
                    // stays on screen unchanged.
                    return;
                }
                int weatherIconRes = AppUtils.getWeatherIconRes(currently.getSummary(), currently.getIcon(), false);
                mBuilder.setSmallIcon(resId);
                contentView.setTextViewText(R.id.tv_temperature, temperatureString); // update temperature
                contentView.setImageViewResource(R.id.iv_large_weather, weatherIconRes);
            } else {
                contentView.setTextViewText(R.id.tv_temperature, "--"); // update temperature
                contentView.setImageViewResource(R.id.iv_large_weather, R.drawable.ic_cloudy_min);
                mBuilder.setSmallIcon(R.drawable.ic_cloudy_min);
            }
            // Tapping the notification body opens SettingActivity.
            Intent intent = new Intent(this, SettingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pIntent = PendingIntent.getActivity(this, PendingIntent.FLAG_UPDATE_CURRENT, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(pIntent);

            // onStartCommand does not read this action. Any start of the service while the setting
            // is on runs fetchWeather, so the refresh button triggers a full fetch.
            Intent refreshIntent = new Intent(this, OngoingNotificationService.class);
            refreshIntent.setAction("REFRESH_ONGOING_NOTIFICATION");
            PendingIntent refreshPendingIntent = PendingIntent.getService(this, PendingIntent.FLAG_UPDATE_CURRENT, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            contentView.setOnClickPendingIntent(R.id.iv_refresh_notification, refreshPendingIntent);
            mBuilder.setAutoCancel(true);
            mBuilder.setContent(contentView);
            mBuilder.setOngoing(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                mBuilder.setGroup("com.weather.radar.forecast.localdaily.OngoingNotification");

            // refreshing is true between fetchWeather starting a fetch and one of the callbacks
            // finishing it, so only one of the two views is visible at a time.
            if (refreshing) {
                contentView.setViewVisibility(R.id.iv_refresh_notification, View.INVISIBLE);
                contentView.setViewVisibility(R.id.iv_refresh_notification_animation, View.VISIBLE);
            } else {
                contentView.setViewVisibility(R.id.iv_refresh_notification, View.VISIBLE);
                contentView.setViewVisibility(R.id.iv_refresh_notification_animation, View.INVISIBLE);
            }

            Notification note = mBuilder.build();

            // The assignment replaces every flag the builder set, so only FLAG_NO_CLEAR remains on
            // the posted notification.
            note.flags = Notification.FLAG_NO_CLEAR;
            // Makes sure the channel exists before the notification is posted; the builder already
            // carries the same channel id.
            createChannel(appContext, mBuilder);
            // Because the id matches the placeholder, this updates the existing notification
            // instead of adding a second one.
            startForeground(1122, note);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    public void fetchWeather() {
        try {
            // The refresh is rescheduled before any early return, so the 30-minute cycle continues
            // even when this call finds no address.
            scheduleRefresh();
            address = null;
            List<Address> addressList = ApplicationModules.getAddressList(this);
            if (!addressList.isEmpty()) {
                address = addressList.get(0);
            }

            // With no saved address, the notification is cancelled and foreground is dropped, but
            // the service, its receiver and the scheduled refresh stay active.
            if (address == null) {
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                // clear notification
                notificationManager.cancel(1122);
                stopForeground(true);
                return;
            }

            // Without coordinates this returns before refreshing is set, so nothing is redrawn or
            // requested.
            if (address.getGeometry() == null || address.getGeometry().getLocation() == null)
                return;

            addressName = address.getFormatted_address();
            final double lat = address.getGeometry().getLocation().getLat();
            final double lng = address.getGeometry().getLocation().getLng();

            currentWeather = ApplicationModules.getInstants().getWeatherData(appContext, ApplicationModules.getAddressId(address));

            // start refresh animation
            refreshing = true;

            if (currentWeather != null) {
                updateNotification(); // update temperature from DB

                // 1800000 ms is 30 minutes. If the cache is younger than that, no request is made,
                // and the animation stops after 1.5 s.
                if ((System.currentTimeMillis() - currentWeather.getUpdatedTime()) < 1800000L) {
                    DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(currentWeather.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                    handler.postDelayed(() -> {
                        refreshing = false;
                        updateNotification();
                    }, 1500);
                    return;
                }
            } else {
                updateNotification(); // show loading icon immediately
            }
            // The tag NOTIFI_TEMP_WEATHER is the only one that onResponse parses; the answer or
            // the failure arrives through the listener methods below.
            handler.post(() -> {
                WeatherRequester weatherRequester = new WeatherRequester(RequestType.NOTIFI_TEMP_WEATHER, this); // request temp data
                LocaleHelper.applyLocale(this);
                weatherRequester.fetchWeatherIfStale15Min(this, lat, lng, -1L);
            });

        } catch (Exception e) {
            // On failure the animation is stopped, the current state is drawn once, and the whole
            // service stops.
            e.printStackTrace();
            refreshing = false;
            updateNotification();
            stopNotificationService();
        }
    }

    /**
     * Removing the pending runnable before posting keeps at most one refresh queued, however often
     * fetchWeather runs.
     */
    private void scheduleRefresh() {
        if (handler == null)
            handler = new Handler();
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, 1800000L);
    }

    /**
     * When the screen is off or the setting is disabled, this does nothing and schedules nothing,
     * so the cycle resumes only at the next fetchWeather.
     */
    private Runnable refreshRunnable = () -> {
        if (AppUtils.isScreenOn(appContext) && AppUtils.isOngoingNotificationEnabled(appContext)) {
            fetchWeather();
        }
    };

    @Override
    public void onCreate() {
        // The foreground notification is posted first, to satisfy the startForegroundService
        // deadline; the time receiver is registered only once per instance.
        super.onCreate();
        LocaleHelper.applyLocale(this);
        appContext = this;
        startForegroundNotification();
        registerTimeReceiver();
    }

    @Override
    public void onDestroy() {
        // Removes the pending 30-minute refresh. Unregistering throws if registration had failed,
        // so that exception is ignored.
        super.onDestroy();
        if (handler != null)
            handler.removeCallbacks(refreshRunnable);
        try {
            unregisterReceiver(timeTickReceiver);
        } catch (Exception ignore) {
        }
        DebugLog.loge("OngoingNotificationService onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LocaleHelper.applyLocale(this);
        appContext = this;

        startForegroundNotification();
        if (AppUtils.isOngoingNotificationEnabled(appContext)) {
            fetchWeather();
        } else {
            stopNotificationService();
        }
        return START_STICKY;

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Does nothing when the setting is off. ContextCompat falls back to startService below Android
     * O; from O on, the startForeground call in onCreate and onStartCommand satisfies
     * startForegroundService.
     */
    public static void start(Context context) {
        if (context == null || !AppUtils.isOngoingNotificationEnabled(context)) return;

        Intent intent = new Intent(context, OngoingNotificationService.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Creates a silent channel with no vibration, lights or badge, and points the builder at it;
     * below Android O it does nothing.
     */
    public static void createChannel(Context context, NotificationCompat.Builder builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel channel = new NotificationChannel(
                    "Weather On-going Notification Channel_ID",
                    "Weather On-going Notification Channel_Name",
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.enableLights(false);
            channel.setShowBadge(false);

            builder.setChannelId("Weather On-going Notification Channel_ID");

            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * The preference is stored as text. Boolean.parseBoolean returns true only for "true" in any
     * letter case, and false for anything else, including null.
     */
    public boolean isTwelveHourFormat() {
        String timeFormat = PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", this);
        return Boolean.parseBoolean(timeFormat);
    }

    @Override
    public void onResponse(RequestType tag, String response, String url) {
        // refreshing is cleared for every tag, but only the temperature request is parsed.
        refreshing = false; // stop refresh animation
        if (tag.equals(RequestType.NOTIFI_TEMP_WEATHER)) {
            // A response that fails to parse leaves currentWeather null, so the redraw shows "--".
            currentWeather = AppUtils.parseWeatherEntity(response);
            updateNotification(); // update UI only after temp data received

            if (currentWeather != null) {
                // The timestamp lets the next fetchWeather within 30 minutes use this saved copy
                // instead of making a request.
                currentWeather.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    currentWeather.setAddressFormatted(address.getFormatted_address());
                    ApplicationModules.getInstants().saveWeatherData(appContext, ApplicationModules.getAddressId(address), currentWeather);
                }
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // After a failure, refreshing is cleared and the view redrawn one second later; any
        // weather already in currentWeather stays on screen.
        handler.postDelayed(() -> {
            refreshing = false;
            updateNotification();
        }, 1000);
    }

    @Override
    public void onError(RequestType tag, int responseCode, String msg) {
        handler.postDelayed(() -> {
            refreshing = false;
            updateNotification();
        }, 1000);
    }
}
