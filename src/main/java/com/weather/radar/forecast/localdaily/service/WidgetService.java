/*
 * Foreground service that keeps app widgets current. On each minute tick it redraws all widgets
 * when the screen is on; otherwise it sets waitingForUnlock so that the next screen-on or unlock
 * broadcast redraws them once. Both receivers are registered in onCreate and removed in onDestroy.
 * onStartCommand re-posts the low-priority notification (id 111) and stops the service when no
 * widget is active.
 */
package com.weather.radar.forecast.localdaily.service;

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
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.radar.forecast.localdaily.MainActivity;
import com.weather.radar.forecast.localdaily.R;
import com.weather.radar.forecast.localdaily.util.LocaleHelper;
import com.weather.radar.forecast.localdaily.util.AppUtils;

import androidx.core.content.ContextCompat;

public class WidgetService extends Service {

    private Context appContext;
    private NotificationCompat.Builder foregroundBuilder;
    private NotificationManager notificationManager;
    /**
     * Shared by the two receivers: set by a tick that arrives while the screen is off, and cleared
     * after a redraw.
     */
    private boolean waitingForUnlock;

    /**
     * For example, a tick at 10:00 with the screen off sets the flag, and turning the screen on at
     * 10:03 redraws at once instead of waiting for the 10:04 tick.
     */
    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppUtils.isScreenOn(context)) {
                AppUtils.updateAllWidgets(context);
                waitingForUnlock = false;
            } else {
                waitingForUnlock = true;
            }
        }
    };

    /**
     * Checks that the service is running before calling stopService.
     */
    public static void stopIfRunning(Context context) {
        if (context != null && UtilsLib.isServiceRunning(context, WidgetService.class)) {
            context.stopService(new Intent(context, WidgetService.class));
        }
    }

    /**
     * ACTION_SCREEN_OFF reaches this receiver but fails the action check, so it changes nothing.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) return;
            if (TextUtils.equals(intent.getAction(), Intent.ACTION_SCREEN_ON)
                    || TextUtils.equals(intent.getAction(), Intent.ACTION_USER_PRESENT)) {
                if (waitingForUnlock) {
                    AppUtils.updateAllWidgets(context);
                    waitingForUnlock = false;
                }
            }
        }
    };

    /**
     * The builder and channel are created only on the first call; later calls re-post the cached
     * builder. PRIORITY_MIN affects only versions before O, because from O on the channel's
     * importance applies.
     */
    private void startForegroundNotification() {
        if (foregroundBuilder == null) {
            Intent notificationIntent = new Intent(appContext, MainActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0, notificationIntent, 0);
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(getApplicationContext(), "Weather_Widget_Service");
            builder.setContentTitle(getString(R.string.lbl_app_widgets));
            builder.setContentText(getString(R.string.lbl_keep_control_widget_service_running));
            builder.setContentIntent(contentIntent);
            builder.setOngoing(true);
            builder.setPriority(Notification.PRIORITY_MIN);
            builder.setSmallIcon(R.drawable.ic_widget);
            foregroundBuilder = builder;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
                builder.setSmallIcon(R.drawable.ic_widget);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                foregroundBuilder.setGroup("Weather Widget");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel = new NotificationChannel("Weather_Widget_Service", "Weather Widget Service", NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.setSound(null, null);
                mChannel.enableVibration(false);
                mChannel.enableLights(false);
                // Because the cached builder is re-posted on every start, setOnlyAlertOnce keeps
                // those updates from alerting again.
                foregroundBuilder.setOnlyAlertOnce(true);
                builder.setChannelId("Weather_Widget_Service");
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(mChannel);
                }
            }
        }
        // Reusing id 111 replaces the existing notification instead of stacking new ones.
        startForeground(111, foregroundBuilder.build());
    }

    /**
     * Unregistering throws if registration had failed, so the exception is only logged.
     */
    private void unregisterTimeReceiver() {
        try {
            unregisterReceiver(timeTickReceiver);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    private void unregisterScreenReceiver() {
        try {
            unregisterReceiver(screenReceiver);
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
    public void onCreate() {
        super.onCreate();
        LocaleHelper.applyLocale(this);
        appContext = this;
        // Must be set before startForegroundNotification, which needs it to create the channel on
        // Android O and later.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        startForegroundNotification();
        registerTimeReceiver();
        registerScreenReceiver();
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        unregisterTimeReceiver();
        unregisterScreenReceiver();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LocaleHelper.applyLocale(this);
        appContext = this;
        // The notification is posted before the widget check, so even a start that stops right
        // away has called startForeground as startForegroundService requires.
        startForegroundNotification();

        if (!AppUtils.hasActiveWidgets(appContext)) {
            stopForeground(true);
            stopSelf();
        }

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Unlike the check in onStartCommand, this starts the service without asking whether widgets
     * exist; onStartCommand stops it when none are active.
     */
    public static void start(Context context) {
        if (context == null) return;

        Intent intent = new Intent(context, WidgetService.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ContextCompat.startForegroundService(context, intent);
    }

    private void registerScreenReceiver() {
        try {
            IntentFilter screenFilter = new IntentFilter();
            screenFilter.addAction(Intent.ACTION_SCREEN_ON);
            screenFilter.addAction(Intent.ACTION_USER_PRESENT);
            screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(screenReceiver, screenFilter);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    private void registerTimeReceiver() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            registerReceiver(timeTickReceiver, filter);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
