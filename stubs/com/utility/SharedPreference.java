// Stand-in for com.utility.SharedPreference (the app maker's own helper library, not available):
// static typed getters/setters over one named SharedPreferences store (file "com.utility.SharedPreference").
// setPreferenceMode records the mode; MODE_DEFAULT (the only one the app uses) is that named store.
package com.utility;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreference {

    public enum PreferenceMode {
        MODE_DEFAULT
    }

    /** The file name of the library's own store. */
    public static final String PREFERENCE_NAME = "com.utility.SharedPreference";

    private static PreferenceMode preferenceMode = PreferenceMode.MODE_DEFAULT;

    public static void setPreferenceMode(Context context, PreferenceMode mode) {
        preferenceMode = mode == null ? PreferenceMode.MODE_DEFAULT : mode;
    }

    private static SharedPreferences getPreferences(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return appContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defaultValue) {
        try {
            return getPreferences(context).getString(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public static void setString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        try {
            return getPreferences(context).getBoolean(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public static void setBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        try {
            return getPreferences(context).getInt(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public static void setInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key, long defaultValue) {
        try {
            return getPreferences(context).getLong(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public static void setLong(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).apply();
    }

    public static float getFloat(Context context, String key, float defaultValue) {
        try {
            return getPreferences(context).getFloat(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public static void setFloat(Context context, String key, float value) {
        getPreferences(context).edit().putFloat(key, value).apply();
    }
}
