/*
 * Sets up app-wide state when the process starts and keeps it in statics: the application
 * instance, a foreground flag that other code sets, a lazily built Volley request queue, and the
 * receiver that watches screen state. onCreate runs in a fixed order. It records the instance and
 * stops if resources are missing. It then registers the daily notification job creator, sets the
 * preference mode and re-registers receivers. Last, it starts the ongoing notification and the
 * lock screen monitor when settings allow.
 */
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

import androidx.multidex.MultiDexApplication;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.weather.radar.forecast.localdaily.network.UrlBuilder;

public class BaseApplication extends MultiDexApplication {

    public static boolean debugMode;

    public static final String TAG = BaseApplication.class
            .getSimpleName();

    private static BaseApplication instance;
    /**
     * Plain static flag with no synchronization; it starts false and changes only through
     * setAppInForeground and setAppInBackground.
     */
    private static boolean appInForeground;

    public static void setAppInBackground() {
        appInForeground = false;
    }

    public static void setAppInForeground() {
        appInForeground = true;
    }

    private RequestQueue requestQueue;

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

    /**
     * Returns the instance stored by onCreate; before onCreate has run, it constructs a new
     * BaseApplication instead.
     */
    public static synchronized BaseApplication getInstance() {
        if (instance == null) instance = new BaseApplication();
        return instance;
    }

    public static boolean isAppInForeground() {
        return appInForeground;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Built on first use with the application context; the HurlStack passes every request
            // URL through UrlBuilder.rewrite before connecting.
            requestQueue = Volley.newRequestQueue(getApplicationContext(), new HurlStack(UrlBuilder::rewrite));
        }

        return requestQueue;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the app's chosen locale after a configuration change such as a system
        // language switch.
        LocaleHelper.applyLocale(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Turns off debug logging for the whole process before anything else logs.
        DebugLog.DEBUG = false;

        // Returns before any job, receiver or service setup when resources are null, since the
        // process is being killed.
        if (killIfReplacing()) return;

        // A failure to create the JobManager or add the creator is only logged, so the rest of
        // startup still runs.
        try {
            JobManager.create(this).addJobCreator(new DailyNotificationJobCreator());
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }


        SharedPreference.setPreferenceMode(this, SharedPreference.PreferenceMode.MODE_DEFAULT);

        // Unregistering first keeps the screen receiver from being registered twice if one is
        // already in place.
        WeatherNewsHelper.unregisterScreenReceiver(this);
        WeatherNewsHelper.registerScreenReceiver(this);

        // The power save receiver is set up only on Lollipop and later, again unregistering before
        // registering.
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
     * Tags the request so it can be cancelled as a group through the queue; a null or empty tag
     * falls back to TAG, because TextUtils.isEmpty is true for both.
     */
    public <T> void addRequest(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    /**
     * The one receiver registered at runtime on Android O and later; null while none is
     * registered.
     */
    private static LockScreenReceiver screenStateReceiver;

    /**
     * From Android O on, a receiver registered at runtime listens for screen on, screen off and
     * user present; it is registered once, later calls leave it as it is. Older versions start
     * CheckScreenStateService instead. Any exception in either path is caught here and never
     * reaches the caller.
     */
    public static void registerScreenStateMonitor(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    if (screenStateReceiver != null) return;
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(Intent.ACTION_SCREEN_ON);
                    filter.addAction(Intent.ACTION_SCREEN_OFF);
                    filter.addAction(Intent.ACTION_USER_PRESENT);
                    LockScreenReceiver mReceiver = new LockScreenReceiver();
                    context.getApplicationContext().registerReceiver(mReceiver, filter);
                    screenStateReceiver = mReceiver;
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

    /**
     * Undoes registerScreenStateMonitor: unregisters the runtime receiver on Android O and later,
     * stops CheckScreenStateService on older versions.
     */
    public static void unregisterScreenStateMonitor(Context context) {
        try {
            if (screenStateReceiver != null) {
                LockScreenReceiver receiver = screenStateReceiver;
                // Clearing the field before unregistering means a failed unregister still leaves
                // it null, so a later registerScreenStateMonitor registers a fresh receiver.
                screenStateReceiver = null;
                context.getApplicationContext().unregisterReceiver(receiver);
            }
            // Below Android O the service path is the one in use, so the service is stopped
            // whatever the field held.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                context.stopService(new Intent(context, CheckScreenStateService.class));
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    /**
     * Same as registerScreenStateMonitor; on Android O and later a second call does nothing while
     * a receiver is registered.
     */
    public static void onLockScreenEnabled(Context context) {
        registerScreenStateMonitor(context);
    }
}
