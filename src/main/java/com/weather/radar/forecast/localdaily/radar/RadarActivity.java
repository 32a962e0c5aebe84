/*
 * Shows a weather radar map in a WebView and drives it from native controls. onCreate has
 * RadarPresenter look up the address named in the intent, and the presenter reports its
 * coordinates through onPositionChanged before loadRadarWebView builds the page URL from them.
 * Later changes of position, overlay layer and unit are sent to the loaded page as injected
 * javascript: calls. RadarJsBridge relays layer lists and URLs from the page back through the
 * RadarJsCallback methods. A single Handler runs both the load timeout and the post-load
 * re-centering, and onDestroy clears it.
 */
package com.weather.radar.forecast.localdaily.radar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.radar.forecast.localdaily.R;
import com.weather.radar.forecast.localdaily.database.PreferenceHelper;
import com.weather.radar.forecast.localdaily.models.AppSettings;
import com.weather.radar.forecast.localdaily.models.Location.Address;
import com.weather.radar.forecast.localdaily.models.radar.RadarType;
import com.weather.radar.forecast.localdaily.network.UrlBuilder;
import com.weather.radar.forecast.localdaily.radar.base.BaseActivity;
import com.weather.radar.forecast.localdaily.radar.menu.OverlayMenuView;
import com.weather.radar.forecast.localdaily.radar.helper.RadarUtils;
import com.weather.radar.forecast.localdaily.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RadarActivity extends BaseActivity implements RadarView, RadarJsCallback {

    @BindView(R.id.btn_back_radar)
    LinearLayout btnBackRadar;
    @BindView(R.id.tv_address_radar)
    TextView tvAddressRadar;
    @BindView(R.id.tv_type_radar)
    TextView tvTypeRadar;
    @BindView(R.id.iv_drop_menu)
    ImageView ivDropMenu;
    @BindView(R.id.iv_close_radar)
    ImageView ivCloseRadar;
    @BindView(R.id.btn_drop_menu_radar)
    LinearLayout btnDropMenuRadar;
    @BindView(R.id.view_title_radar)
    LinearLayout viewTitleRadar;
    @BindView(R.id.web_view_radar)
    WebView webViewRadar;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.tv_progress)
    TextView tvProgress;
    @BindView(R.id.rl_progress)
    RelativeLayout rlProgress;
    @BindView(R.id.btn_radar_reload)
    ImageView btnRadarReload;
    @BindView(R.id.btn_radar_gift)
    ImageView btnRadarGift;
    @BindView(R.id.fr_drop_menu_radar)
    FrameLayout frDropMenuRadar;
    @BindView(R.id.rl_content_radar)
    RelativeLayout rlContentRadar;


    private Context context;
    private RadarPresenter presenter;
    private String addressName;
    private OverlayMenuView overlayMenu;
    private boolean menuShown = false;
    /**
     * Set on the first onPageFinished so the delayed unit and re-centering sequence runs once, not
     * after every later page finish.
     */
    private boolean initialLoadDone = false;

    /**
     * Zero until the presenter reports an address; onPositionChanged stores them so reload and the
     * post-load re-centering reuse the last position.
     */
    private double latitude = 0, longitude = 0;
    /**
     * The overlay type on screen; onCreate replaces it with the saved preference, and each menu
     * pick replaces it again.
     */
    private String radarType = RadarUtils.defaultRadarType;
    /**
     * Layer keys offered by the drop-down menu, seeded with RadarUtils.radarTypeKeys and refilled
     * in place whenever the page reports its layers; each new OverlayMenuView is given this same
     * list object.
     */
    private List<String> overlayLayers = new ArrayList(Arrays.asList(RadarUtils.radarTypeKeys));

    /**
     * When the intent has no ADDRESS_NAME extra, addressName stays null and is passed to the
     * presenter as is.
     */
    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("ADDRESS_NAME")) {
            addressName = getIntent().getStringExtra("ADDRESS_NAME");
        }
    }

    @OnClick(R.id.btn_back_radar)
    void onBack() {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar);
        ButterKnife.bind(this);
        context = this;
        // The saved type must be read before loadRadarWebView, which turns it into the URL's
        // overlay parameter.
        radarType = PreferenceHelper.getRadarType(this);
        readIntentExtras();
        presenter = new RadarPresenter(context, addressName);
        presenter.attachView(this);
        // load runs before loadRadarWebView because it calls onPositionChanged synchronously,
        // setting the latitude and longitude that the page URL embeds; in the other order the map
        // would open at 0,0.
        presenter.load();
        loadRadarWebView();
        tvTypeRadar.setText(RadarUtils.getRadarTitle(context, radarType));
    }

    @Override
    protected void onDestroy() {
        // Removing all pending callbacks keeps the 90 s timeout and the delayed re-centering from
        // touching a destroyed WebView; teardown exceptions are swallowed so super.onDestroy still
        // runs.
        try {
            webViewRadar.stopLoading();
            presenter.detachView();
            if (timeoutHandler != null) {
                timeoutHandler.removeCallbacksAndMessages(null);
            }
            webViewRadar.destroy();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @OnClick(R.id.btn_radar_reload)
    void onReload() {
        // Re-sends the last known position, which also reapplies the current layer and its unit,
        // without reloading the page.
        onPositionChanged(latitude, longitude);
    }

    @OnClick(R.id.btn_radar_gift)
    void onShowGift() {

    }

    @OnClick({R.id.iv_drop_menu, R.id.iv_close_radar})
    void onShowMenuRadarOverlayType() {
        toggleDropMenu();
    }

    private Handler timeoutHandler;
    /**
     * 90 seconds; after this the progress overlay is hidden even if the page never reports that it
     * finished.
     */
    private static final long LOAD_TIMEOUT_MS = 90000;

    /**
     * Posted on timeoutHandler; it stops the WebView load and hides the progress overlay so the
     * spinner does not stay up forever.
     */
    Runnable loadTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (webViewRadar != null) {
                webViewRadar.stopLoading();
                rlProgress.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Each page start restarts the timer, so only the most recent load is timed; onPageFinished
     * cancels it.
     */
    private void startLoadTimeout() {
        if (timeoutHandler == null) {
            timeoutHandler = new Handler();
        }
        timeoutHandler.removeCallbacks(loadTimeoutTask);
        timeoutHandler.postDelayed(loadTimeoutTask, LOAD_TIMEOUT_MS);
    }

    private void hideDropMenu() {
        // showDropMenu adds a fresh OverlayMenuView each time, so the old one must be removed here
        // or the menus would stack.
        frDropMenuRadar.removeAllViews();
        frDropMenuRadar.setVisibility(View.GONE);
        ivCloseRadar.setVisibility(View.GONE);
        ivDropMenu.setVisibility(View.VISIBLE);
    }

    private void showDropMenu() {
        frDropMenuRadar.setVisibility(View.VISIBLE);
        ivCloseRadar.setVisibility(View.VISIBLE);
        ivDropMenu.setVisibility(View.GONE);
        if (frDropMenuRadar != null) {
            overlayMenu = new OverlayMenuView(asContext(), overlayLayers, this);
            frDropMenuRadar.addView(overlayMenu);
        }
    }

    /**
     * Opening the menu needs a network connection; without one it shows a toast and leaves
     * menuShown unchanged. Closing is always allowed.
     */
    private void toggleDropMenu() {
        if (!menuShown) {
            if (!UtilsLib.isNetworkConnect(context)) {
                UtilsLib.showToast(context, context.getString(R.string.network_not_found));
                return;
            }
        }
        // toggle menu shown state
        menuShown = !menuShown;

        if (menuShown) {
            showDropMenu();
        } else {
            hideDropMenu();
        }
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        // Only the temperature overlay's metric depends on this setting, so only that metric is
        // sent to the page again.
        changeMetric(RadarUtils.RadarLayer.TEMPERATURE.toString());
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void loadRadarWebView() {
        double longitude = this.longitude;
        String overlay = RadarUtils.toRadarKey(radarType);
        // The query holds the coordinates, the overlay key and the extra parameters from
        // RadarUtils; UrlBuilder.rewrite shapes the final URL before it is loaded.
        String radarUrl = "https://radar.example/en/apiv2/radarWeather.php?" + "lat=" + this.latitude + "&lng=" + longitude + "&overlay=" + overlay + RadarUtils.buildQueryParams(asContext(),
                radarType) + "&application_id=com.weather.radar.forecast.localdaily";

        // The type label, menu button and reload button stay hidden until onLayersReceived learns
        // that the page has layers.
        tvTypeRadar.setVisibility(View.GONE);
        btnDropMenuRadar.setVisibility(View.GONE);
        btnRadarReload.setVisibility(View.GONE);
        DebugLog.loge(radarUrl);
        WebSettings webSettings = webViewRadar.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(false);
        webSettings.setSupportZoom(true);
        webSettings.setDatabaseEnabled(true);

        webSettings.setLoadsImagesAutomatically(true);
        // Exposes RadarJsBridge to page scripts as the global Android object; its returnAndroid
        // method carries layer lists and URLs back into this activity.
        webViewRadar.addJavascriptInterface(new RadarJsBridge(this, this), "Android");


        webViewRadar.loadUrl(UrlBuilder.rewrite(radarUrl));

        try {
            webViewRadar.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
        webViewRadar.setWebChromeClient(new WebChromeClient() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                try {
                    // A progress of 42 is shown as "42%"; %% is the escaped percent sign.
                    tvProgress.setText(String.format("%d%%", newProgress));
                } catch (Exception e) {
                }
            }
        });
        webViewRadar.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                try {
                    // The handler is created here if needed because the postDelayed call below
                    // uses it even when no page start has created it.
                    if (timeoutHandler == null) {
                        timeoutHandler = new Handler();
                    }
                    timeoutHandler.removeCallbacks(loadTimeoutTask);
                } catch (Exception e) {
                    // Do nothing
                }

                if (rlProgress != null) {
                    rlProgress.setVisibility(View.GONE);
                    webViewRadar.setVisibility(View.VISIBLE);
                }

                // After the first load it waits 2.5 s for the page scripts, sets the temperature
                // unit and centers the map, then centers again 1.5 s later, 4 s after the finish.
                if (!initialLoadDone) {
                    initialLoadDone = true;
                    timeoutHandler.postDelayed(() -> {
                        if (rlProgress != null) {
                            changeMetric(RadarUtils.RadarLayer.TEMPERATURE.toString());
                            onPositionChanged(latitude, longitude);
                            timeoutHandler.postDelayed(() -> onPositionChanged(latitude, longitude), 1500);
                        }
                    }, 2500);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Store links leave the map visible and start no load timeout.
                if (RadarUtils.isStoreLink(url)) {
                    return;
                }
                super.onPageStarted(view, url, favicon);
                webViewRadar.setVisibility(View.INVISIBLE);
                rlProgress.setVisibility(View.VISIBLE);
                startLoadTimeout();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                DebugLog.loge("");
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                DebugLog.loge("");
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                DebugLog.loge("shouldOverrideUrlLoading: " + url);
                // Returning true stops the WebView from loading the URL; the result is whatever
                // RadarUtils.openStoreLink reports for it.
                return RadarUtils.openStoreLink(asContext(), url);
            }
        });


    }

    void changeLayer(String layerName) {
        // The layer name is mapped to the page's overlay key and set through the page's W.store;
        // the unit is then reapplied because each overlay carries its own metric.
        String layerDetail = "W.store.set('overlay', '" + RadarUtils.toRadarKey(layerName) + "')";
        webViewRadar.loadUrl("javascript:" + layerDetail);
        DebugLog.loge("changeLayer\n" + layerDetail);
        changeMetric(layerName);
    }

    void changeMetric(String overlay) {
        String unitCurrent = RadarUtils.getUnitLabel(asContext(), overlay);
        // An empty label means the overlay has no unit to set, so no script is sent.
        if (unitCurrent.isEmpty()) {
            return;
        }
        String metricDetail = "W.overlays." + RadarUtils.toRadarKey(overlay)
                + ".setMetric('" + unitCurrent + "')";
        webViewRadar.loadUrl("javascript:" + metricDetail);
        DebugLog.loge("changeMetric:\n" + metricDetail);
    }

    // on radar overlay type selected
    @Override
    public void onRadarTypeSelected(RadarType item) {
        // Reset before hiding so the next toggle opens the menu rather than trying to close it
        // again.
        menuShown = false;
        tvTypeRadar.setText(item.title);
        hideDropMenu();
        radarType = item.type;
        // Saved so the next onCreate starts on this type.
        PreferenceHelper.setRadarType(context, radarType);
        changeLayer(radarType);
    }

    // on radar overlay layers received
    @Override
    public void onLayersReceived(List<String> layers) {
        // Cleared and refilled in place so the list object handed to menus stays the same; null
        // counts as no layers.
        overlayLayers.clear();
        if (layers != null) {
            overlayLayers.addAll(layers);
        }
        if (btnDropMenuRadar == null || tvTypeRadar == null) {
            return;
        }
        if (UtilsLib.isEmptyList(overlayLayers)) {
            // JavascriptInterface calls arrive off the main thread, so the visibility changes are
            // posted to a view to run on the UI thread.
            tvTypeRadar.post(() -> {
                tvTypeRadar.setVisibility(View.GONE);
                btnDropMenuRadar.setVisibility(View.GONE);
                btnRadarReload.setVisibility(View.GONE);
            });

        } else {
            tvTypeRadar.post(() -> {
                btnDropMenuRadar.setVisibility(View.VISIBLE);
                tvTypeRadar.setVisibility(View.VISIBLE);
                btnRadarReload.setVisibility(View.VISIBLE);
            });
        }
    }


    // on received url
    @Override
    public void onUrlReceived(String value) {
        AppUtils.openUrl(this, value);
    }

    @Override
    public void onAddressLoaded(Address address) {
        tvAddressRadar.setText(address.getFormatted_address());
        // The type label is refreshed from the saved preference, which is the same source onCreate
        // uses.
        tvTypeRadar.setText(RadarUtils.getRadarTitle(context, PreferenceHelper.getRadarType(context)));

    }

    @Override
    public void onPositionChanged(double latitude, double longitude) {
        try {
            this.latitude = latitude;
            this.longitude = longitude;
            // For example, 51.5 and -0.12 give W.maps.setView([51.5,-0.12]); changeLayer then
            // reapplies the current overlay and its unit.
            String moveToPosition = "W.maps.setView([" + latitude + "," + longitude + "])";

            webViewRadar.loadUrl("javascript:" + moveToPosition);
            DebugLog.loge("moveRadarToPosition:\n" + moveToPosition);
            changeLayer(radarType);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onSettingsLoaded(AppSettings settings) {

    }
}
