/*
 * Runs once per start. onStartCommand goes to the foreground on O+ and reads the hour, then
 * loadWeather takes the first stored address and either posts from cache or requests fresh data
 * with this service as callback. onResponse parses and saves the reply, and onError falls back to
 * the cache. Each path ends in finish, which sets the finished flag so later callbacks are
 * ignored, drops the foreground notice and stops with the latest start id. postNotification builds
 * the text, icons and tap intent from one WeatherEntity.
 */
package com.weather.radar.forecast.localdaily.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.utility.DebugLog;
import com.weather.radar.forecast.localdaily.R;
import com.weather.radar.forecast.localdaily.activities.SettingActivity;
import com.weather.radar.forecast.localdaily.database.ApplicationModules;
import com.weather.radar.forecast.localdaily.models.Location.Address;
import com.weather.radar.forecast.localdaily.models.weather.Currently;
import com.weather.radar.forecast.localdaily.models.weather.DataDay;
import com.weather.radar.forecast.localdaily.models.weather.WeatherEntity;
import com.weather.radar.forecast.localdaily.network.RequestCallback;
import com.weather.radar.forecast.localdaily.network.RequestType;
import com.weather.radar.forecast.localdaily.network.WeatherRequester;
import com.weather.radar.forecast.localdaily.util.AppUtils;
import com.weather.radar.forecast.localdaily.util.LocaleHelper;

import java.util.List;

/**
 * Started by DailyNotificationJob at 6, 12 and 18 o'clock with the int extra HOUR_OF_DAY. Fetches
 * the forecast for the first saved address (cache younger than 30 minutes is reused), posts the
 * day's weather notification for that hour and stops. Tapping the notification opens the app.
 */
public class DailyNotificationService extends Service implements RequestCallback {

    /**
     * Values of 12 and above select the midday label and 18 and above the evening one; below 12
     * gives the morning label and the day's summary.
     */
    public static final String EXTRA_HOUR_OF_DAY = "HOUR_OF_DAY";
    /**
     * Shared by the foreground notice and the weather notification; createChannel registers it
     * under this id.
     */
    private static final String CHANNEL_ID = "Weather Daily Notification Channel_ID";
    /**
     * The two ids differ so stopForeground(true) removes only the foreground notice, leaving the
     * weather notification posted under NOTIFICATION_ID.
     */
    private static final int FOREGROUND_ID = 1133;
    private static final int NOTIFICATION_ID = 1134;

    /**
     * First saved address, set by loadWeather; postNotification reads its formatted address for
     * the title, so it must be set before posting.
     */
    private Address address;
    /**
     * Stored forecast read before any request; it is the fallback for onError, a failed parse and
     * a missing location.
     */
    private WeatherEntity cachedWeather;
    /**
     * Kept at 6 when there is no intent or no extra, which takes the morning branch.
     */
    private int hourOfDay = 6;
    /**
     * Passed to stopSelf, which stops only if this is the newest start, so a newer start is not
     * cut short.
     */
    private int lastStartId;
    private WeatherRequester weatherRequester;
    /**
     * Set by finish; callbacks arriving after it return at once, so nothing is posted twice.
     */
    private boolean finished;

    /**
     * Copies the caller's intent so its extras, including the hour, come along, then points it at
     * this service; a null intent gives one with no extras, so the hour stays 6.
     */
    public static void start(Context context, Intent intent) {
        if (context == null) return;
        Intent service = intent == null ? new Intent() : new Intent(intent);
        service.setClass(context, DailyNotificationService.class);
        try {
            ContextCompat.startForegroundService(context, service);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        LocaleHelper.applyLocale(base);
        super.attachBaseContext(base);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        finished = false;
        // Started with startForegroundService on O+, so it must go to the foreground at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
            builder.setContentTitle(getString(R.string.app_name));
            builder.setContentText(getString(R.string.lbl_daily_notification));
            builder.setSmallIcon(R.drawable.ic_cloudy_min);
            // The channel must exist before startForeground on O+, or the foreground notification
            // is rejected.
            createChannel(this);
            startForeground(FOREGROUND_ID, builder.build());
        }
        if (intent != null) {
            hourOfDay = intent.getIntExtra(EXTRA_HOUR_OF_DAY, 6);
        }
        loadWeather();
        // If the process is killed mid-request, the service is not recreated.
        return START_NOT_STICKY;
    }

    private void loadWeather() {
        try {
            List<Address> addresses = ApplicationModules.getAddressList(this);
            // A null or empty list means no saved place, so the service finishes without posting.
            address = addresses == null || addresses.isEmpty() ? null : addresses.get(0);
            if (address == null) {
                finish();
                return;
            }
            cachedWeather = ApplicationModules.getInstants().getWeatherData(this, ApplicationModules.getAddressId(address));
            // Cache younger than 30 minutes (1,800,000 ms) is posted without a request.
            if (cachedWeather != null && (System.currentTimeMillis() - cachedWeather.getUpdatedTime()) < 1800000L) {
                // For example, data updated 20 minutes ago (1,200,000 ms) is posted as is; at 40
                // minutes (2,400,000 ms) the code goes on to a request.
                postNotification(cachedWeather);
                finish();
                return;
            }
            // Without coordinates no request can be made, so the cache is posted however old it
            // is.
            if (address.getGeometry() == null || address.getGeometry().getLocation() == null) {
                if (cachedWeather != null) postNotification(cachedWeather);
                finish();
                return;
            }
            double lat = address.getGeometry().getLocation().getLat();
            double lng = address.getGeometry().getLocation().getLng();
            // This service is the callback; onResponse or onError finishes it, and until then it
            // stays in the foreground.
            weatherRequester = new WeatherRequester(RequestType.NOTIFI_WEATHER, this);
            LocaleHelper.applyLocale(this);
            weatherRequester.fetchWeatherIfStale15Min(this, lat, lng, 0L);
        } catch (Exception e) {
            DebugLog.loge(e);
            // Any failure still ends in finish, so the service does not stay in the foreground.
            finish();
        }
    }

    @Override
    public void onResponse(RequestType requestType, String response, String requestTag) {
        // A reply arriving after finish is dropped.
        if (finished) return;
        WeatherEntity weather = null;
        try {
            weather = AppUtils.parseWeatherEntity(response);
            if (weather != null && address != null) {
                // Stamped with the time of receipt, which the 30-minute cache check in loadWeather
                // compares against; the address text is stored with the record.
                weather.setUpdatedTime(System.currentTimeMillis());
                weather.setAddressFormatted(address.getFormatted_address());
                ApplicationModules.getInstants().saveWeatherData(this, ApplicationModules.getAddressId(address), weather);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        // A failed parse falls back to the cache; if both are null, postNotification returns
        // without posting.
        postNotification(weather != null ? weather : cachedWeather);
        finish();
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String errorBody) {
        if (finished) return;
        // Without fresh data the cached forecast, if any, is posted.
        postNotification(cachedWeather);
        finish();
    }

    /**
     * Title: temperature and address; text: summary; big text adds today's min / max. Nothing is
     * posted without weather data.
     */
    private void postNotification(WeatherEntity weather) {
        if (weather == null || weather.getCurrently() == null) return;
        try {
            Currently currently = weather.getCurrently();
            boolean isF = AppUtils.isFahrenheit(this);
            String unit = isF ? "\u00b0F" : "\u00b0C";
            // For example, with Fahrenheit chosen, 71.6 rounds to 72, giving a title of "72°F - "
            // followed by the address.
            String title = toDisplay(currently.getTemperature(), isF) + unit + " - " + address.getFormatted_address();
            String summary = AppUtils.getLocalizedSummary(currently.getSummary(), this);
            String text = summary;
            DataDay today = null;
            // Only the first daily entry is treated as today; a missing or empty list leaves the
            // plain current summary as the text.
            if (weather.getDaily() != null && weather.getDaily().getData() != null && !weather.getDaily().getData().isEmpty()) {
                today = weather.getDaily().getData().get(0);
            }
            if (today != null) {
                // The morning notification leads with the day's forecast summary.
                if (hourOfDay < 12 && today.getSummary() != null) {
                    summary = AppUtils.getLocalizedSummary(today.getSummary(), this);
                }
                // Min and max go through the same rounding and unit as the title.
                text = summary + " " + getString(R.string.txt_daily_min_max,
                        toDisplay(today.getTemperatureMin(), isF) + unit, toDisplay(today.getTemperatureMax(), isF) + unit);
            }

            int smallIcon = R.drawable.ic_cloudy_min;
            // Checked against 0 below; only a nonzero resource id is decoded into the large icon.
            int largeIcon = AppUtils.getWeatherIconRes(currently.getSummary(), currently.getIcon(), false);

            Intent intent = new Intent(this, SettingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            // FLAG_IMMUTABLE exists from API 23; Android 12 and later require a mutability flag on
            // every PendingIntent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) piFlags |= PendingIntent.FLAG_IMMUTABLE;
            // Using request code NOTIFICATION_ID with FLAG_UPDATE_CURRENT reuses one PendingIntent
            // across runs and refreshes its intent each time.
            PendingIntent contentIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, intent, piFlags);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
            builder.setSmallIcon(smallIcon);
            if (largeIcon != 0) {
                builder.setLargeIcon(android.graphics.BitmapFactory.decodeResource(getResources(), largeIcon));
            }
            builder.setContentTitle(title);
            builder.setContentText(text);
            builder.setSubText(getHourLabel());
            // BigTextStyle shows the full text when expanded, since the one-line content text may
            // be cut.
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
            builder.setContentIntent(contentIntent);
            builder.setAutoCancel(true);
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            // Creating a channel that already exists with the same id does no harm, so calling
            // this on every post keeps the channel present.
            createChannel(this);
            Notification notification = builder.build();
            // The same id is used each time, so a later run replaces the earlier notification
            // instead of adding another.
            NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Hour 6 gives the morning label, 12 midday and 18 evening; any hour below 12, including the
     * default, counts as morning.
     */
    private String getHourLabel() {
        if (hourOfDay >= 18) return getString(R.string.lbl_evening_forecast);
        if (hourOfDay >= 12) return getString(R.string.lbl_midday_forecast);
        return getString(R.string.lbl_morning_forecast);
    }

    /**
     * Takes the value as Fahrenheit and converts only when Celsius is chosen; Math.round rounds
     * halves up, so 72.5 gives 73 and -0.5 gives 0.
     */
    private String toDisplay(double fahrenheit, boolean isF) {
        return String.valueOf(Math.round(isF ? fahrenheit : AppUtils.fahrenheitToCelsius(fahrenheit)));
    }

    private void finish() {
        finished = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passing true removes the foreground notice; the weather notification has its own id
            // and stays.
            stopForeground(true);
        }
        // A start that arrived in the meantime has a newer id, so this call leaves the service
        // running.
        stopSelf(lastStartId);
    }

    /**
     * Public and static so it can be called without an instance; below O there are no channels and
     * it does nothing.
     */
    public static void createChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Weather Daily Notification Channel_Name", NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service is only started.
        return null;
    }
}
