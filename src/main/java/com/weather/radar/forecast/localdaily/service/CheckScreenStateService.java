/*
 * Keeps a screen-state receiver alive for as long as the service runs: onCreate builds the filter
 * and registers the receiver, onDestroy unregisters it, and onStartCommand only asks to be
 * restarted.
 */
package com.weather.radar.forecast.localdaily.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.utility.DebugLog;
import com.weather.radar.forecast.localdaily.receiver.LockScreenReceiver;

/**
 * Pre-O screen watcher: while it runs, a LockScreenReceiver registered for SCREEN_ON, SCREEN_OFF and
 * USER_PRESENT starts the lock screen. The receiver is unregistered when the service stops.
 */
public class CheckScreenStateService extends Service {

    private LockScreenReceiver lockScreenReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            lockScreenReceiver = new LockScreenReceiver();
            // Registered at runtime because the screen on/off broadcasts are delivered only to
            // receivers registered this way, not to manifest ones.
            registerReceiver(lockScreenReceiver, filter);
        } catch (Exception e) {
            // If registerReceiver throws, the field already holds the receiver, so onDestroy's
            // unregister may fail too and is caught there.
            DebugLog.loge(e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system recreates the service after killing it, which runs onCreate again and
        // registers a new receiver.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            if (lockScreenReceiver != null) {
                unregisterReceiver(lockScreenReceiver);
                // Cleared so the null check skips a repeat unregister, which would throw for a
                // receiver no longer registered.
                lockScreenReceiver = null;
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service is only started.
        return null;
    }
}
