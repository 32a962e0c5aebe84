package com.weather.radar.forecast.localdaily;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import com.evernote.android.job.JobManager;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.weather.radar.forecast.localdaily.job.DailyNotificationJobCreator;
import com.weather.radar.forecast.localdaily.news.WeatherNewsHelper;
import com.weather.radar.forecast.localdaily.receiver.LockScreenReceiver;
import com.weather.radar.forecast.localdaily.service.CheckScreenStateService;
import com.weather.radar.forecast.localdaily.util.AppUtils;
import com.weather.radar.forecast.localdaily.util.DailyNotificationHelper;
import com.weather.radar.forecast.localdaily.util.LocaleHelper;
import com.weather.radar.forecast.localdaily.widgets.WidgetPrefs;

import d.o.b;

import e.b.a.n;
import e.b.a.v.m;

/**
 * Application subclass holding process-wide state: the singleton instance, a foreground flag and a
 * request holder that is built on first use.
 */
public class BaseApplication extends b {

    public static boolean debugMode;

    public static final String TAG = BaseApplication.class
            .getSimpleName();

    private static BaseApplication instance;
    /**
     * Written only by the two static setters, so its value depends on callers pairing them.
     */
    private static boolean appInForeground;

    public static void setAppInBackground() {
        appInForeground = false;
    }

    public static void setAppInForeground() {
        appInForeground = true;
    }

    private n requestQueue;

    /**
     * Resources are null while the app is being replaced; the process is killed in that case.
     *
     * @return true if the process was killed
     */
    private boolean killIfReplacing() {
        if (getResources() == null) {
            DebugLog.loge("app is replacing...kill");
            android.os.Process.killProcess(android.os.Process.myPid());
            return true;
        }
        return false;
    }

    public static synchronized BaseApplication getInstance() {
        if (instance == null) instance = new BaseApplication();
        return instance;
    }

    public static boolean isAppInForeground() {
        return appInForeground;
    }

    /**
     * Built once from the application context, so it is not tied to any activity, and returned
     * unchanged on later calls.
     */
    public n getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = m.a(getApplicationContext());
        }

        return requestQueue;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleHelper.applyLocale(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the replacement check so getInstance returns this object even when
        // onCreate stops early.
        instance = this;

        DebugLog.DEBUG = false;

        // When this returns true the process is already being killed, so no jobs, receivers or
        // notifications are set up.
        if (killIfReplacing()) return;

        // A failure to create the job manager is only logged, so the rest of startup still runs.
        try {
            JobManager.create(this).addJobCreator(new DailyNotificationJobCreator());
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }


        SharedPreference.setPreferenceMode(this, SharedPreference.PreferenceMode.MODE_DEFAULT);

        // Unregistering first keeps a repeated call from leaving the same receiver registered
        // twice.
        WeatherNewsHelper.unregisterScreenReceiver(this);
        WeatherNewsHelper.registerScreenReceiver(this);

        // The power-save receiver is set up only on Lollipop (API 21) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WidgetPrefs.unregisterPowerSaveReceiver(this);
            WidgetPrefs.registerPowerSaveReceiver(this);
        }

        boolean isSupportOngoingNotification = AppUtils.isOngoingNotificationSupported(this);
        if (isSupportOngoingNotification) {
            DailyNotificationHelper.startOngoingNotification(this);
        }

        if (AppUtils.isLockScreenEnabled(this)) {
            registerScreenStateMonitor(this);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * TextUtils.isEmpty treats null like an empty string, so a null tag is also replaced by TAG.
     */
    public <T> void addRequest(e.b.a.m<T> req, String tag) {
        // set the default tag if tag is empty
        req.b(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().a(req);
    }

    /**
     * From Android O on, a receiver registered at runtime listens for screen on, screen off and
     * user present. Older versions start CheckScreenStateService instead. Any exception in either
     * path is caught here and never reaches the caller.
     */
    public static void registerScreenStateMonitor(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(Intent.ACTION_SCREEN_ON);
                    filter.addAction(Intent.ACTION_SCREEN_OFF);
                    filter.addAction(Intent.ACTION_USER_PRESENT);
                    LockScreenReceiver mReceiver = new LockScreenReceiver();
                    // Registered on the application context, so the registration is not bound to
                    // the lifetime of the context that was passed in.
                    context.getApplicationContext().registerReceiver(mReceiver, filter);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                context.startService(new Intent(context, CheckScreenStateService.class));
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }
}
