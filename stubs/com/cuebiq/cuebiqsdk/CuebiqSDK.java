// Stand-in for com.cuebiq.cuebiqsdk.CuebiqSDK (a location-data SDK that is not available). It collects
// and sends nothing: it only records, in its own SharedPreferences file, whether it was initialised,
// the user's last consent answer (with the flow and text shown) and whether collection is enabled.
package com.cuebiq.cuebiqsdk;

import android.content.Context;
import android.content.SharedPreferences;

public final class CuebiqSDK {

    public enum RegulationConsentFlow {
        SETTINGS,
        CONSENT_NOTICE,
        EXPANSION_NOTICE
    }

    private static final String PREFS = "cuebiq_sdk_stand_in";

    private CuebiqSDK() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void initialize(Context context) {
        prefs(context).edit().putBoolean("initialized", true).apply();
    }

    public static void userUpdatedConsentGranting(Context context, boolean granted, RegulationConsentFlow flow, String consentText) {
        prefs(context).edit()
                .putBoolean("consent_granted", granted)
                .putString("consent_flow", flow != null ? flow.name() : null)
                .putString("consent_text", consentText)
                .apply();
    }

    public static void setDataCollectionEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("data_collection_enabled", enabled).apply();
    }

    /** Told about permission results; the stand-in has nothing to start, so it does nothing. */
    public static void onRequestPermissionsResult(Context context) {
    }

    public static boolean isDataCollectionEnabled(Context context) {
        return prefs(context).getBoolean("data_collection_enabled", false);
    }
}
