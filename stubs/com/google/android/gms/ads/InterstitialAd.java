// Stand-in for com.google.android.gms.ads.InterstitialAd (Google Mobile Ads SDK 19.x API, not
// available). loadAd posts onAdLoaded on the main looper (onAdFailedToLoad when the test switch
// AdsStandIn.failLoads is set). show() opens a plain dialog labelled "Ad" with a Close button when the
// context is an Activity (onAdOpened, then onAdClosed when it is dismissed); with another context it
// reports opened and closed at once. An ad shows once. No server is contacted, no data is collected.
package com.google.android.gms.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Nothing here ever calls onAdClicked or onAdLeftApplication on the listener, while the public
 * InterstitialAd reports them when the user taps the shown ad.
 */
public final class InterstitialAd {

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;
    private boolean loading;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        if (this.adUnitId != null) {
            throw new IllegalStateException("The ad unit ID can only be set once on InterstitialAd.");
        }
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

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request) {
        if (adUnitId == null) {
            throw new IllegalStateException("The ad unit ID must be set on InterstitialAd before loadAd is called.");
        }
        if (loading) {
            return;
        }
        loading = true;
        loaded = false;
        mainHandler.postDelayed(() -> {
            loading = false;
            if (AdsStandIn.failLoads) {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdsStandIn.failErrorCode);
                }
                return;
            }
            loaded = true;
            if (adListener != null) {
                adListener.onAdLoaded();
            }
        }, AdsStandIn.loadDelayMs);
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            showPlaceholderDialog((Activity) context);
        } else {
            mainHandler.post(() -> {
                if (adListener != null) {
                    adListener.onAdOpened();
                    adListener.onAdClosed();
                }
            });
        }
    }

    private void showPlaceholderDialog(Activity activity) {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.LTGRAY);
        TextView label = new TextView(activity);
        label.setText("Ad");
        label.setTextColor(Color.DKGRAY);
        label.setTextSize(24f);
        label.setGravity(Gravity.CENTER);
        layout.addView(label, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(v -> dialog.dismiss());
        layout.addView(close, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(layout);
        dialog.setOnDismissListener(d -> {
            if (adListener != null) {
                adListener.onAdClosed();
            }
        });
        dialog.show();
        if (adListener != null) {
            adListener.onAdOpened();
        }
    }
}
