package com.weather.radar.forecast.localdaily.util.ads;

import android.content.Context;
import android.widget.LinearLayout;

import com.weather.radar.forecast.localdaily.analytics.AdConfig;

/**
 * The larger ad under the weather of the page on screen: the same medium ad as the home ad page,
 * so it moves to whichever page is shown.
 */
public class AdHelper {

    public static void loadNativeAd(Context context, LinearLayout container) {
        if (context == null || container == null) {
            return;
        }
        AdLoader.loadBanner(container, AdConfig.homeNativeId);
    }
}
