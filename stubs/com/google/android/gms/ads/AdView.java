// Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads SDK 19.x API, not available): a
// FrameLayout that, once loaded, shows a plain placeholder labelled "Ad" at the banner's size. loadAd
// posts the result on the main looper: AdListener.onAdLoaded, or onAdFailedToLoad when the test switch
// AdsStandIn.failLoads is set. Nothing is requested from any server and no data is collected.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Nothing here ever calls onAdClicked or onAdLeftApplication, because the placeholder cannot be
 * tapped through, while the public AdView reports both when the user taps an ad.
 */
public class AdView extends FrameLayout {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private TextView placeholder;
    private boolean loading;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * There is no check here, while the public AdView throws IllegalStateException when the ad
     * size is set a second time.
     */
    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    /**
     * Any number of calls is accepted here, while the public AdView throws IllegalStateException
     * when the ad unit ID is set a second time.
     */
    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public boolean isLoading() {
        return loading;
    }

    public void loadAd(AdRequest request) {
        if (adSize == null || adUnitId == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        if (destroyed) {
            return;
        }
        loading = true;
        mainHandler.post(() -> {
            loading = false;
            if (destroyed) {
                return;
            }
            if (AdsStandIn.failLoads) {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdsStandIn.failErrorCode);
                }
                return;
            }
            showPlaceholder();
            if (adListener != null) {
                adListener.onAdLoaded();
            }
        });
    }

    private void showPlaceholder() {
        if (placeholder == null) {
            placeholder = new TextView(getContext());
            placeholder.setText("Ad");
            placeholder.setTextColor(Color.DKGRAY);
            placeholder.setBackgroundColor(Color.LTGRAY);
            placeholder.setGravity(Gravity.CENTER);
            int width = adSize.getWidth() == AdSize.FULL_WIDTH
                    ? LayoutParams.MATCH_PARENT : adSize.getWidthInPixels(getContext());
            addView(placeholder, new LayoutParams(width, adSize.getHeightInPixels(getContext()), Gravity.CENTER));
        }
    }

    /**
     * Empty here, while the public AdView pauses the ad's processing until resume is called.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
        removeAllViews();
        placeholder = null;
    }
}
