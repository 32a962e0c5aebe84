package com.weather.radar.forecast.localdaily.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.utility.DebugLog;
import com.weather.radar.forecast.localdaily.util.AppUtils;

/**
 * Registered by WidgetPrefs.registerPowerSaveReceiver. When battery saver is switched on or off,
 * all widgets are redrawn so their power-save warning follows the new state.
 */
public class PowerSaveModeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;
        if (PowerManager.ACTION_POWER_SAVE_MODE_CHANGED.equals(intent.getAction())) {
            try {
                AppUtils.updateAllWidgets(context);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }
}
