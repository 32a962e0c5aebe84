package com.weather.radar.forecast.localdaily.util.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.weather.radar.forecast.localdaily.R;
import com.weather.radar.forecast.localdaily.analytics.AdConfig;

/**
 * Ad placements over AdMob. The load methods create the ad and start loading it; the listener
 * tells the caller when it arrives or fails. The placement methods put an ad into a container:
 * the view MainActivity preloaded for that placement (see AdConfig) when there is one, else a new
 * banner.
 */
public class AdLoader {

    public static AdView loadBanner(Context context, String adUnitId, AdListener listener) {
        return loadAdView(context, adUnitId, AdSize.BANNER, listener);
    }

    public static AdView loadMediumBanner(Context context, String adUnitId, AdListener listener) {
        return loadAdView(context, adUnitId, AdSize.MEDIUM_RECTANGLE, listener);
    }

    /**
     * The medium ad shown in the hourly/daily list screens.
     */
    public static View loadAdView(Context context, AdListener listener) {
        return loadMediumBanner(context, context.getString(R.string.banner_medium_ad_page), listener);
    }

    public static InterstitialAd loadInterstitial(Context context, String adUnitId, AdListener listener) {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adUnitId);
        if (listener != null) {
            interstitialAd.setAdListener(listener);
        }
        interstitialAd.loadAd(new AdRequest.Builder().build());
        return interstitialAd;
    }

    private static AdView loadAdView(Context context, String adUnitId, AdSize adSize, AdListener listener) {
        AdView adView = new AdView(context);
        adView.setAdSize(adSize);
        adView.setAdUnitId(adUnitId);
        if (listener != null) {
            adView.setAdListener(listener);
        }
        adView.loadAd(new AdRequest.Builder().build());
        return adView;
    }

    /**
     * Moves the ad view into the container (out of the container that held it before). A null
     * container or view does nothing.
     */
    public static void addAdView(ViewGroup container, View adView) {
        if (container == null || adView == null) {
            return;
        }
        if (adView.getParent() == container) {
            container.setVisibility(View.VISIBLE);
            return;
        }
        if (adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        container.removeAllViews();
        container.addView(adView);
        container.setVisibility(View.VISIBLE);
    }

    public static void addBannerView(ViewGroup container, AdView adView) {
        addAdView(container, adView);
    }

    public static void showNativeAd(ViewGroup container, AdView adView) {
        addAdView(container, adView);
    }

    /**
     * Shows the ad of an AdConfig placement in the container. A container that already holds an ad
     * keeps it.
     */
    public static void loadBanner(ViewGroup container, String placement) {
        if (container == null) {
            return;
        }
        View preloaded = getPreloadedView(placement);
        if (preloaded != null) {
            addAdView(container, preloaded);
            return;
        }
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof AdView) {
                return;
            }
        }
        Context context = container.getContext();
        AdView adView;
        if (isMediumPlacement(placement)) {
            adView = loadMediumBanner(context, context.getString(R.string.banner_medium_ad_page), null);
        } else {
            adView = loadBanner(context, context.getString(R.string.banner_id_main), null);
        }
        addAdView(container, adView);
    }

    public static void load(ViewGroup container, String placement) {
        loadBanner(container, placement);
    }

    private static boolean isMediumPlacement(String placement) {
        return AdConfig.homeNativeId.equals(placement) || AdConfig.listBannerId.equals(placement);
    }

    private static View getPreloadedView(String placement) {
        if (AdConfig.homeNativeId.equals(placement)) {
            return AdConfig.bannerPageView;
        }
        if (AdConfig.listBannerId.equals(placement)) {
            return AdConfig.listAdView;
        }
        return AdConfig.bannerMainView;
    }
}
