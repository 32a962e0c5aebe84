// Part of the Google Mobile Ads stand-in (no real SDK here): a switch for tests. When failLoads is set
// (only a test does that), every AdView/InterstitialAd load fails with failErrorCode instead of
// loading the placeholder.
package com.google.android.gms.ads;

public final class AdsStandIn {

    public static volatile boolean failLoads = false;
    public static volatile int failErrorCode = AdRequest.ERROR_CODE_NO_FILL;

    private AdsStandIn() {
    }
}
