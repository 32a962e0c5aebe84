/*
 * Decides when the daily weather news may show and stores the state behind that decision.
 * shouldShowWeatherNews() combines an enable switch, the stored date of the last showing and, when
 * the remote config fetch flag is set, a window from a random time after 5:00 up to 9:00.
 * markShownToday() writes today's date and a new random offset, and the dialog calls it with
 * incrementTurnOffCount() each time it shows. It also registers a runtime receiver for screen
 * state broadcasts and keeps it in a static field until unregistered.
 */
package com.weather.radar.forecast.localdaily.news;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.radar.forecast.localdaily.consent.config.RemoteConfigManager;
import com.weather.radar.forecast.localdaily.database.PreferenceHelper;
import com.weather.radar.forecast.localdaily.event.UiEvent;
import com.weather.radar.forecast.localdaily.receiver.ScreenStateReceiver;

import java.util.Locale;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class WeatherNewsHelper {

    /**
     * Kept so unregisterScreenReceiver() can pass the same instance; registering again replaces
     * the reference.
     */
    private static ScreenStateReceiver screenStateReceiver;

    /**
     * Whether the current time has passed the stored random time, counted from 5:00.
     */
    private static boolean isTimeReached(Context context, int currentHour, int currentMinutes) {
        // Stored offset in minutes; the default 0 gives a 5:00 target. For example 135 gives 7:15,
        // so 7:14 returns false and 7:15 returns true.
        int randomMinutes = SharedPreference.getInt(context, "com.utilityRANDOM_MINUTES", 0);
        int targetHour = (randomMinutes / 60) + 5;
        int targetMinutes = randomMinutes % 60;

        DebugLog.loge("\nrandomMinutes: " + randomMinutes + "\n" +
                "targetHour: " + targetHour + "\n" +
                "targetMinutes: " + targetMinutes + "\n" +
                "currentHour: " + currentHour + "\n" +
                "currentMinutes: " + currentMinutes);

        return currentHour > targetHour
                || (currentHour == targetHour && currentMinutes >= targetMinutes);
    }

    /**
     * Checks whether the weather news can be shown now:
     * the feature is enabled, it is 5:00 or later (up to 9:00 when the remote config flag is set)
     * and it has not been shown today.
     */
    public static boolean shouldShowWeatherNews(Context context) {
        if (!isWeatherNewsEnabled(context)) {
            return false;
        }

        // Empty on first run: today is recorded and false returned, so the earliest showing is on
        // a later day.
        String flagStored = SharedPreference.getString(context, "com.utilityFLAG_SHOW_WEATHER_NEWS", "");

        if (flagStored.isEmpty()) {
            markShownToday(context);
            return false;
        }

        int currentHour = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "HH"));
        if (currentHour < 5) {
            return false;
        }

        // check remote config => 5h - 9h day
        if (RemoteConfigManager.getInstance().isFetchFlagStored(context)) {
            int currentMinutes = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "mm"));
            // 9:00 itself still passes, while 9:01 or any later hour ends the window. Without the
            // remote flag there is no upper bound and no random target, only the 5:00 start.
            boolean reached = currentHour > 9 || (currentHour == 9 && currentMinutes > 0);
            if (reached) {
                return false;
            }

            reached = isTimeReached(context, currentHour, currentMinutes);
            if (!reached) {
                return false;
            }
        }

        String flagToday = formatDate(System.currentTimeMillis(), "dd/MM/yyyy");
        DebugLog.loge("\n---\n" +
                "flagToday: " + flagToday + "\n" +
                "flagStored: " + flagStored + "\n---");

        // Both dates come from formatDate with dd/MM/yyyy, so equal strings mean the news was
        // already shown today.
        return !flagStored.equals(flagToday);
    }

    public static boolean isWeatherNewsEnabled(Context context) {
        return SharedPreference.getBoolean(context, "com.utilitySHOW_WEATHER_NEWS_ENABLE", true);
    }

    private static void saveRandomMinutes(Context context) {
        Random random = new Random();
        // nextInt(48) yields 0 to 47, and times 5 gives 0 to 235 minutes, so targets run from 5:00
        // to 8:55 in 5-minute steps, always before the 9:00 cut-off.
        int randomMinutes = random.nextInt(48) * 5;
        SharedPreference.setInt(context, "com.utilityRANDOM_MINUTES", randomMinutes);

        DebugLog.loge("randomMinutes: " + randomMinutes);
    }

    /**
     * Screen on and off broadcasts reach only receivers registered at runtime, hence
     * registerReceiver here; failures are ignored.
     */
    public static void registerScreenReceiver(Context context) {
        try {
            IntentFilter ifilter = new IntentFilter();
            ifilter.addAction(Intent.ACTION_SCREEN_ON);
            ifilter.addAction(Intent.ACTION_SCREEN_OFF);
            ifilter.addAction(Intent.ACTION_USER_PRESENT);
            ScreenStateReceiver receiver = new ScreenStateReceiver();
            context.registerReceiver(receiver, ifilter);
            screenStateReceiver = receiver;
        } catch (Exception ignored) {

        }
    }

    public static void incrementTurnOffCount(Context context) {
        // Kept in PreferenceHelper, not SharedPreference; shouldShowTurnOffDescription() reads the
        // same key from there.
        int count = PreferenceHelper.getInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", 0);
        count += 1;
        PreferenceHelper.setInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", count);
    }

    public static void markShownToday(Context context) {
        SharedPreference.setString(context,
                "com.utilityFLAG_SHOW_WEATHER_NEWS",
                formatDate(System.currentTimeMillis(), "dd/MM/yyyy"));

        saveRandomMinutes(context);
    }

    /**
     * Exceptions, such as for a receiver that was never registered or is null, are ignored, and
     * the field then keeps its value.
     */
    public static void unregisterScreenReceiver(Context context) {
        try {
            context.unregisterReceiver(screenStateReceiver);
            screenStateReceiver = null;
        } catch (Exception ignored) {

        }
    }

    /**
     * Joda prints the millisecond instant with the given pattern in the default time zone.
     */
    private static String formatDate(long date, String formatStr) {
        DateTimeFormatter format = DateTimeFormat.forPattern(formatStr);
        format.withLocale(Locale.ENGLISH);
        return format.print(date);
    }

    /**
     * True while fewer than 10 showings have been counted, that is for counts 0 to 9.
     */
    public static boolean shouldShowTurnOffDescription(Context context) {
        return PreferenceHelper.getInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", 0) < 10;
    }

    /**
     * Posts WEATHER_NEWS_STATUS_CHANGED so subscribers can react to the new setting.
     */
    public static void setWeatherNewsEnabled(Context context, boolean value) {
        SharedPreference.setBoolean(context, "com.utilitySHOW_WEATHER_NEWS_ENABLE", value);
        EventBus.getDefault().post(UiEvent.WEATHER_NEWS_STATUS_CHANGED);
    }
}
