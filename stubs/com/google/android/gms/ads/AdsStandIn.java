// Part of the Google Mobile Ads stand-in (no real SDK here): a switch for tests. When failLoads is set
// (only a test does that), every AdView/InterstitialAd load fails with failErrorCode instead of
// loading the placeholder; loadDelayMs (also set only by a test) delays the InterstitialAd's result.
package com.google.android.gms.ads;

public final class AdsStandIn {

    public static volatile boolean failLoads = false;
    public static volatile int failErrorCode = AdRequest.ERROR_CODE_NO_FILL;
    /** How long an InterstitialAd takes to load (ms): a test sets it to model a slow ad network. */
    public static volatile long loadDelayMs = 0;

    private AdsStandIn() {
    }
}
