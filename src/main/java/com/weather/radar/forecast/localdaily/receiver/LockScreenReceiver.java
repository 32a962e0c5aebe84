package com.weather.radar.forecast.localdaily.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.utility.DebugLog;
import com.weather.radar.forecast.localdaily.database.PreferenceHelper;
import com.weather.radar.forecast.localdaily.service.LockScreenService;

/**
 * Registered at runtime for SCREEN_ON, SCREEN_OFF and USER_PRESENT. When the screen goes off (or
 * comes on while the overlay is not up) and the lock screen is enabled, it starts
 * LockScreenService, as a foreground service from Android O on.
 */
public class LockScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null || intent.getAction() == null) return;
        String action = intent.getAction();
        if (!Intent.ACTION_SCREEN_OFF.equals(action) && !Intent.ACTION_SCREEN_ON.equals(action)) {
            return;
        }
        if (!PreferenceHelper.isLockScreenEnable(context)) {
            return;
        }
        try {
            ContextCompat.startForegroundService(context, new Intent(context, LockScreenService.class));
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
