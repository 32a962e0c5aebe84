package com.weather.radar.forecast.localdaily.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * App language. The chosen key ("auto", "en", "pt-BR", ...) is stored in the default preferences
 * under KEY_LANGUAGE; "auto" (and no choice) follows the system language.
 */
public class LocaleHelper {
    public static final String KEY_LANGUAGE = "KEY_LANGUAGE";
    public static final String LANGUAGE_AUTO = "auto";

    /** Locale the given resources currently use. */
    @SuppressWarnings("deprecation")
    public static Locale getLocale(Resources resources) {
        Configuration config = resources.getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return config.getLocales().get(0);
        }
        return config.locale;
    }

    private static String getLanguageKey(Context context) {
        if (context == null) return LANGUAGE_AUTO;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String key = prefs.getString(KEY_LANGUAGE, LANGUAGE_AUTO);
            return TextUtils.isEmpty(key) ? LANGUAGE_AUTO : key;
        } catch (Exception e) {
            return LANGUAGE_AUTO;
        }
    }

    /** The chosen language key, or the system language code when following the system. */
    public static String getLanguage(Context context) {
        String key = getLanguageKey(context);
        if (LANGUAGE_AUTO.equalsIgnoreCase(key)) {
            return getLocale(Resources.getSystem()).getLanguage();
        }
        return key;
    }

    /** Stores the language key ("auto" follows the system) and applies it to the context. */
    public static void setLanguage(Context context, String key) {
        if (context == null) return;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(KEY_LANGUAGE, TextUtils.isEmpty(key) ? LANGUAGE_AUTO : key).commit();
        applyLocale(context);
    }

    private static Locale toLocale(String key) {
        String[] parts = key.split("[-_]");
        if (parts.length > 1) {
            return new Locale(parts[0], parts[1].replaceFirst("^r", ""));
        }
        return new Locale(key);
    }

    /**
     * Sets the stored language on the context's own resources (in place, so it works before
     * super.attachBaseContext) and as the default locale.
     */
    @SuppressWarnings("deprecation")
    public static void applyLocale(Context context) {
        if (context == null) return;
        try {
            String key = getLanguageKey(context);
            Locale locale = LANGUAGE_AUTO.equalsIgnoreCase(key) ? getLocale(Resources.getSystem()) : toLocale(key);
            Locale.setDefault(locale);
            Resources resources = context.getResources();
            Configuration config = resources.getConfiguration();
            config.setLocale(locale);
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setLocale(Context context) {
        applyLocale(context);
    }

    public static void updateLocale(Context context) {
        applyLocale(context);
    }
}
