/*
 * Wraps Firebase Remote Config in a lazily created singleton. fetchRemoteConfig sets up the
 * Firebase instance on first use and runs one fetch-and-activate at a time, while the getters read
 * activated values. Each getter falls back to a hard-coded value while remoteConfig is null, so
 * calls made before setup succeeds see those defaults. After a successful fetch the value under
 * wtnews_5h9h is copied into shared preferences, where isFetchFlagStored reads it without
 * Firebase.
 */
package com.weather.radar.forecast.localdaily.consent.config;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.weather.radar.forecast.localdaily.R;
import com.weather.radar.forecast.localdaily.FeatureFlags;

public class RemoteConfigManager {
    private FirebaseRemoteConfig remoteConfig;
    private static RemoteConfigManager instance;
    private boolean fetching = false;

    /**
     * If any step throws, this returns false and leaves remoteConfig null, so the next
     * fetchRemoteConfig call retries setup. Debug builds use a zero minimum fetch interval, so
     * fetches are not held back by the 3600-second interval.
     */
    private boolean initRemoteConfig(Context context) {
        try {
            FirebaseApp.initializeApp(context);
            long cacheExpiration = 3600;

            if (FeatureFlags.isDebug) {
                cacheExpiration = 0;
            }

            remoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings.Builder remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder();
            remoteConfigSettings.setMinimumFetchIntervalInSeconds(cacheExpiration);
            remoteConfig.setConfigSettingsAsync(remoteConfigSettings.build());
            remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

            return true;
        } catch (Exception e) {
            DebugLog.loge(e);
            return false;
        }

    }

    /**
     * Created on first call and kept for the life of the process, together with the Firebase
     * handle it holds.
     */
    public static RemoteConfigManager getInstance() {
        if (instance == null) {
            instance = new RemoteConfigManager();
        }
        return instance;
    }

    public void fetchRemoteConfig(Context context) {

        if (remoteConfig == null && !initRemoteConfig(context))
            return;

        // Drops repeat calls while a fetch is in flight; the completion listener clears the flag
        // on both success and failure.
        if (fetching) return;

        final Context applicationContext = context;

        fetching = true;

        remoteConfig.fetchAndActivate().addOnCompleteListener(task -> {
            fetching = false;
            if (task.isSuccessful() ) {

                DebugLog.loge("Fetch Succeeded"
                        + "\nisEnableCubiqSDK: " + isCuebiqSdkEnabled()
                        + "\nMustShowGDPRComplianceValue: " + getMustShowGdprCompliance() );

                SharedPreference.setLong(applicationContext, "wtnews_5h9h", remoteConfig.getLong("wtnews_5h9h"));
            } else {
                DebugLog.loge("Fetch Failed");
            }
        });
    }

    public boolean isGiftAdsEnabled() {
        return (remoteConfig != null && remoteConfig.getLong("enable_gift_ads") == 1);
    }

    public long getMustShowGdprCompliance() {
        return remoteConfig != null ? remoteConfig.getLong("must_show_GDPR_compliance") : 0;
    }

    public String getProAppUrl() {
        return remoteConfig != null ? remoteConfig.getString("pro_app_url") : "";
    }

    public long getInterOpaProgressDelayMs() {
        return remoteConfig != null ? remoteConfig.getLong("inter_opa_progress_delay_in_ms") : 5000;
    }

    public long getSplashDelayMs() {
        return remoteConfig != null ? remoteConfig.getLong("splash_delay_in_ms") : 2000;
    }

    public boolean isCuebiqSdkEnabled() {
        return (remoteConfig != null && remoteConfig.getLong("enable_cuebiq_sdk") == 1);
    }

    public boolean isMainNativeAdEnabled() {
        return (remoteConfig != null && remoteConfig.getLong("show_main_native_ad") == 1);
    }

    public boolean isLangInRequestEnabled() {
        // Unlike the other flags, this one defaults to true when config is not set up.
        return (remoteConfig == null || remoteConfig.getLong("use_lang_in_request") == 1);
    }

    public boolean isFetchFlagStored(Context context) {
        return SharedPreference.getLong(context, "wtnews_5h9h", 0l) == 1;
    }

    public long getFreqCapInterOpaMillis() {
        if (FeatureFlags.isDebug) return 0;
        // Converts minutes to milliseconds, e.g. 20 gives 20*60*1000 = 1,200,000. Without config
        // the cap is 15 minutes (900,000 ms), and debug builds have no cap.
        return remoteConfig != null ? remoteConfig.getLong("freq_cap_inter_opa_in_minute") * 60 * 1000 : 15 * 60 * 1000;
    }

    public boolean isShareLocationDataEnabled() {
        return (remoteConfig != null && remoteConfig.getLong("enable_share_location_data") == 1);
    }

    public boolean isGetFullVersionEnabled() {
        return (remoteConfig != null && remoteConfig.getLong("enable_get_full_version") == 1);
    }

    public boolean hasProAppUrl() {
        String proAppUrl = remoteConfig != null ? remoteConfig.getString("pro_app_url") : "";
        return !TextUtils.isEmpty(proAppUrl);
    }

}
