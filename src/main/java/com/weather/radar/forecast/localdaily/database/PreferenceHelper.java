/*
 * Stores and reads app settings through static methods over Android SharedPreferences, spread
 * across separate stores. These are the com.utility SharedPreference helper, the default shared
 * preferences, a file named after the package, and, for the SPR boolean pair, a file named after
 * each key. A value written by one method family is seen only by the getter of the same family,
 * because the stores do not share keys. Setters that edit directly use apply, which updates memory
 * at once and writes to disk in the background. The share-location methods form a one-shot
 * automatic switch, and canShowAdsOPA with saveTimeShowAdsOPA form a time-based display cap.
 */
package com.weather.radar.forecast.localdaily.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.weather.radar.forecast.localdaily.FeatureFlags;
import com.weather.radar.forecast.localdaily.event.UiEvent;
import com.weather.radar.forecast.localdaily.consent.config.RemoteConfigManager;
import com.weather.radar.forecast.localdaily.radar.helper.RadarUtils;

import java.lang.reflect.Type;

import org.greenrobot.eventbus.EventBus;

public class PreferenceHelper {

    private static final String SHARE_LOCATION_DATA = "SHARE_LOCATION_DATA";
    private static final String AUTO_CHANGE_SHARE_LOCATION_DATA_STATE = "AUTO_CHANGE_SHARE_LOCATION_DATA_STATE";
    private static final String FREF_LOCATION_PERMISSION_DO_NOT_ASKED_AGAIN = "pref_location_permission_do_not_asked_again";
    private static final String RADAR_TYPE = "RADAR_TYPE";
    private static final String PREFERENCE_NAME = "preference";
    private static final String OPA_SHOW_TIME = "OPA_SHOW_TIME";
    private static final String COUNTRY_CODE = "COUNTRY_CODE";
    /**
     * The last store opened by setInt or getInt, kept so that a later call with a null Context
     * reuses it.
     */
    private static SharedPreferences sharedPreferences;
    /**
     * The Context that getPreference uses to open the "preference" file.
     */
    private static Context context;
    private static String TAG = "PreferenceHelper";

    private PreferenceHelper() {
    }

    public static void setAutoChangeShareLocationDataState(Context context, boolean state) {
        SharedPreference.setBoolean(context, AUTO_CHANGE_SHARE_LOCATION_DATA_STATE, state);
    }

    /**
     * Runs the automatic switch at most once. The allow flag defaults to true and is cleared
     * before anything else, so later calls do nothing even if the user has since turned sharing
     * off. Sharing is turned on only when it is currently off, and only then is
     * SHARE_LOCATION_DATA_STATE_CHANGED posted on the default EventBus.
     */
    public static void autoChangeShareLocationDataState(Context context) {
        if (canAutoChangeShareLocationDataState(context)) {
            setAutoChangeShareLocationDataState(context, false);
            if (!isShareLocationData(context)) {
                setShareLocationData(context, true);
                EventBus.getDefault().post(UiEvent.SHARE_LOCATION_DATA_STATE_CHANGED);
            }
        }
    }

    public static void setShareLocationData(Context context, boolean state) {
        SharedPreference.setBoolean(context, SHARE_LOCATION_DATA, state);
    }

    public static boolean isShareLocationData(Context context) {
        return SharedPreference.getBoolean(context, SHARE_LOCATION_DATA, false);
    }

    public static boolean canAutoChangeShareLocationDataState(Context context) {
        return SharedPreference.getBoolean(context, AUTO_CHANGE_SHARE_LOCATION_DATA_STATE, true);
    }

    public static boolean isLocationPermissionNeverAskAgainSelected(Context context) {
        return SharedPreference.getBoolean(context, FREF_LOCATION_PERMISSION_DO_NOT_ASKED_AGAIN, false);
    }

    public static void setLocationPermissionNeverAskAgainSelected(Context context, boolean state) {
        SharedPreference.setBoolean(context, FREF_LOCATION_PERMISSION_DO_NOT_ASKED_AGAIN, state);
    }

    public static boolean canShowAdsOPA(Context context) {
        if (FeatureFlags.skipAdsFrequencyCap)
            return true;

        // Allowed only once the remotely configured interval has passed since the last display
        long timeShowAdsOPA = SharedPreference.getLong(context, OPA_SHOW_TIME, 0L);
        long res = System.currentTimeMillis() - timeShowAdsOPA;
        return res > RemoteConfigManager.getInstance().getFreqCapInterOpaMillis();
    }

    public static void saveTimeShowAdsOPA(Context context, long time) {
        SharedPreference.setLong(context, OPA_SHOW_TIME, time);
    }


    /**
     * Each key gets its own preferences file named after the key, in private mode (0). These
     * values therefore stay apart from the default store, even when the key name is the same.
     */
    public static void saveBooleanSPR(String key, boolean boo, Context context) {
        SharedPreferences preff = context.getSharedPreferences(key, 0);
        SharedPreferences.Editor editor = preff.edit();
        editor.putBoolean(key, boo);
        editor.apply();
    }

    public static boolean getBooleanSPR(String key, Context context) {
        SharedPreferences preff = context.getSharedPreferences(key, 0);
        // Reads from the same per-key file, and an absent value reads as false.
        return preff.getBoolean(key, false);
    }

    public static void saveStringSPR(String key, String value, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static String getStringKey(String key, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key returns the literal "fail", not null, so callers must compare against that
        // text.
        return prefs.getString(key, "fail");
    }

    public static void saveIntSPR(String key, int value, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static int getIntSPR(String key, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key reads as 0, which cannot be told apart from a stored 0.
        return prefs.getInt(key, 0);
    }

    public static boolean isLockScreenEnable(Context context) {
        // Goes through getBooleanSPR, so it reads the file named KEY_LOCK_SCREEN and stays false
        // until saveBooleanSPR stores true under that key.
        return getBooleanSPR("KEY_LOCK_SCREEN", context);
    }

    /**
     * Serializes the object with Gson into a JSON string stored under key in the default store. A
     * null object, key or context writes nothing, and any exception is printed rather than thrown,
     * which leaves the old value in place.
     */
    public static void saveObjectSPR(Object object, String key, Context context) {
        try {
            if (object == null || key == null || context == null) {
                return;
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            Gson gson = new Gson();
            String json = gson.toJson(object);
            if (json == null) {
                return;
            }
            editor.putString(key, json);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static Object getObjectSPR(String key, Type type, Context context) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            Gson gson = new Gson();
            // A missing key yields an empty string, which Gson turns into null. Callers therefore
            // get null both for an absent value and for malformed JSON, which is caught below, and
            // must cast the Object result to the type passed in.
            String json = prefs.getString(key, "");
            return gson.fromJson(json, type);
        } catch (JsonSyntaxException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static void saveApiKeyFindLocation(Context context, String s) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("API_KEY", s);
        editor.apply();
    }

    public static String getApiKeyFindLocation(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("API_KEY", "");
    }

    public static String getCountryCode(Context context) {
        return SharedPreference.getString(context, COUNTRY_CODE, "");
    }

    public static void setCountryCode(Context context, String s) {
        SharedPreference.setString(context, COUNTRY_CODE, s);
    }

    public static void setRadarType(Context context, String s) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(RADAR_TYPE, s);
        editor.apply();
    }

    public static String getRadarType(Context context) {
        // Falls back to RadarUtils.defaultRadarType when no radar type has been saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(RADAR_TYPE, RadarUtils.defaultRadarType);
    }

    private static SharedPreferences getPreference() {
        return PreferenceHelper.context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static void saveBoolean(Context context, String Key, boolean value) {
        if (context == null)
            return;
        // Opens the file named after the application package in private mode; getBoolean, setInt
        // and getInt use the same file.
        SharedPreferences modePreferences = context.getSharedPreferences(context
                .getPackageName(), 0);
        SharedPreferences.Editor editor = modePreferences.edit();
        editor.putBoolean(Key, value);
        editor.apply();
    }

    public static boolean getBoolean(Context context, String Key,
                                     boolean defaultValue) {
        // A null context returns false, whatever defaultValue is.
        if (context == null)
            return false;
        SharedPreferences modePreferences = context.getSharedPreferences(context
                .getPackageName(), 0);
        return modePreferences.getBoolean(Key, defaultValue);
    }

    public static void setInt(Context context, Object Key, Integer value) {
        try {
            // With a null context, the store cached by an earlier setInt or getInt call is reused.
            // If none has been opened yet, the edit throws a NullPointerException, which is
            // logged, and nothing is saved.
            if (context != null) {
                sharedPreferences = context.getSharedPreferences(context.getPackageName(), 0);
            }
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The key becomes a string through String.valueOf, so an Integer 5 and the string "5"
            // address the same entry, and a null key becomes "null".
            editor.putInt(String.valueOf(Key), value);
            editor.apply();
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    public static Integer getInt(Context context, Object Key,
                                 Integer defaultValue) {
        if (context != null) {
            sharedPreferences = context.getSharedPreferences(context.getPackageName(), 0);
        }
        // Uses the same caching as setInt. If no store has been opened, or the entry holds a
        // non-int value (ClassCastException), the exception is logged and defaultValue is
        // returned.
        try {
            return sharedPreferences.getInt(String.valueOf(Key), defaultValue);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return defaultValue;
    }

}
