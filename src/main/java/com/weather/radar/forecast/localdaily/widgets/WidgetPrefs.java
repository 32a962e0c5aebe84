/*
 * Keeps per-widget address choices and refresh throttling. Each widget's address id and list
 * position are stored as one JSON object in a single shared-preference string, keyed by the widget
 * id as text. Every save rewrites that whole string, and readers fall back to -1 or an empty id
 * when the entry is missing or unreadable. Alongside it, static in-memory maps hold a
 * widget-to-address lookup and the last refresh time per address; these last only while the
 * process lives. It also holds the registered power-save-mode receiver so the same instance can
 * later be unregistered, and it stores a large-resolution flag.
 */
package com.weather.radar.forecast.localdaily.widgets;

import android.content.Context;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.weather.radar.forecast.localdaily.receiver.PowerSaveModeReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WidgetPrefs {

    /**
     * Maps widget id to address id. It is filled by putAddressId and is separate from the
     * persisted JSON.
     */
    private static Map<Integer, String> addressIds = new HashMap<>();
    /**
     * Maps address id to the wall-clock millis of its last marked refresh, as read by
     * isRefreshAllowed.
     */
    private static Map<String, Long> refreshTimes = new HashMap<>();
    public static List<String> hourlyNextPageWidgetIds = new ArrayList<>();
    public static List<String> dailyNextPageWidgetIds = new ArrayList<>();
    private static PowerSaveModeReceiver powerSaveReceiver;


    public static boolean hasAddressId(int appWidgetId) {
        // True only when an entry exists and its id is not empty, so an empty id counts as unset.
        return addressIds.containsKey(appWidgetId) && !addressIds.get(appWidgetId).isEmpty();
    }

    public static void markRefreshTime(String addressId) {
        refreshTimes.put(addressId, System.currentTimeMillis());
    }

    public static void clearRefreshTime(String addressId) {
        if (refreshTimes.containsKey(addressId)) {
            refreshTimes.remove(addressId);
        }
    }

    public static void removeAddressValue(String addressId) {
        // Every widget mapped to this address is unmapped.
        addressIds.values().removeIf(value -> value.equals(addressId));
    }

    public static int getAddressPosition(Context context, int appWidgetId) {
        int position = -1;
        try {
            String jsonString = SharedPreference.getString(context, "com.weather.radar.forecast.localdaily.WIDGET_APP_IDS", "");
            // With nothing stored, the string parses as an empty object. The lookup of the
            // widget's key then throws and the catch leaves -1, which the navigator treats as no
            // saved position.
            if (jsonString.isEmpty()) jsonString = "{}";
            JSONObject jsonObject = new JSONObject(jsonString);
            position = jsonObject.getJSONObject(String.valueOf(appWidgetId)).getInt("address_position");

        } catch (Exception exp) {
        }
        return position;
    }

    public static void putAddressId(int appWidgetId, String addressId) {
        addressIds.put(appWidgetId, addressId);
    }


    public static void unregisterPowerSaveReceiver(Context context) {
        try {
            if (powerSaveReceiver != null) {
                context.unregisterReceiver(powerSaveReceiver);
                // Clearing the field makes a second call a no-op instead of a second unregister.
                powerSaveReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isRefreshAllowed(String addressId) {
        boolean flag = true;
        // an address may be refreshed at most once every two minutes
        if (refreshTimes.containsKey(addressId)) {
            long prevTime = refreshTimes.get(addressId);
            long curentTime = System.currentTimeMillis();
            // Math.abs also measures a clock moved backwards. A refresh marked at t and checked at
            // t+90000 ms gives 90000, which is under 120000, so the result is false.
            flag = Math.abs(curentTime - prevTime) >= 1000L * 60L * 2L;
        }
        return flag;
    }


    public static void saveWidgetAddress(Context context, int appWidgetId, String addressId, int addressPosition) {
        try {
            String jsonString = SharedPreference.getString(context, "com.weather.radar.forecast.localdaily.WIDGET_APP_IDS", "");
            if (jsonString.isEmpty()) jsonString = "{}";
            // This is a read-modify-write: other widgets' entries are kept and only this widget's
            // key is replaced. If the stored string fails to parse, the exception is swallowed and
            // nothing is written.
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONObject addressObj = new JSONObject();
            addressObj.put("address_id", addressId);
            addressObj.put("address_position", addressPosition);
            jsonObject.put(String.valueOf(appWidgetId), addressObj);
            SharedPreference.setString(context, "com.weather.radar.forecast.localdaily.WIDGET_APP_IDS", jsonObject.toString());
        } catch (Exception e) {
        }
    }


    public static void registerPowerSaveReceiver(Context context) {
        try {
            IntentFilter filters = new IntentFilter();
            filters.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            PowerSaveModeReceiver receiver = new PowerSaveModeReceiver();
            context.registerReceiver(receiver, filters);
            // Kept so unregisterPowerSaveReceiver can pass the same instance that was registered.
            powerSaveReceiver = receiver;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getAddressId(Context context, int appWidgetId) {
        String addressId = "";
        try {
            String jsonString = SharedPreference.getString(context, "com.weather.radar.forecast.localdaily.WIDGET_APP_IDS", "");
            if (jsonString.isEmpty()) jsonString = "{}";
            JSONObject jsonObject = new JSONObject(jsonString);
            // A missing widget key throws; the exception is logged and "" is returned.
            addressId = jsonObject.getJSONObject(String.valueOf(appWidgetId)).getString("address_id");
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return addressId;
    }

    public static void setLargeResolution(final Context context, boolean isLargeResolution) {
        SharedPreference.setBoolean(context, "com.weather.radar.forecast.localdailyLARGE_RESOLUTION", isLargeResolution);
    }

    public static boolean isLargeResolution(final Context context) {
        return SharedPreference.getBoolean(context, "com.weather.radar.forecast.localdailyLARGE_RESOLUTION", false);
    }

}
