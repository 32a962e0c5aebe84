// Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads SDK 19.x API, not available):
// an ad request (carries nothing: the stand-ins send no request and collect no data) and the load
// error codes passed to AdListener.onAdFailedToLoad.
package com.google.android.gms.ads;

public final class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
