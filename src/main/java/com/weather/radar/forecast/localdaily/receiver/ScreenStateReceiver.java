package com.weather.radar.forecast.localdaily.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.utility.DebugLog;
import com.weather.radar.forecast.localdaily.news.GetDataNewsService;
import com.weather.radar.forecast.localdaily.news.WeatherNewsHelper;

/**
 * Registered by WeatherNewsHelper.registerScreenReceiver. When the screen comes on or the user
 * unlocks and the daily weather news is due, it starts GetDataNewsService (foreground on O+).
 */
public class ScreenStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null || intent.getAction() == null) return;
        String action = intent.getAction();
        if (!Intent.ACTION_SCREEN_ON.equals(action) && !Intent.ACTION_USER_PRESENT.equals(action)) {
            return;
        }
        if (!WeatherNewsHelper.shouldShowWeatherNews(context)) {
            return;
        }
        try {
            ContextCompat.startForegroundService(context, new Intent(context, GetDataNewsService.class));
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
