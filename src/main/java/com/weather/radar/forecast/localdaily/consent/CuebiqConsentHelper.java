/*
 * Syncs the user's location-sharing choice into CuebiqSDK, gated by remote config. Nothing happens
 * unless the remote flag is on. An opt-out records denied consent and stops collection; an opt-in
 * initializes the SDK, records granted consent under a flow picked by the GDPR value, then enables
 * collection.
 */
package com.weather.radar.forecast.localdaily.consent;

import android.app.Activity;

import com.cuebiq.cuebiqsdk.CuebiqSDK;
import com.utility.DebugLog;
import com.weather.radar.forecast.localdaily.R;
import com.weather.radar.forecast.localdaily.database.PreferenceHelper;
import com.weather.radar.forecast.localdaily.consent.config.RemoteConfigManager;

public class CuebiqConsentHelper {

    public static void updateConsent(Activity context) {
        DebugLog.logd("\nisEnableCubiqSDK: " + RemoteConfigManager.getInstance().isCuebiqSdkEnabled() + "\nMustShowGDPRComplianceValue: " + RemoteConfigManager.getInstance().getMustShowGdprCompliance());

        // isCuebiqSdkEnabled is also false while Remote Config is not set up, so before the first
        // fetchRemoteConfig the SDK is never touched.
        if (!RemoteConfigManager.getInstance().isCuebiqSdkEnabled()) {
            return;
        }

        if (!PreferenceHelper.isShareLocationData(context)) {
            DebugLog.loge("disableSDKCollection");
            CuebiqSDK.userUpdatedConsentGranting(context, false, CuebiqSDK.RegulationConsentFlow.SETTINGS, context.getString(R.string.lbl_share_location_data_description));
            CuebiqSDK.setDataCollectionEnabled(context, false);
            return;
        }

        DebugLog.loge("enableSDKCollection");
        CuebiqSDK.initialize(context);

        // A value of 1 picks the consent-notice flow and 0 the expansion-notice flow; any other
        // value records no consent update, yet collection is still enabled below.
        if (RemoteConfigManager.getInstance().getMustShowGdprCompliance() == 1) {
            CuebiqSDK.userUpdatedConsentGranting(context, true, CuebiqSDK.RegulationConsentFlow.CONSENT_NOTICE, context.getString(R.string.lbl_share_location_data_description));
        } else if (RemoteConfigManager.getInstance().getMustShowGdprCompliance() == 0) {
            CuebiqSDK.userUpdatedConsentGranting(context, true, CuebiqSDK.RegulationConsentFlow.EXPANSION_NOTICE, context.getString(R.string.lbl_share_location_data_description));
        }

        CuebiqSDK.setDataCollectionEnabled(context, true);
    }

}
