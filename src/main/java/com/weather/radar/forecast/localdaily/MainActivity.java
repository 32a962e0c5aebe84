/*
 * MainActivity is the home screen of a weather app. It shows each saved location as a page of a
 * pager and keeps one advertisement entry at the end of the shared `addresses` list. Every path
 * that rebuilds that list refills it, calls addAdAddress, and then either builds the pager or
 * notifies its adapter. Startup runs onCreate (receivers, views, interstitial load, splash
 * countdown), then onSplashFinished, then refreshAll. refreshAll chains the overlay-permission
 * prompt into the location-permission prompt and then current-location detection: GPS through
 * CurrentLocationFetcher, falling back to an IP lookup answered in onResponse/onError. Sub-screens
 * pushed by showFragment hide the pager until onBack or openNavigationDrawer pops them.
 */
package com.weather.radar.forecast.localdaily;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.VolleyError;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.auto.link.textview.AutoLinkMode;
import com.auto.link.textview.AutoLinkTextView;
import com.cuebiq.cuebiqsdk.CuebiqSDK;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.tohsoft.lib.ExitAdManager;
import com.tohsoft.lib.LibInitializer;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.radar.forecast.localdaily.activities.BaseActivity;
import com.weather.radar.forecast.localdaily.activities.MyLocationActivity;
import com.weather.radar.forecast.localdaily.adapters.LocationPagerAdapter;
import com.weather.radar.forecast.localdaily.analytics.AdConfig;
import com.weather.radar.forecast.localdaily.analytics.listeners.OnSingleClickListener;
import com.weather.radar.forecast.localdaily.consent.CuebiqConsentHelper;
import com.weather.radar.forecast.localdaily.consent.config.RemoteConfigManager;
import com.weather.radar.forecast.localdaily.consent.location.AddressCallback;
import com.weather.radar.forecast.localdaily.consent.location.CurrentLocationFetcher;
import com.weather.radar.forecast.localdaily.custom.CustomViewPager;
import com.weather.radar.forecast.localdaily.database.ApplicationModules;
import com.weather.radar.forecast.localdaily.database.Preference;
import com.weather.radar.forecast.localdaily.database.PreferenceHelper;
import com.weather.radar.forecast.localdaily.event.UiEvent;
import com.weather.radar.forecast.localdaily.event.UiEventData;
import com.weather.radar.forecast.localdaily.fragments.DailyListFragment;
import com.weather.radar.forecast.localdaily.fragments.HourlyListFragment;
import com.weather.radar.forecast.localdaily.fragments.HourlyWeatherFragment;
import com.weather.radar.forecast.localdaily.fragments.NavigationDrawerFragment;
import com.weather.radar.forecast.localdaily.lockscreen.listener.StateListener;
import com.weather.radar.forecast.localdaily.models.Location.Address;
import com.weather.radar.forecast.localdaily.models.Location.Geometry;
import com.weather.radar.forecast.localdaily.models.Location.Location;
import com.weather.radar.forecast.localdaily.models.LocationNetwork;
import com.weather.radar.forecast.localdaily.network.LocationDetector;
import com.weather.radar.forecast.localdaily.network.RequestType;
import com.weather.radar.forecast.localdaily.news.WeatherNewsHelper;
import com.weather.radar.forecast.localdaily.radar.RadarActivity;
import com.weather.radar.forecast.localdaily.service.CheckScreenStateService;
import com.weather.radar.forecast.localdaily.service.LocationService;
import com.weather.radar.forecast.localdaily.service.OngoingNotificationService;
import com.weather.radar.forecast.localdaily.util.AutoStartUtils;
import com.weather.radar.forecast.localdaily.util.AppUtils;
import com.weather.radar.forecast.localdaily.util.CityDataStore;
import com.weather.radar.forecast.localdaily.util.DailyNotificationHelper;
import com.weather.radar.forecast.localdaily.util.LocaleHelper;
import com.weather.radar.forecast.localdaily.util.PermissionUtils;
import com.weather.radar.forecast.localdaily.util.ShareUtils;
import com.weather.radar.forecast.localdaily.util.ads.AdLoader;
import com.weather.radar.forecast.localdaily.weather.customview.PageIndicatorListener;
import com.weather.radar.forecast.localdaily.weather.indicator.CirclePageIndicator;
import com.weather.radar.forecast.localdaily.widget_guide.AppWidgetSettingActivity;
import com.weather.radar.forecast.localdaily.widget_guide.AppWidgetsGuideActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks,
        ActivityCompat.OnRequestPermissionsResultCallback, StateListener {
    /**
     * Assigned in initViews from the layout's drawer fragment. Because it is static, receivers and
     * callbacks reach it, and each of them null-checks it before use.
     */
    public static NavigationDrawerFragment navigationFragment;
    /**
     * Set in onCreate before the layout inflates. onDestroy clears it only if it still points at
     * this instance, so an older instance being destroyed cannot wipe out a newer one.
     */
    public static MainActivity instance;
    @BindView(R.id.iv_dark_background)
    ImageView ivDarkBackground;
    /**
     * Shown by checkAutoStartManager when a background feature is on and the device needs
     * auto-start enabled; tapping it opens the auto-start dialog.
     */
    @BindView(R.id.iv_warning_auto_start_manager)
    AppCompatImageView ivWarningAutoStartManager;
    private LocationPagerAdapter pagerAdapter;
    private CustomViewPager pager;
    private CirclePageIndicator pageIndicator;
    private PageIndicatorListener pageChangeListener;
    private LinearLayout locationLayout;
    private ToggleButton temperatureToggle;
    private RelativeLayout optionLayout;
    private LinearLayout titleLayout;
    private LinearLayout lockLayout;
    private ImageView locationImage;
    private ImageView giftImage;
    private ImageView lockImage;
    private TextView lockTextView;
    private ImageView homeImage;
    /**
     * Visible from initViews until onSplashFinished, or until the countdown passes the splash
     * delay. While it is visible, onBack ignores the back key.
     */
    private View splashView;  //rl_splash
    private AlertDialog exitDialog;
    private AlertDialog networkDialog;
    private ProgressDialog detectingDialog;
    private ProgressDialog waitDialog;
    /**
     * Formatted address passed by a widget launch. It is matched case-insensitively by
     * scrollToAddress once the pager exists and again after an IP location response.
     */
    private String widgetLocation;
    /**
     * Cleared when the user taps the location icon, so a later IP response no longer scrolls back
     * to the widget's location.
     */
    private boolean hasWidgetExtra;
    private Toolbar toolbar;
    private boolean currentLocationEnabled;
    private TextView titleView;
    private String titleText;
    /**
     * Supplied through setLockListener and called without a null check. It must therefore be set
     * before the lock button is tapped or an overlay-permission result arrives.
     */
    private StateListener lockListener;
    private InterstitialAd interstitialAd;

    /**
     * Backing list for the pager adapter, built in setupPager from this same list. Rebuilds clear
     * and refill it in place, and the last entry is the advertisement placeholder added by
     * addAdAddress.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    private ConnectivityManager connectivityManager;
    /**
     * Set by setOfflineMode. While true, onBack skips the exit ad and goes straight to the exit
     * dialog or finish.
     */
    public boolean isOffline = false;
    private boolean lockScreenOn = false;
    /**
     * Loaded from KEY_FIRT_SETTINGS in onCreate. While true, requestLocationIfPermitted shows the
     * GPS settings dialog once when GPS is off, then clears the flag both here and in preferences.
     */
    private boolean firstSettings = false;
    /**
     * True while a detection was started by the location icon. When a new address list with at
     * least two entries arrives, the pager jumps to page 1 (the first real location). Cancel
     * buttons and denied permission reset it.
     */
    private boolean detectLocation = false;

    /**
     * Each of the four retry counters lets its ad load fail twice, retrying first with a "retry_1"
     * unit id and then a "retry_2" one. A success or a third failure resets the counter.
     */
    private int bannerRetryCount = 0;
    private int bannerPageRetryCount = 0;
    private int bannerDialogRetryCount = 0;
    private int interstitialRetryCount = 0;
    /**
     * Counts calls to showInterstitialIfReady. An ad may show when the count is a multiple of 3,
     * so calls 1, 4, 7 and so on are eligible and the others are skipped.
     */
    private int adCounter = 0;
    /**
     * Set when the launch intent carries OPEN_APP_SETTINGS. It makes openAppSettingsIfRequested
     * open the drawer and keeps showRatingPrompt from prompting.
     */
    public boolean openSettingsRequested = false;
    /**
     * True between onPause and onResume. The splash countdown keeps waiting while it is set, and
     * onSplashFinished will not show the interstitial.
     */
    public volatile boolean isPaused = false;
    // Static: the broadcast reaches the instance the language change destroys; its re-created
    // successor reads the flag in onRestoreInstanceState.
    public static volatile boolean localeChanged = false;
    /**
     * Cleared first in onDestroy, so IP-location responses arriving after destruction are ignored
     * by onResponse and onError.
     */
    public volatile boolean isActive = true;
    /**
     * Set when showInterstitialIfReady shows an ad. requestExit then goes straight to the exit
     * dialog instead of showing another interstitial.
     */
    public volatile boolean interstitialShown = false;
    private volatile boolean pendingInterstitialResume = false;
    private volatile boolean pendingExitAd = false;

    /**
     * Created at construction on the main thread. It runs the exit-ad poll, which drops this
     * handler once the exit ad has closed.
     */
    private Handler handler = new Handler();
    /**
     * Posts marqueeRunnable. startMarquee recreates it if it is null.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created once by detectLocation and reused. isRequesting keeps a second GPS request from
     * starting while one is running.
     */
    private CurrentLocationFetcher locationHelper;
    public HourlyListFragment hourlyListFragment;
    public DailyListFragment dailyListFragment;
    public HourlyWeatherFragment weatherFragment;
    private CountDownTimer splashTimer;
    /**
     * IP-based location detector built with this activity. requestLocationIp starts it only while
     * isDetecting is false.
     */
    private LocationDetector locationLoader;
    /**
     * Set in onDestroy so refreshAll stops posting the loading-finished event once the activity is
     * gone.
     */
    private boolean destroyed = false;
    private MaterialDialog locationPermissionDialog;
    private MaterialDialog newsPermissionDialog;
    /**
     * Never reset after it is built, so showProDialog shows the dialog at most once per activity
     * instance.
     */
    private MaterialDialog proDialog;

    /**
     * Switches the title to endless marquee scrolling (repeat limit -1). startMarquee posts it 3 s
     * after showing the title ellipsized.
     */
    Runnable marqueeRunnable = new Runnable() {
        @Override
        public void run() {
            titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            titleView.setMarqueeRepeatLimit(-1);
            titleView.setSingleLine(true);
            titleView.setFocusable(true);
        }
    };

    /**
     * Polls every 100 ms until ExitAdManager reports the exit ad closed. It then resets that flag
     * so the next exit starts fresh, and finishes the activity.
     */
    private Runnable exitRunnable = new Runnable() {
        @Override
        public void run() {
            if (ExitAdManager.isExitAdClosed()) {
                ExitAdManager.setExitAdClosed(false);
                handler.removeCallbacks(exitRunnable);
                exitRunnable = null;
                handler = null;
                finish();
            } else {
                handler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Runs when the auto-start dialog's button is pressed. It hides the toolbar warning icon and
     * lets the drawer refresh its own auto-start entry.
     */
    public MaterialDialog.SingleButtonCallback autoStartListener = new MaterialDialog.SingleButtonCallback() {

        @Override
        public void onClick(MaterialDialog materialDialog, DialogAction action) {
            ivWarningAutoStartManager.setVisibility(View.GONE);
            if (navigationFragment != null) {
                navigationFragment.updateAutoStartVisibility();
            }
        }
    };

    /**
     * The countdown lasts the remote splash delay plus the interstitial wait delay, ticking every
     * 100 ms. With 3000 ms and 2000 ms, the splash gives way to the wait dialog after 3000 ms if
     * the ad is still loading, and onFinish runs at 5000 ms at the latest. If the ad has loaded
     * and the activity is resumed, or no ad was requested, a tick ends it early.
     */
    private void showSplashCountdown() {
        splashView.setVisibility(View.VISIBLE);
        long splashDelayMillis = RemoteConfigManager.getInstance().getSplashDelayMs();
        final long totalMillis = splashDelayMillis + RemoteConfigManager.getInstance().getInterOpaProgressDelayMs();
        splashTimer = new CountDownTimer(totalMillis, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                // keep waiting while the ad is still loading or the activity is paused
                if (interstitialAd != null && (!interstitialAd.isLoaded() || isPaused)) {
                    // Elapsed time is total minus remaining. With a total of 5000 and 1800
                    // remaining, 3200 ms have passed, which is past a 3000 ms splash delay, so the
                    // wait dialog replaces the splash.
                    if (totalMillis - millisUntilFinished >= splashDelayMillis) {
                        showLoadingDialog();
                        if (splashView != null) {
                            splashView.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // Cancelled before finishing so that onFinish does not run onSplashFinished a
                    // second time.
                    splashTimer.cancel();
                    onSplashFinished();
                }
            }

            @Override
            public void onFinish() {
                onSplashFinished();
            }
        }.start();
    }

    /**
     * Only registers the screen-state monitor with the application. stopLockService also stops
     * CheckScreenStateService explicitly.
     */
    private void startLockService() {
        BaseApplication.registerScreenStateMonitor(this);
    }

    /**
     * Re-reads the saved lock-screen setting so the icon matches changes made elsewhere. onResume
     * calls it for that reason.
     */
    private void refreshLockIcon() {
        lockScreenOn = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", asContext());
        if (lockScreenOn) {
            lockImage.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockImage.setImageResource(R.drawable.ic_unlock_home);
        }
    }

    private void stopLockService() {
        Intent intent = new Intent(this, CheckScreenStateService.class);
        stopService(intent);
        BaseApplication.unregisterScreenStateMonitor(this);
    }

    /**
     * Re-enables the title and shows the location icon only when the current-location setting is
     * on. It is used when returning from a sub-screen or from the location screen.
     */
    private void updateCurrentLocationView() {
        titleLayout.setEnabled(true);
        if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", asContext())) {
            locationImage.setEnabled(true);
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }
    }

    /**
     * Starts or stops the lock-screen monitoring to match the stored setting.
     */
    private void updateLockService() {
        if (PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", asContext())) {
            startLockService();
        } else {
            stopLockService();
        }
    }


    /**
     * Runs the startup tasks once the splash screen is gone.
     */
    private void refreshAll() {
        // The order matters: requestOverlayPermission leads into requestLocationIfPermitted, which
        // starts location detection, so that chain begins here after the lock service and the
        // settings and pro prompts.
        updateLockService();
        openAppSettingsIfRequested();
        showRatingPrompt();
        requestOverlayPermission(true);
        CuebiqConsentHelper.updateConsent(this);
        if (!destroyed) {
            // Posts a sticky "not loading" event so subscribers stop waiting for the opening
            // interstitial. It is skipped once the activity is destroyed.
            notifyInterstitialLoading(false);
        }
    }

    private void scheduleExitCheck() {
        handler.postDelayed(exitRunnable, 100);
    }

    /**
     * After 500 ms it increments a stored launch count and prompts for the pro version. On count 3
     * it jumps the count to 5, so the prompts fall on launches 3, then 10, 15, 20 and so on.
     * Choosing OK or "no thanks" in showProDialog sets the disable flag and stops all further
     * prompts.
     */
    private void showRatingPrompt() {
        if (!FeatureFlags.isPro && !openSettingsRequested && RemoteConfigManager.getInstance().hasProAppUrl()) {
            new Handler().postDelayed(() -> {
                if (!SharedPreference.getBoolean(asContext(), "GET_PRO_APP_VERSION_DISABLE", false)) {
                    int launchCount = SharedPreference.getInt(asContext(), "GET_PRO_APP_VERSION", 0) + 1;
                    SharedPreference.setInt(asContext(), "GET_PRO_APP_VERSION", launchCount);
                    if (launchCount > 0 && (launchCount == 3 || launchCount % 5 == 0)) {
                        if (launchCount == 3) {
                            SharedPreference.setInt(asContext(), "GET_PRO_APP_VERSION", 5);
                        }
                        showProDialog();
                    }
                }
            }, 500);
        }
    }

    /**
     * Dismisses and drops the detecting dialog. Any exception from the dismiss is printed and
     * ignored, and a null dialog is left alone.
     */
    private void dismissLoadingDialog() {
        try {
            if (detectingDialog != null) {
                if (detectingDialog.isShowing()) {
                    detectingDialog.dismiss();
                }
                detectingDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes stale hourly weather data 3 s after startup, off the startup path.
     */
    private void clearOldHourlyData() {
        new Handler().postDelayed(() -> ApplicationModules.getInstants().clearOldDataOfHourlyWeather(asContext()), 3000);
    }

    /**
     * The field is cleared only when the dialog was showing. onActivityResult and the
     * interstitial's onAdLoaded treat a non-null waitDialog as "still waiting".
     */
    private void dismissWaitDialog() {
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    /**
     * Used by the exit dialog's Yes button. The finish is posted 150 ms later on a main-thread
     * handler instead of running inside the click.
     */
    private void finishDelayed() {
        new Handler().postDelayed(MainActivity.this::finish, 150);
    }

    public static MainActivity getInstance() {
        return instance;
    }

    private void initViews() {

        // Read before loadAddresses so the location icon reflects the setting as it stood when the
        // screen opened.
        boolean currentLocationSavedSetting = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", asContext());
        loadAddresses();
        widgetLocation = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
        hasWidgetExtra = getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);
        pager = (CustomViewPager) findViewById(R.id.pager);
        pageIndicator = findViewById(R.id.indicatorHome);
        // The pager is built 1 s later. Until then pagerAdapter is null, and any rebuild path that
        // finds it null calls setupPager itself. The widget scroll needs the adapter, so it runs
        // here too.
        new Handler().postDelayed(() -> {
            setupPager();
            if (hasWidgetExtra)
                scrollToAddress(widgetLocation);
        }, 1000);

        splashView = findViewById(R.id.rl_splash);
        locationLayout = findViewById(R.id.llLocation);
        temperatureToggle = findViewById(R.id.tg_temperature_unit_home);

        final DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        View llNavigationDrawer = findViewById(R.id.navigation_drawer);
        optionLayout = findViewById(R.id.rl_option_home);
        titleLayout = findViewById(R.id.llTitleToolbar);
        locationImage = findViewById(R.id.ivLocation);
        giftImage = findViewById(R.id.iv_gift_home);
        lockImage = findViewById(R.id.iv_lock_home);
        lockLayout = findViewById(R.id.ll_lock_home);
        lockTextView = findViewById(R.id.tv_lock_home);
        homeImage = findViewById(R.id.ivHome);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_menu);

        titleView = toolbar.findViewById(R.id.tvTitle);
        // The advertisement text stays as the title until setupPager or a later setTitleText
        // replaces it with a location name.
        titleView.setText(getString(R.string.txt_advertisement));
        titleView.setSelected(true);

        giftImage.setVisibility(View.GONE);
        ivWarningAutoStartManager.setVisibility(View.GONE);

        // Looked up from the layout, so the layout must contain this fragment. This activity
        // becomes its state listener for lock changes.
        navigationFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        navigationFragment.setStateListener(this);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        // The drawer takes nine tenths of the screen width; on a 1080 px wide screen that is 972
        // px. The fragment is given the same width.
        llNavigationDrawer.getLayoutParams().width = width * 9 / 10;
        navigationFragment.setScreenWidthPx(width * 9 / 10);
        if (currentLocationSavedSetting) {
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }

        splashView.setVisibility(View.VISIBLE);

        // setUp runs before setSupportActionBar; getSupportActionBar is non-null only after that
        // call.
        navigationFragment.setUp(R.id.navigation_drawer, drawerLayout, toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // The pager stops taking clicks while the drawer is open and takes them again when it
        // closes.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                pager.setClickable(false);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                pager.setClickable(true);
            }
        });

        toolbar.setNavigationOnClickListener(v -> openNavigationDrawer());
        titleLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Taps on the title are ignored while the drawer is open. Otherwise they open the
                // location list, or the network dialog when offline.
                if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                    return;
                }
                if (AppUtils.isNetworkAvailable(asContext())) {
                    openMyLocation();
                } else {
                    showNetworkDialog();
                }
            }
        });

        // Marks a user-started detection and drops any pending widget scroll. The chain is
        // network, then permission, then GPS. Missing GPS opens the settings dialog, whose result
        // comes back as request 116. A missing permission is requested, and that result arrives in
        // onRequestPermissionsResult.
        locationImage.setOnClickListener(view -> {
            hasWidgetExtra = false;
            detectLocation = true;
            if (AppUtils.isNetworkAvailable(asContext())) {
                if (RuntimePermissions.checkAccessLocationPermission(asContext())) {
                    if (isGpsEnabled()) {
                        showDetectingDialog(getString(R.string.alert_detecting_data));
                        detectLocation();
                    } else {
                        showGpsSettingsDialog();
                    }
                } else {
                    RuntimePermissions.requestLocationPermission(this);
                }
            } else {
                showNetworkDialog();
            }
        });

        // Shows the opening interstitial on demand. Offline it opens Wi-Fi settings instead, but
        // only when there is no active connection.
        giftImage.setOnClickListener(v -> {
            if (AppUtils.isNetworkAvailable(asContext())) {
                showInterstitial();
            } else {
                checkNetworkAndSettings();
            }
        });

        lockLayout.setOnClickListener(v -> {
            lockScreenOn = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", asContext());
            // Reset on each tap of the lock button, before the lock state is read.
            AdConfig.suppressLockAd = false;

            // Turning the lock screen on needs overlay permission. With it, the setting is saved,
            // the listener and icon update and the service starts; without it, the permission
            // screen opens. Turning it off asks for confirmation first.
            if (!lockScreenOn) {
                if (AppUtils.canDrawOverlays(asContext())) {
                    PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, asContext());
                    lockImage.setImageResource(R.drawable.ic_lock_home);
                    lockListener.onStateChanged(true, "LOCK_HOME");
                    Toast.makeText(asContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                    startLockService();
                } else {
                    AppUtils.requestDrawOverlayPermission(this);
                }
            } else {
                showLockOffDialog();
            }
        });

        refreshLockIcon();
        setupTemperatureToggle();

        // The drawer's banner uses the same main banner unit that loadMainBanner loads for the
        // activity.
        navigationFragment.loadBannerAd(getString(R.string.banner_id_main));
        updateDarkBackground();
    }

    /**
     * Loads the medium banner for dialogs (used by showExitDialog), the medium banner for pages,
     * and the list ad view. Nothing loads offline or when ads are disabled.
     */
    private void loadMediumAdDialog() {
        if (FeatureFlags.adsEnabled && UtilsLib.isNetworkConnect(asContext())) {
            loadDialogBanner(getString(R.string.banner_medium_ad_dialog));
            loadPageBanner(getString(R.string.banner_medium_ad_page));
            loadInterstitialView();
        }
    }

    /**
     * The loaded view is stored in AdConfig.listAdView. On success it is made visible and the
     * daily, hourly and weather fragments are told to restyle or refresh their banner; on failure
     * it is hidden.
     */
    private void loadInterstitialView() {
        if (FeatureFlags.adsEnabled) {
            AdConfig.listAdView = AdLoader.loadAdView(this, new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    AdConfig.listAdView.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    AdConfig.listAdView.setVisibility(View.VISIBLE);
                    if (dailyListFragment != null)
                        dailyListFragment.applyBannerTheme();
                    if (hourlyListFragment != null)
                        hourlyListFragment.applyBannerTheme();
                    if (weatherFragment != null)
                        weatherFragment.updateBanner();
                }
            });
        }
    }

    /**
     * Any exception from library initialization is printed and ignored, so startup continues
     * without it.
     */
    private void initSdk() {
        try {
            LibInitializer.init(this);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void setupPager() {
        try {
            // Each call builds a new adapter from the shared list, so callers that change the list
            // wholesale call this again instead of notifying.
            pagerAdapter = new LocationPagerAdapter(getSupportFragmentManager(), addresses);
            pager.setAdapter(pagerAdapter);
            pageIndicator.setViewPager(pager);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Indicator dots get a 5 dp radius, which is 15 px at density 3.0.
            pageIndicator.setRadius(5 * dm.density);
            pageChangeListener = new PageIndicatorListener(pager, pagerAdapter);
            pageIndicator.setOnPageChangeListener(pageChangeListener);
            // Page positions are one ahead of address indices, as scrollToAddress also assumes.
            // Page 1 is addresses.get(0), the first real location, when there is one.
            if (addresses.size() >= 2) {
                pager.setCurrentItem(1);
            }
            // addresses.get(0) throws on an empty list, and the empty catch below swallows it,
            // leaving the pager without an adapter.
            setTitleText(addresses.get(0).getFormatted_address());
            // A single entry means only the advertisement placeholder is present, so page 0 is
            // loaded directly.
            if (addresses.size() == 1) {
                pagerAdapter.loadPage(0);
            }
        } catch (Exception e) {
        }
    }

    private void onSplashFinished() {
        // While the activity is in front and the ad has loaded, it is shown and refreshAll is
        // deferred. The ad listener's onAdClosed runs it when pendingInterstitialResume is set.
        // Otherwise the startup tasks run now.
        if (!isPaused && interstitialAd != null && interstitialAd.isLoaded()) {
            pendingInterstitialResume = true;
            interstitialAd.show();
        } else {
            refreshAll();
            dismissWaitDialog();
        }
        // The splash is hidden in both branches. While the interstitial shows, the wait dialog
        // created by the countdown stays up until onAdClosed dismisses it.
        splashView.setVisibility(View.GONE);
    }

    /**
     * Refreshes the ad on the current page only while resumed and while no sub-screen is on the
     * back stack. That is the only time the pager is visible.
     */
    private void refreshPagerAd() {
        if (pagerAdapter != null && pager != null && !isPaused) {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0)
                pagerAdapter.refreshAd(pager.getCurrentItem());
        }
    }

    /**
     * Rebuilds from the address list store and keeps the existing adapter when there is one. Page
     * 1 is loaded explicitly because notifying the adapter alone does not load the page already on
     * screen.
     */
    private void reloadAddresses() {
        List<Address> addressList = ApplicationModules.getAddressList(asContext());
        addresses.clear();
        addresses.addAll(addressList);
        addAdAddress(addresses);
        if (pagerAdapter == null) {
            setupPager();
        } else {
            pagerAdapter.notifyDataSetChanged();
        }
        if (pager != null && addresses.size() >= 2) {
            // Here detectLocation is not cleared; onResponse clears it after its own jump to page
            // 1.
            if (detectLocation) {
                pager.setCurrentItem(1);
            }
        }
        if (pager != null && pager.getCurrentItem() == 1) {
            pagerAdapter.loadPage(1);
        }
    }

    /**
     * Last step of the startup permission chain; it does nothing offline. With permission, a first
     * run with GPS off shows the GPS settings dialog once, and every other case detects the
     * location. Without permission, the explanatory popup from requestBackgroundLocation is shown.
     */
    private void requestLocationIfPermitted() {
        if (AppUtils.isNetworkAvailable(asContext())) {
            if (RuntimePermissions.checkAccessLocationPermission(asContext())) {
                if (!isGpsEnabled() && firstSettings) {
                    firstSettings = false;
                    PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, asContext());
                    showGpsSettingsDialog();
                } else {
                    detectLocation();
                }
            } else {
                requestBackgroundLocation(false);
            }
        }
    }

    /**
     * Counts cancels of the weather-news overlay prompt in preferences. isOverlayCancelledTooOften
     * reads the same key.
     */
    private void countOverlayCancel() {
        SharedPreference.setInt(this, "com.weather.radar.forecast.localdailyCOUNT_CANCEL_OVERLAY_PERMISSION",
                SharedPreference.getInt(this, "com.weather.radar.forecast.localdailyCOUNT_CANCEL_OVERLAY_PERMISSION", 0) + 1);
    }

    /**
     * Startup fill of the list. When the current-location setting is on and the stored current
     * address is missing or has no coordinates, an IP lookup runs. Offline, the network dialog
     * opens instead.
     */
    private void loadAddresses() {
        addresses.clear();
        addresses.addAll(ApplicationModules.getAddressList(asContext()));
        addAdAddress(addresses);
        currentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", asContext());
        if (AppUtils.isNetworkAvailable(asContext())) {
            Address currentAddress = ApplicationModules.getCurrentAddress(asContext());
            if (currentLocationEnabled && (currentAddress == null || currentAddress.getGeometry() == null)) {
                requestLocationIp(true);
            }
        } else {
            showNetworkDialog();
        }
    }

    /**
     * Only refills the list. Callers call setupPager afterwards. An IP lookup runs only when the
     * first entry is the current address and has no coordinates.
     */
    private void reloadAddressesAndSync() {
        addresses.clear();
        addresses.addAll(ApplicationModules.getAddressList(asContext()));
        addAdAddress(addresses);
        if (!addresses.isEmpty() && addresses.get(0).isCurrentAddress) {
            if (addresses.get(0).getGeometry() == null) {
                requestLocationIp(true);
            }
        }
    }

    /**
     * True from the second cancel on. For example, after two cancels the next startup turns
     * weather news off instead of asking again.
     */
    private boolean isOverlayCancelledTooOften() {
        int count = SharedPreference.getInt(this, "com.weather.radar.forecast.localdailyCOUNT_CANCEL_OVERLAY_PERMISSION", 0);
        return count >= 2;
    }

    /**
     * Cancel ends the user-started detection and closes the progress dialog. Settings opens the
     * location settings, whose result comes back as request 116 and retries detection there.
     */
    private void showGpsLowAccuracyDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(asContext());
        builder.content(R.string.lbl_alert_gps_low_accuracy_mode);
        builder.cancelable(false);
        builder.negativeText(R.string.button_cancel);
        builder.onNegative((dialog, which) -> {
            detectLocation = false;
            dismissLoadingDialog();
        });
        builder.positiveText(R.string.settings);
        builder.onPositive((dialog, which) -> startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 116));
        builder.build().show();
    }

    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(asContext());
        builder.setTitle(R.string.msg_exit_app);
        View exitView = getLayoutInflater().inflate(R.layout.dialog_exit_app_2, null);
        RelativeLayout bannerAdsExit = exitView.findViewById(R.id.ll_ads_container_exit);
        // Puts the medium dialog banner loaded by loadDialogBanner into the exit dialog.
        AdLoader.addAdView(bannerAdsExit, AdConfig.bannerDialogView);
        // remember exit application
        ((CheckBox) exitView.findViewById(R.id.cb_never_show_again)).setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The checkbox state is written at once to a separate preferences file. When it is
            // set, onBack finishes without asking the next time.
            SharedPreferences.Editor prefs = getSharedPreferences("com.example.weatherforecast.EXIT_APP_PREF", MODE_PRIVATE).edit();
            prefs.putBoolean("EXIT_APP_SEL", isChecked);
            prefs.apply();
        });
        builder.setView(exitView);

        // Yes closes the dialog and finishes shortly after; No only cancels the dialog.
        builder.setPositiveButton(R.string.btn_yes, (dialog, which) -> {
            exitDialog.dismiss();
            finishDelayed();
        });
        builder.setNegativeButton(R.string.btn_no, (dialog, which) -> {
            dialog.cancel();
        });
        exitDialog = builder.create();
        exitDialog.show();
    }

    private void showInterstitialIfReady() {
        //Show ads
        if (FeatureFlags.adsEnabled) {
            // With the counter at 0, 1, 2, 3 the ad may show on the first and fourth call. The
            // counter advances even when no ad is loaded, so a missed slot is not retried on the
            // next call.
            if (adCounter == 0 || adCounter % 3 == 0) {
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    showLoadingDialog();
                    interstitialAd.show();
                    interstitialShown = true;
                }
            }
            adCounter++;
        }
    }

    /**
     * Only the "turn off" button changes anything: it saves the setting off, updates the icon and
     * listener, and stops the service. The dialog cannot be dismissed by touching outside it.
     */
    private void showLockOffDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(asContext());
        builder.setMessage(R.string.txt_off_lock_screen);
        builder.setPositiveButton(getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, asContext());
                lockImage.setImageResource(R.drawable.ic_unlock_home);
                lockListener.onStateChanged(false, "LOCK_HOME");
                stopLockService();
            }
        });
        builder.setNegativeButton(getString(R.string.txt_keep), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * At most one wait dialog is shown at a time. It cannot be cancelled by the user; onAdClosed
     * or onSplashFinished dismisses it, and creation errors are only logged.
     */
    private void showLoadingDialog() {
        try {
            if (waitDialog != null && waitDialog.isShowing()) {
                return;
            }
            waitDialog = new ProgressDialog(this);
            waitDialog.setTitle(getString(R.string.lbl_please_wait));
            waitDialog.setMessage(getString(R.string.msg_loading_weather_data));
            waitDialog.setCancelable(false);
            waitDialog.setCanceledOnTouchOutside(false);
            waitDialog.show();
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Settings opens Wi-Fi settings only if there is still no connection, with request 115. Cancel
     * ends the user-started detection. The dialog is kept in networkDialog so it can be dismissed
     * when connectivity returns.
     */
    private void showNetworkDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(asContext());

        builder.setTitle(R.string.network_not_found);
        builder.setMessage(R.string.msg_network_setttings);
        builder.setPositiveButton(R.string.button_settings, (dialog, which) -> {
            checkNetworkAndSettings();
            dialog.dismiss();
        });
        builder.setNegativeButton(R.string.button_cancel, (dialog, which) -> {
            detectLocation = false;
            dialog.dismiss();
        });
        builder.setCancelable(false);
        networkDialog = builder.create();
        networkDialog.show();
    }

    /**
     * Fallback used when the IP lookup fails. It shows the list saved in Preference, or only the
     * advertisement entry when none was saved, and ignores any exception.
     */
    private void loadSavedAddresses() {
        try {
            dismissLoadingDialog();
            addresses.clear();
            if (Preference.getAddressList(asContext()) != null) {
                addresses.addAll(Preference.getAddressList(asContext()));
            }
            addAdAddress(addresses);
            setupPager();
        } catch (Exception ignored) {
        }
    }

    /**
     * Handles the location service's broadcast. A DETECT_LOCATION extra asks for an IP lookup. Any
     * other broadcast means the stored list changed, so the list and pager are rebuilt as in
     * reloadAddresses.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("DETECT_LOCATION")) {
                requestLocationIp(true);
            } else {
                dismissLoadingDialog();
                List<Address> addressList = ApplicationModules.getAddressList(context);
                addresses.clear();
                addresses.addAll(addressList);
                addAdAddress(addresses);
                if (pagerAdapter == null) {
                    setupPager();
                } else {
                    pagerAdapter.notifyDataSetChanged();
                }
                if (pager != null && addresses.size() >= 2) {
                    if (detectLocation) {
                        pager.setCurrentItem(1);
                    }
                }
                if (pager.getCurrentItem() == 1) {
                    pagerAdapter.loadPage(1);
                }
            }
        }
    };

    /**
     * Only sets the static flag; onRestoreInstanceState of the re-created activity acts on it.
     */
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            localeChanged = true;
        }
    };

    /**
     * When connectivity returns it closes the network dialog. It then either starts an IP lookup,
     * when the current-location feature is on but no current address exists, or reloads the
     * visible page. Losing connectivity closes the detecting dialog and shows a toast, and all
     * exceptions are ignored.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean connected = false;
            try {
                connected = AppUtils.isNetworkAvailable(asContext());
            } catch (Exception ignored) {
            }
            try {
                if (connected) {
                    if (networkDialog != null && networkDialog.isShowing()) {
                        networkDialog.dismiss();
                    }
                    boolean currentLocationSavedSetting = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", asContext());
                    if (ApplicationModules.getCurrentAddress(asContext()) == null && currentLocationSavedSetting) {
                        requestLocationIp(true);
                    } else if (pagerAdapter != null) {
                        pagerAdapter.loadPage(pager.getCurrentItem());
                    }
                } else {
                    dismissLoadingDialog();
                    Toast.makeText(asContext(), getString(R.string.network_not_found),
                            Toast.LENGTH_LONG).show();
                }
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Handles the app's unlock broadcast by syncing the lock icon with the stored setting and
     * refreshing the drawer's toggles.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN",
                    context)) {
                lockImage.setImageResource(R.drawable.ic_lock_home);
            } else {
                lockImage.setImageResource(R.drawable.ic_unlock_home);
            }
            if (null != navigationFragment) {
                navigationFragment.refreshToggles();
            }
        }
    };

    /**
     * The system sends ACTION_TIME_TICK each minute, and only to receivers registered at runtime
     * as this one is. Each tick is forwarded to the clock notifier.
     */
    public BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AdConfig.ClockNotifier.onTimeTick();
        }
    };

    /**
     * Shows the title ellipsized first, then switches to scrolling 3 s later. Removing the pending
     * runnable restarts the 3 s wait when titles change quickly.
     */
    public void startMarquee() {
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setSingleLine(true);
        titleView.setFocusable(true);
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.removeCallbacks(marqueeRunnable);
        mainHandler.postDelayed(marqueeRunnable, 3000);
    }

    public void openNavigationDrawer() {
        try {
            // Offline with a saved but empty list there is nothing to show, so only a toast
            // appears. A null saved list does not stop the method.
            if (!AppUtils.isNetworkAvailable(asContext())) {
                if (Preference.getAddressList(asContext()) != null) {
                    if (Preference.getAddressList(asContext()).size() == 0) {
                        Toast.makeText(asContext(), R.string.network_not_found, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }
            // With a sub-screen open, the menu button acts as back. popBackStack runs later, so
            // the count read next still includes the popped entry. A count of 1 therefore means
            // the home screen is being restored, with an unlocked drawer, menu icon and the saved
            // title; 2 or more keeps the back icon.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                pager.setVisibility(View.VISIBLE);
                optionLayout.setVisibility(View.VISIBLE);
                AppUtils.setSubScreenShown(asContext(), false);
                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
                } else {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu));
                    updateCurrentLocationView();
                    setTitleText(titleText);
                    setLocationUnclickable(false);
                    optionLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                    NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.containerView);
                } else {
                    NavigationDrawerFragment.drawerLayout.openDrawer(NavigationDrawerFragment.containerView);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openRadar() {
        // Needs a network and at least one real location. An advertisement entry in first place
        // means the list holds no locations.
        if (!UtilsLib.isNetworkConnect(asContext())) {
            UtilsLib.showToast(asContext(), getString(R.string.network_not_found));
            return;
        }
        if (AppUtils.isEmpty(addresses) || addresses.get(0).isAdView()) {
            UtilsLib.showToast(asContext(), getString(R.string.lbl_location_not_found));
            return;
        }

        // If the current page maps to the last index, which is the advertisement entry, the radar
        // opens for the first location instead. The result comes back as request 118.
        String addressName = addresses.get(pagerAdapter.getAddressIndex(pager.getCurrentItem())).getFormatted_address();
        if (pagerAdapter.getAddressIndex(pager.getCurrentItem()) == addresses.size() - 1) {  //there is ad view in the addresses
            addressName = addresses.get(0).getFormatted_address();
        }
        Intent intent = new Intent(this, RadarActivity.class);
        intent.putExtra("ADDRESS_NAME", addressName);
        startActivityForResult(intent, 118);
    }

    public void openWidgetGuide() {
        startActivityForResult(new Intent(this, AppWidgetsGuideActivity.class), 119);
    }

    public void updateDarkBackground() {
        // The dark background image is loaded only when the setting is on; otherwise the view is
        // hidden.
        if (!SharedPreference.getBoolean(this, "KEY_DARK_BACKGROUND_ENABLE", false)) {
            ivDarkBackground.setVisibility(View.GONE);
        } else {
            ivDarkBackground.setVisibility(View.VISIBLE);
            AppUtils.loadImage(MainActivity.this, R.drawable.dark_widget_bg, ivDarkBackground, true);
        }
    }

    /**
     * Does nothing until the interstitial has loaded. Showing it also hides the gift icon.
     */
    public void showInterstitial() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
            giftImage.setVisibility(View.GONE);
        }
    }

    public void showGpsSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(asContext());
        builder.setTitle(R.string.title_gps_settings);
        builder.setMessage(R.string.msg_gps_settings);
        // Settings opens the location settings as request 116. Cancel falls back to an IP lookup
        // for a user-started detection, or starts the location service in the foreground
        // otherwise.
        builder.setPositiveButton(R.string.button_settings, (dialog, which) -> {
            dialog.dismiss();
            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 116);
        });
        builder.setNegativeButton(R.string.button_cancel, (dialog, which) -> {
            if (detectLocation) {
                requestLocationIp(true);
            } else {
                ContextCompat.startForegroundService(this, new Intent(asContext(), LocationService.class));
            }
            dialog.dismiss();
        });
        builder.setCancelable(false);
        try {
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showProDialog() {
        // Returns at once once the dialog has been built, so it appears at most once per activity
        // instance.
        if (proDialog != null)
            return;
        MaterialDialog.Builder mBuilder = new MaterialDialog.Builder(asContext());
        mBuilder.content(R.string.lbl_get_pro_version_title);
        mBuilder.negativeText(getString(R.string.lbl_later));
        mBuilder.positiveText(getString(R.string.lbl_ok));
        // OK and "no thanks" both set the disable flag that showRatingPrompt checks. "Later"
        // leaves it unset, so the launch count keeps prompting.
        mBuilder.onPositive((materialDialog, dialogAction) -> {
            SharedPreference.setBoolean(asContext(), "GET_PRO_APP_VERSION_DISABLE", true);
            ShareUtils.openProVersion(asContext());
        });
        mBuilder.neutralText(getString(R.string.lbl_no_thanks));
        mBuilder.onNeutral((materialDialog, dialogAction) -> SharedPreference.setBoolean(asContext(), "GET_PRO_APP_VERSION_DISABLE", true));

        if (FeatureFlags.fullVersion) {
            mBuilder.title(R.string.lbl_get_full_version);
        }

        try {
            proDialog = mBuilder.build();
            proDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the current location and reloads the address list once it is resolved.
     */
    public void detectLocation() {
        if (!isLocationEnabled() && isGpsEnabled()) { // GPS is on but not in high accuracy mode
            showGpsLowAccuracyDialog();
        }
        // The fetcher and its callback are created on the first call and reused. A resolved
        // address rebuilds the list, restarts the ongoing notification if enabled, and broadcasts
        // the change. A failure falls back to the IP lookup.
        if (locationHelper == null) {
            locationHelper = new CurrentLocationFetcher(this, new AddressCallback() {
                @Override
                public void onAddressResolved(Address address) {
                    dismissLoadingDialog();
                    reloadAddresses();
                    if (AppUtils.isOngoingNotificationEnabled(asContext())) {
                        OngoingNotificationService.start(asContext());
                    }
                    if (navigationFragment != null) {
                        navigationFragment.updateShareLocationVisibility();
                    }
                    AppUtils.notifyLocationChanged(asContext());
                }

                @Override
                public void onAddressError(String message) {
                    requestLocationIp(true);
                }
            });
        }
        // Skips a new request while one is still running, so repeated taps do not stack requests.
        if (!locationHelper.isRequesting()) {
            locationHelper.requestLocation(getApplicationContext());
        }
    }

    public void openMyLocation() {
        // Request 117; onActivityResult unlocks the drawer again and applies any list change or
        // selected address.
        startActivityForResult(new Intent(asContext(), MyLocationActivity.class), 117);
        // The drawer stays locked closed while MyLocationActivity is open. onActivityResult (117)
        // unlocks it.
        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are dispatched by request code: 115 is the Wi-Fi settings, 116 the location
        // settings, 117 the location list, 118 the radar, 119 the widget guide and 120 the widget
        // settings.
        boolean currentLocationSavedSetting = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", asContext());
        if (requestCode == 115) {
            Address currentAddress = ApplicationModules.getCurrentAddress(asContext());
            if (AppUtils.isNetworkAvailable(asContext())) {
                if (networkDialog != null && networkDialog.isShowing()) {
                    networkDialog.dismiss();
                }
                // Right after network settings, a first run with permission granted and GPS off
                // also shows the GPS settings dialog.
                if (RuntimePermissions.checkAccessLocationPermission(asContext())) {
                    if (currentLocationSavedSetting) {
                        if (!isGpsEnabled() && firstSettings) {
                            showGpsSettingsDialog();
                        }
                    }
                }
                // The visible page reloads when the current address already has coordinates or the
                // feature is off. Otherwise GPS detection runs when location services and
                // permission allow, and the IP lookup runs in the remaining cases.
                if ((currentAddress != null && currentAddress.getGeometry() != null) || !currentLocationSavedSetting) {
                    if (pagerAdapter != null) {
                        pagerAdapter.loadPage(pager.getCurrentItem());
                    }
                } else {
                    if (AppUtils.isLocationServiceAvailable(asContext())) {
                        if (RuntimePermissions.checkAccessLocationPermission(asContext())) {
                            detectLocation();
                        } else {
                            requestLocationIp(true);
                        }
                    } else {
                        requestLocationIp(true);
                    }
                }
            } else {
                showNetworkDialog();
            }
        }
        // The drawer is unlocked only when no sub-screen is on the back stack, because sub-screens
        // keep it locked themselves.
        if (requestCode == 117 && NavigationDrawerFragment.drawerLayout != null
                && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        if (resultCode == RESULT_OK && requestCode == 117) {
            updateCurrentLocationView();
            // Changes made in the location list rebuild the list and a fresh pager, and a returned
            // address scrolls the pager to it.
            if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                reloadAddressesAndSync();
                setupPager();
            }
            if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
                String address = data.getStringExtra("KEY_FORMATTED_ADDRESS");
                scrollToAddress(address);
            }
        }
        // On return from the location settings, detection uses GPS if it is now on and the IP
        // lookup if not.
        if (requestCode == 116) {
            if (isGpsEnabled()) {
                showDetectingDialog(getString(R.string.alert_detecting_data));
                detectLocation();
            } else {
                requestLocationIp(true);
            }
        }
        // On return from the overlay permission screen, granted permission turns the lock screen
        // on as in the lock button handler and rechecks auto-start; denied permission reports the
        // lock as off.
        if (requestCode == AppUtils.REQUEST_CODE_OVERLAY_PERMISSION) {
            if (!AppUtils.canDrawOverlays(this)) {
                lockListener.onStateChanged(false, "LOCK_HOME");
            } else {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, asContext());
                lockImage.setImageResource(R.drawable.ic_lock_home);
                lockListener.onStateChanged(true, "LOCK_HOME");
                Toast.makeText(asContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                startLockService();
                checkAutoStartManager();
            }
            refreshLockIcon();
        }
        // A radar result can also change the list, so it rebuilds before scrolling to the address
        // the radar was showing.
        if (resultCode == RESULT_OK && requestCode == 118 && data.getExtras() != null) {
            if (data.getExtras() != null && data.getExtras().containsKey("ADDRESS_NAME")) {
                if (data.getExtras().containsKey("KEY_ADDRESS_LIST_BE_CHANGED")) {
                    reloadAddressesAndSync();
                    setupPager();
                }
                scrollToAddress(data.getExtras().getString("ADDRESS_NAME"));
            }
        }
        if (requestCode == 1002) {
            requestLocationIfPermitted();
        }
        // The && binds before the ||s, so a return from 117 shows the interstitial only when ads
        // are enabled, while 118, 119 and 120 do not test that flag. The ad shows only when it has
        // loaded and no wait dialog is held.
        if (FeatureFlags.adsEnabled && requestCode == 117
                || requestCode == 118
                || requestCode == 119
                || requestCode == 120) {
            if (interstitialAd != null && interstitialAd.isLoaded() && waitDialog == null) {
                showLoadingDialog();
                interstitialAd.show();
            }
        }
    }

    /**
     * The empty handler makes the splash and progress views clickable, so taps on them are
     * consumed and do not reach the views beneath.
     */
    @OnClick({R.id.progress_loading, R.id.rl_splash})
    void fakeClick() {

    }

    public void onBack() {
        try {
            // Back is ignored while the splash or the wait dialog is on screen.
            if (splashView != null && splashView.getVisibility() == View.VISIBLE || (waitDialog != null && waitDialog.isShowing())) {
                return;
            }
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                pager.setVisibility(View.VISIBLE);
                optionLayout.setVisibility(View.VISIBLE);
                // The page ad refresh is posted so it runs after the pop has taken effect;
                // refreshPagerAd refreshes nothing while the back stack is still non-empty.
                new Handler().post(MainActivity.this::refreshPagerAd);
                showInterstitialIfReady();
                AppUtils.setSubScreenShown(asContext(), false);
                // popBackStack runs later, so a count of 1 here means the last sub-screen is being
                // closed and the home controls are restored.
                if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setTitleText(titleText);
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu));
                    updateCurrentLocationView();
                    optionLayout.setVisibility(View.VISIBLE);
                    setLocationUnclickable(false);
                }
            } else if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.containerView);
            } else {
                // showExitAd returns false when it shows nothing. When offline or false, the
                // remembered checkbox choice decides between finishing at once and requestExit;
                // otherwise the poll waits for the exit ad to close before finishing.
                if (isOffline || !ExitAdManager.showExitAd(asContext(), 1, AdConfig.exitAdId, getString(R.string.app_name))) {
                    // remember user's previous selection from exit dialog
                    SharedPreferences prefs = getSharedPreferences("com.example.weatherforecast.EXIT_APP_PREF", MODE_PRIVATE);
                    boolean exitFromDialog = prefs.getBoolean("EXIT_APP_SEL", false);
                    if (!exitFromDialog) {
                        requestExit();
                    } else {
                        finish();
                    }
                } else {
                    scheduleExitCheck();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A null bundle is passed, so the framework restores no saved fragment state; the
        // fragments come fresh from the layout inflated below.
        super.onCreate(null);
        // Set before setContentView: the drawer fragment inflated there reads getInstance().
        instance = this;
        setContentView(R.layout.activity_home);
        ButterKnife.bind(this);

        // Reset to false in onDestroy.
        BaseApplication.debugMode = true;
        // The exit ad library gets the language of the current locale.
        ExitAdManager.language = LocaleHelper.getLocale(getResources()).getLanguage();

        AppUtils.init();
        UtilsLib.preventCrashError(asContext());
        locationLoader = new LocationDetector(this);
        firstSettings = PreferenceHelper.getBooleanSPR("KEY_FIRT_SETTINGS", asContext());

        // Five receivers are registered here and all five are unregistered in onDestroy.
        registerReceiver(connectivityReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));

        registerReceiver(localeReceiver, new IntentFilter(
                Intent.ACTION_LOCALE_CHANGED));

        registerReceiver(locationReceiver, new IntentFilter(
                "com.weather.radar.forecast.localdailyBROADCAST_LOCATION_SERVICE_ACTION"));

        registerReceiver(unlockReceiver, new IntentFilter(
                "com.weather.radar.forecast.localdaily.weather.unlock"));

        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // initViews must come before checkAutoStartManager, which touches its views. The
        // interstitial load must come before showSplashCountdown, whose ticks test whether
        // interstitialAd exists and has loaded.
        initViews();
        checkAutoStartManager();
        loadInterstitial(getString(R.string.interstitial_open_app));
        showSplashCountdown();
        loadMainBanner(getString(R.string.banner_id_main));
        openWidgetSettingsIfRequested();
        // The SDK and the medium ads load 2 s after startup, and only if a network is available
        // then.
        new Handler().postDelayed(() -> {
            if (AppUtils.isNetworkAvailable(asContext())) {
                initSdk();
                loadMediumAdDialog();
            }
        }, 2000);
        //load the home imageview
        AppUtils.loadImage(MainActivity.this, AppUtils.homeDrawableRes, homeImage, true);
        clearOldHourlyData();
        EventBus.getDefault().register(this);
        // no network at startup
        if (!UtilsLib.isNetworkConnect(asContext())) {
            // Starting offline hides the rate prompts in the drawer and the pages.
            setOfflineMode();
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared before the receivers go, so late IP-location responses find the activity
        // inactive.
        isActive = false;
        unregisterReceiver(locationReceiver);
        unregisterReceiver(localeReceiver);
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(unlockReceiver);
        unregisterReceiver(timeTickReceiver);
        BaseApplication.debugMode = false;
        EventBus.getDefault().unregister(this);
        if (instance == this) {
            instance = null;
        }
        destroyed = true;
        super.onDestroy();
    }

    /**
     * Delivered on the main thread. It updates the dark background, opens the drawer or rechecks
     * auto-start according to the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UiEvent uiEvent) {
        if (uiEvent == UiEvent.DARK_BACKGROUND_ENABLE) {
            updateDarkBackground();
        } else if (uiEvent == UiEvent.OPEN_NAV_MENU) {
            openNavigationDrawer();
        } else if (uiEvent == UiEvent.CHECK_AUTO_START_MANAGER) {
            checkAutoStartManager();
        }
    }

    @Override
    protected void onPause() {
        // Set before super.onPause, so the splash countdown stops showing the ad as soon as the
        // pause begins.
        isPaused = true;
        super.onPause();
        BaseApplication.setAppInBackground();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // When remote config enables the location SDK, it is passed every permission result.
        if (RemoteConfigManager.getInstance().isCuebiqSdkEnabled()) {
            CuebiqSDK.onRequestPermissionsResult(MainActivity.this);
        }
        switch (requestCode) {
            // 1004 is the only request code handled. Granted: the GPS settings dialog opens when
            // GPS is off (clearing the first-run flag), otherwise detection runs. Denied: the IP
            // lookup runs instead. On Q and later, or M and later when denied, a false rationale
            // result is stored as "never ask again".
            case 1004: {
                if (RuntimePermissions.checkAccessLocationPermission(asContext())) {
                    if (!isGpsEnabled()) {
                        showGpsSettingsDialog();
                        PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, asContext());
                    } else {
                        detectLocation();
                    }
                    // save NeverAskAgainSelected status here
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        boolean neverAskAgainSelected = !shouldShowRequestPermissionRationale("android.permission.ACCESS_BACKGROUND_LOCATION");
                        DebugLog.loge("neverAskAgainSelected: " + neverAskAgainSelected);
                        PreferenceHelper.setLocationPermissionNeverAskAgainSelected(this, neverAskAgainSelected);
                    }
                } else {
                    detectLocation = false;
                    requestLocationIp(true);
                    // save NeverAskAgainSelected status here
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        boolean neverAskAgainSelected = !shouldShowRequestPermissionRationale("android.permission.ACCESS_COARSE_LOCATION");
                        DebugLog.loge("neverAskAgainSelected: " + neverAskAgainSelected);
                        PreferenceHelper.setLocationPermissionNeverAskAgainSelected(this, neverAskAgainSelected);
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs only on a re-created instance. When the locale changed, it starts MainActivity in a
        // new task that clears the old one and finishes itself. super is not called, so no view
        // state is restored.
        if (localeChanged) {   // locale changed -> create new activity
            localeChanged = false;
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        BaseApplication.setAppInForeground();
        refreshLockIcon();
        // Refreshes the current page's ad and lets the adapter resume that page. The adapter is
        // absent during the first second after onCreate.
        refreshPagerAd();
        if (pagerAdapter != null) {
            pagerAdapter.onPageResumed(pager.getCurrentItem());
        }
    }

    @Override
    protected void onStop() {
        // Clears the sub-screen flag whenever the activity leaves the screen.
        AppUtils.setSubScreenShown(MainActivity.this, false);
        super.onStop();
    }

    @OnClick(R.id.iv_warning_auto_start_manager)
    void showDialogAutoStartManager() {
        AutoStartUtils.showAutoStartDialog(asContext(), autoStartListener);
    }

    private void scrollToAddress(String address) {
        if (pager == null)
            return;
        for (int i = 0; i < addresses.size(); i++) {
            // The first case-insensitive match wins and selects page i + 1, so addresses.get(0)
            // maps to page 1. A null address matches nothing, so the pager stays put.
            if (addresses.get(i).getFormatted_address().equalsIgnoreCase(address)) {
                pager.setCurrentItem(i + 1);
                break;
            }
        }
    }

    private void showDetectingDialog(String message) {
        try {
            // Any previous detecting dialog is dismissed first. This one can be cancelled by the
            // user, unlike the wait dialog.
            dismissLoadingDialog();
            detectingDialog = new ProgressDialog(this);
            detectingDialog.setMessage(message);
            detectingDialog.setCancelable(true);
            detectingDialog.setCanceledOnTouchOutside(true);
            detectingDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getCurrentPage() {
        if (pager != null) {
            return pager.getCurrentItem();
        } else {
            // Returns -1 when the pager view has not been found yet.
            return -1;
        }
    }

    public void setOfflineMode() {
        isOffline = true;
        if (navigationFragment != null) {
            navigationFragment.setRateLayoutHidden(true);
        }
        if (pagerAdapter != null) {
            pagerAdapter.setRateHidden(true);
        }
    }

    public TextView getLockTextView() {
        return lockTextView;
    }

    /**
     * Returns true when there was no connected network and it opened the Wi-Fi settings (request
     * 115), false when already connected.
     */
    public boolean checkNetworkAndSettings() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo == null || !networkInfo.isConnected()) {
            startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 115);
            return true;
        } else {
            return false;
        }
    }

    public boolean isLocationEnabled() {
        int locationMode = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            try {
                // If the setting cannot be read, locationMode stays 0, which is LOCATION_MODE_OFF,
                // and the method returns false.
                locationMode = Settings.Secure.getInt(asContext().getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            // From KitKat on this is true only in high accuracy mode; battery-saving or
            // device-only mode gives false. detectLocation uses that to show the low accuracy
            // dialog.
            return locationMode != Settings.Secure.LOCATION_MODE_OFF
                    && locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;

        } else {
            // Before KitKat, any allowed provider counts as enabled.
            String locationProviders = Settings.Secure.getString(asContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    public boolean isGpsEnabled() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Checks only the GPS provider, not network location.
        boolean result = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        DebugLog.loge("Location enable:  " + result);
        return result;
    }

    public synchronized void updateHomeImage(int imageId) {
        AppUtils.loadImage(MainActivity.this, imageId, homeImage, true);
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        // set default value for temperature toggle button
        temperatureToggle.setChecked(Boolean.parseBoolean(
                PreferenceHelper.getStringKey("KEY_TEMPERATURE_F", this)));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up action goes through onBack, which may open a sub-screen's parent, close
        // the drawer or start the exit flow.
        finishOnce();
        return super.onSupportNavigateUp();
    }


    @Override
    public synchronized void finishOnce() {
        onBack();
    }

    public void requestExit() {
        // The exit interstitial is skipped if one was already shown this session. When it does
        // show, the listener's onAdOpened callback opens the exit dialog as pendingExitAd is set.
        if (interstitialAd != null && interstitialAd.isLoaded() && !interstitialShown) {
            pendingExitAd = true;
            interstitialAd.show();
        } else {
            showExitDialog();
        }
    }

    public void openAppSettingsIfRequested() {
        // The launch intent's OPEN_APP_SETTINGS extra opens the drawer 200 ms later. The extra
        // stays on the intent.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("OPEN_APP_SETTINGS")) {
                openSettingsRequested = true;
            }
        }
        new Handler().postDelayed(() -> {
            if (openSettingsRequested) {
                openNavigationDrawer();
            }
        }, 200);
    }

    public void openWidgetSettingsIfRequested() {
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("OPEN_WIDGET_SETTINGS")) {
                // The extra is removed after the first launch of the widget settings (request
                // 120), so later calls on the same intent do not open them again.
                startActivityForResult(new Intent(asContext(), AppWidgetSettingActivity.class), 120);
                getIntent().removeExtra("OPEN_WIDGET_SETTINGS");
            }
        }
    }

    public void checkAutoStartManager() {
        // With none of the four background features enabled, no auto-start warning is needed, so
        // the icon is hidden and the drawer entry refreshed.
        if (!AppUtils.isOngoingNotificationEnabled(asContext())
                && !AppUtils.isDailyNotificationEnabled(asContext())
                && !AppUtils.isWeatherAlertEnabled(asContext())
                && !AppUtils.isWidgetUpdateEnabled(asContext())) {
            DebugLog.loge("RETURN when do not any background running function have enabled");
            if (ivWarningAutoStartManager != null)
                ivWarningAutoStartManager.setVisibility(View.GONE);

            if (navigationFragment != null) {
                navigationFragment.updateAutoStartVisibility();
            }
            return;
        }

        // An icon already showing is left as it is, so repeated checks add nothing.
        if (ivWarningAutoStartManager != null
                && ivWarningAutoStartManager.getVisibility() == View.VISIBLE) {
            return;
        }

        if (AutoStartUtils.shouldShowEnableAutoStart(asContext())) {
            DebugLog.loge("shouldShowEnableAutoStart");
            // Depending on this result, the warning appears as the toolbar icon or as the drawer's
            // auto-start entry.
            boolean showOption = AutoStartUtils.shouldShowWarningIcon(asContext());
            if (showOption) {
                ivWarningAutoStartManager.setVisibility(View.VISIBLE);
            } else {
                if (navigationFragment != null) {
                    navigationFragment.showAutoStartManager();
                }
            }
        } else {
            ivWarningAutoStartManager.setVisibility(View.GONE);
            if (navigationFragment != null) {
                navigationFragment.updateAutoStartVisibility();
            }
        }
    }

    public void setupTemperatureToggle() {
        // Only the full version gets the toggle, and it takes the lock button's place. The unit is
        // stored as the string "true" (Fahrenheit) or "false". Each change restarts the ongoing
        // notification when enabled and notifies listeners.
        if (FeatureFlags.fullVersion) {
            lockLayout.setVisibility(View.GONE);
            temperatureToggle.setChecked(Boolean.parseBoolean(
                    PreferenceHelper.getStringKey("KEY_TEMPERATURE_F", asContext())));
            temperatureToggle.setVisibility(View.VISIBLE);
            temperatureToggle.setOnCheckedChangeListener((compoundButton, flag) -> {
                if (flag) {
                    PreferenceHelper.saveStringSPR("KEY_TEMPERATURE_F", "true", asContext());
                } else {
                    PreferenceHelper.saveStringSPR("KEY_TEMPERATURE_F", "false", asContext());
                }
                if (AppUtils.isOngoingNotificationEnabled(asContext())) {
                    DailyNotificationHelper.startOngoingNotification(asContext());
                }
                AdConfig.TemperatureUnitNotifier.onTemperatureUnitChanged();
            });
        }
    }

    private void loadInterstitial(String adsId) {
        if (FeatureFlags.adsEnabled && UtilsLib.isNetworkConnect(asContext())) {
            // When the stored last-show time forbids another opening ad, loading is reported as
            // finished and nothing loads, so interstitialAd stays null and the splash ends on its
            // first tick.
            if (!PreferenceHelper.canShowAdsOPA(asContext())) {
                notifyInterstitialLoading(false);
                DebugLog.loge("RETURN when previous show OPA less than 15 minutes");
                return;
            }
            notifyInterstitialLoading(true);
            interstitialAd = AdLoader.loadInterstitial(asContext(), adsId, new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    DebugLog.loge("\n---\nadsId: " + adsId +
                            "\ntryToReloadInterstitialOPA: " + interstitialRetryCount +
                            "\n---");
                    // Failure 1 retries with the "retry_1" unit and failure 2 with "retry_2".
                    // Failure 3 drops the ad and resets the counter. Each retry replaces
                    // interstitialAd with the new load.
                    if (interstitialRetryCount < 2) {
                        interstitialRetryCount++;
                        if (interstitialRetryCount == 1) {
                            loadInterstitial(getString(R.string.interstitial_open_app_retry_1));
                        } else if (interstitialRetryCount == 2) {
                            loadInterstitial(getString(R.string.interstitial_open_app_retry_2));
                        }
                    } else {
                        interstitialAd = null;
                        interstitialRetryCount = 0;
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // The gift icon appears only when remote config enables it and no wait dialog
                    // is held, so it stays hidden while the splash waits.
                    if (RemoteConfigManager.getInstance().isGiftAdsEnabled() && waitDialog == null) {
                        giftImage.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    // The show time is recorded both on open and on close; canShowAdsOPA reads it
                    // to throttle the next opening ad.
                    PreferenceHelper.saveTimeShowAdsOPA(asContext(), System.currentTimeMillis());
                    if (pendingExitAd) {
                        pendingExitAd = false;
                        // The exit dialog is opened as the exit interstitial appears, so it is
                        // waiting underneath when the ad is closed.
                        showExitDialog();
                    }
                    if (giftImage != null) {
                        giftImage.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    PreferenceHelper.saveTimeShowAdsOPA(asContext(), System.currentTimeMillis());
                    dismissWaitDialog();
                    // Only the splash path sets this flag, so startup tasks run after the opening
                    // ad closes, not after ads shown elsewhere.
                    if (pendingInterstitialResume) {
                        pendingInterstitialResume = false;
                        refreshAll();
                    }
                }
            });
        }
    }

    /**
     * Posted sticky, so a subscriber that registers later still receives the latest loading state.
     */
    private void notifyInterstitialLoading(boolean isLoading) {
        UiEventData eventData = new UiEventData(UiEvent.INTERSTITIAL_LOADING);
        eventData.setData(isLoading);
        EventBus.getDefault().postSticky(eventData);
    }

    public void requestBackgroundLocation(boolean isAlwaysDeny) {
        // Returns at once when popups are disallowed. With "never ask again" stored, the IP lookup
        // runs instead of the popup, and a popup already on screen is not doubled.
        if (!AppUtils.shouldShowLocationPopup(asContext())) {
            return;
        }
        if (PreferenceHelper.isLocationPermissionNeverAskAgainSelected(asContext())) {
            requestLocationIp(true);
            return;
        }
        if (locationPermissionDialog != null && locationPermissionDialog.isShowing()) {
            return;
        }
        AutoLinkTextView content = new AutoLinkTextView(MainActivity.this);
        content.setTextSize(2, 16f);
        String message = getString(R.string.content_request_background_location_popup);
        // When remote config enables the location SDK, the message gains a data-sharing text with
        // two tappable phrases. The partners phrase opens one web page and the privacy policy
        // phrase another.
        if (RemoteConfigManager.getInstance().isCuebiqSdkEnabled()) {
            message = getString(R.string.content_request_background_location_popup_us_1)
                    + " " + getString(R.string.lbl_share_location_data_description_1)
                    + " " + getString(R.string.lbl_partners)
                    + " " + getString(R.string.lbl_share_location_data_description_2)
                    + " " + getString(R.string.lbl_privacy_policy) + ". "
                    + getString(R.string.lbl_share_location_data_description_3);
            content.addAutoLinkMode(AutoLinkMode.MODE_CUSTOM);
            content.setBoldAutoLinkModes(AutoLinkMode.MODE_CUSTOM);
            content.enableUnderLine();
            content.setCustomModeColor(ContextCompat.getColor(this, R.color.blue));
            content.addCustomText(getString(R.string.lbl_partners));
            content.addCustomText(getString(R.string.lbl_privacy_policy));
            content.setAutoLinkOnClickListener((autoLinkMode, matchedText) -> {
                if (matchedText.equals(getString(R.string.lbl_partners))) {
                    AppUtils.openUrl(MainActivity.this, "https://www.cuebiqxxx.com/privacypolicy");
                } else {
                    AppUtils.openUrl(MainActivity.this, "https://weather-privacy.example/");
                }
            });
        }
        content.setText(message);
        MaterialDialog.Builder mBuilder = new
                MaterialDialog.Builder(MainActivity.this);
        mBuilder.cancelable(false);
        mBuilder.title(R.string.title_request_location_popup);
        mBuilder.customView(content, true);
        mBuilder.negativeText(R.string.action_do_not_allow);
        // Declining falls back to the IP lookup. Allowing requests the permission: for
        // isAlwaysDeny on Q and later, it opens app settings after "never ask again" or requests
        // background location; otherwise it asks for the regular location permissions. Both cases
        // update the share-location state.
        mBuilder.onNegative((materialDialog, dialogAction) -> requestLocationIp(true));
        mBuilder.positiveText(R.string.action_allow);
        mBuilder.onPositive((materialDialog, dialogAction) -> {
            if (isAlwaysDeny && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (PreferenceHelper.isLocationPermissionNeverAskAgainSelected(asContext())) {
                    PermissionUtils.openAppSettings(this);
                } else {
                    PermissionUtils.requestBackgroundLocation(this);
                }
            } else {
                PermissionUtils.getInstance().requestLocationPermissions(MainActivity.this);
            }
            PreferenceHelper.autoChangeShareLocationDataState(asContext());
        });
        locationPermissionDialog = mBuilder.build();
        locationPermissionDialog.show();
    }

    public void setTemperatureVisible(boolean visible) {
        // The toggle is wired (setupTemperatureToggle) in the full version only.
        if (visible && FeatureFlags.fullVersion) {
            // Hidden whenever visible is false or the app is not the full version.
            temperatureToggle.setVisibility(View.VISIBLE);
        } else {
            temperatureToggle.setVisibility(View.GONE);
        }
    }

    /**
     * Same two-retry scheme as the other banners. A failed view is removed from its parent before
     * the retry so the replacement can be placed. A success resets the counter and refreshes the
     * current page's ad.
     */
    private void loadPageBanner(String adsId) {
        if (FeatureFlags.adsEnabled && UtilsLib.isNetworkConnect(asContext())) {
            AdConfig.bannerPageView = AdLoader.loadMediumBanner(this, adsId, new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    if (AdConfig.bannerPageView != null) {
                        AdConfig.bannerPageView.setVisibility(View.GONE);
                    }

                    DebugLog.loge("\n---\nadsId: " + adsId +
                            "\ntryToReloadBannerAdsPage: " + bannerPageRetryCount +
                            "\n---");
                    if (bannerPageRetryCount < 2) {
                        if (AdConfig.bannerPageView != null &&
                                AdConfig.bannerPageView.getParent() != null) {
                            ((ViewGroup) AdConfig.bannerPageView.getParent()).removeView(AdConfig.bannerPageView);
                        }
                        bannerPageRetryCount++;
                        if (bannerPageRetryCount == 1) {
                            loadPageBanner(getString(R.string.banner_medium_ad_page_retry_1));
                        } else if (bannerPageRetryCount == 2) {
                            loadPageBanner(getString(R.string.banner_medium_ad_page_retry_2));
                        }
                    } else {
                        bannerPageRetryCount = 0;
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    bannerPageRetryCount = 0;
                    if (AdConfig.bannerPageView != null) {
                        AdConfig.bannerPageView.setVisibility(View.VISIBLE);
                        refreshPagerAd();
                    }
                }
            });
        }
    }

    /**
     * Returns null when the text is not a JSON object. onResponse then throws inside its inner try
     * and names the address with the generic current-location text.
     */
    private LocationNetwork parseLocation(String jsonString) {
        try {
            Gson gson = new Gson();
            JsonObject jObject = gson.fromJson(jsonString, JsonObject.class);
            Type type = new TypeToken<LocationNetwork>() {
            }.getType();
            return gson.fromJson(jObject, type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same two-retry scheme, for the medium banner shown in the exit dialog. A success resets the
     * counter and makes the view visible.
     */
    private void loadDialogBanner(String adsId) {
        if (FeatureFlags.adsEnabled && UtilsLib.isNetworkConnect(asContext())) {
            AdConfig.bannerDialogView = AdLoader.loadMediumBanner(this, adsId, new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    if (AdConfig.bannerDialogView != null) {
                        AdConfig.bannerDialogView.setVisibility(View.GONE);
                    }

                    DebugLog.loge("\n---\nadsId: " + adsId +
                            "\ntryToReloadBannerDialogQuitApp: " + bannerDialogRetryCount +
                            "\n---");
                    if (bannerDialogRetryCount < 2) {
                        if (AdConfig.bannerDialogView != null &&
                                AdConfig.bannerDialogView.getParent() != null) {
                            ((ViewGroup) AdConfig.bannerDialogView.getParent()).removeView(AdConfig.bannerDialogView);
                        }
                        bannerDialogRetryCount++;
                        if (bannerDialogRetryCount == 1) {
                            loadDialogBanner(getString(R.string.banner_medium_ad_dialog_retry_1));
                        } else if (bannerDialogRetryCount == 2) {
                            loadDialogBanner(getString(R.string.banner_medium_ad_dialog_retry_2));
                        }
                    } else {
                        bannerDialogRetryCount = 0;
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    bannerDialogRetryCount = 0;
                    if (AdConfig.bannerDialogView != null) {
                        AdConfig.bannerDialogView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    public void setLockListener(StateListener lockListener) {
        this.lockListener = lockListener;
    }

    /**
     * Skipped while a detection is still running, when offline, or when the current-location
     * setting is off. Every call in this class passes true, so the detecting dialog is shown.
     */
    private void requestLocationIp(boolean isShowDetectingDialog) {
        if (locationLoader.isDetecting()) {
            return;
        }
        if (AppUtils.isNetworkAvailable(asContext())
                && PreferenceHelper.getBooleanSPR(
                "KEY_CURRENT_LOCATION", asContext())) {
            DebugLog.loge("requestLocationIP");
            if (isShowDetectingDialog)
                showDetectingDialog(getString(R.string.alert_detecting_data));
            locationLoader.detectLocation(asContext());
        }
    }

    public void requestOverlayPermission(boolean isAlwaysDeny) {
        // The prompt is needed only when weather news is on and the overlay permission is missing;
        // otherwise the chain moves straight on to the location step.
        if (WeatherNewsHelper.isWeatherNewsEnabled(asContext()) && !AppUtils.canDrawOverlays(this)) {
            if (newsPermissionDialog != null && newsPermissionDialog.isShowing())
                return;
            // After two earlier cancels and with isAlwaysDeny set, weather news is switched off
            // without asking and the chain continues.
            if (isOverlayCancelledTooOften() && isAlwaysDeny) {
                // Do not show popup anymore
                WeatherNewsHelper.setWeatherNewsEnabled(this, false);
                requestLocationIfPermitted();
            } else {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(asContext());
                builder.title(R.string.lbl_today_weather_news);
                builder.content(R.string.lbl_description_today_weather_news_permission);
                builder.negativeText(R.string.button_cancel);
                // Cancel continues the location chain and counts the cancel. Grant only requests
                // the permission and does not start the location step from this dialog.
                builder.onNegative((dialog, which) -> {
                    requestLocationIfPermitted();
                    countOverlayCancel();
                });
                builder.positiveText(R.string.lbl_grant);
                builder.onPositive((dialog, which) ->
                        RuntimePermissions.requestOverlayPermission(MainActivity.this)
                );
                newsPermissionDialog = builder.build();
                newsPermissionDialog.show();
            }
        } else {
            requestLocationIfPermitted();
        }
    }

    /**
     * setLocationUnclickable(x) has the same effect as setLocationClickable(!x).
     */
    public void setLocationUnclickable(boolean isUnclickable) {
        if (isUnclickable) {
            locationLayout.setClickable(false);
            titleLayout.setClickable(false);
        } else {
            locationLayout.setClickable(true);
            titleLayout.setClickable(true);
        }
    }

    public void setLocationClickable(boolean isClickable) {
        locationLayout.setClickable(isClickable);
        titleLayout.setClickable(isClickable);
    }

    public void setTitleText(String titleText) {
        // Kept so that closing a sub-screen can restore the location title in onBack and
        // openNavigationDrawer.
        this.titleText = titleText;
        this.titleView.setText(titleText);
        startMarquee();
    }

    @Override
    public void onItemSelected(int position) {
        // Drawer item 0 opens the location list (or the network dialog when offline); item 1 jumps
        // to page 1, the first location.
        switch (position) {
            case 0:
                if (AppUtils.isNetworkAvailable(asContext())) {
                    openMyLocation();
                } else {
                    showNetworkDialog();
                }
                break;
            case 1:
                pager.setCurrentItem(1);
                break;
            default:
                break;
        }
    }

    public void setNavigationIcon(Drawable icon) {
        toolbar.setNavigationIcon(icon);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        // Any failed request puts the screen in offline mode and closes the detecting dialog.
        setOfflineMode();
        dismissLoadingDialog();
    }

    @Override
    public void onError(RequestType type, int errorCode, String errorMessage) {
        super.onError(type, errorCode, errorMessage);
        // Only IP-location failures on a live activity are handled. The saved list is shown, with
        // the error as a toast, only when the stored current address is missing or has no
        // coordinates; otherwise the current display stays.
        if (type.equals(RequestType.CURRENT_LOCATION_IP)) {
            if (isActive) {
                setOfflineMode();
                dismissLoadingDialog();
                Type addressType = new TypeToken<Address>() {
                }.getType();
                Address addr = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", addressType, asContext());
                if (addr == null || addr.getGeometry() == null) {
                    loadSavedAddresses();
                    UtilsLib.showToast(asContext(), errorMessage);
                }
            }
        }
    }

    /**
     * Same two-retry scheme for the main banner. This one does not check the network first.
     */
    private void loadMainBanner(String adsId) {
        if (FeatureFlags.adsEnabled) {
            AdConfig.bannerMainView = AdLoader.loadBanner(this, adsId, new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    if (AdConfig.bannerMainView != null) {
                        AdConfig.bannerMainView.setVisibility(View.GONE);
                    }

                    DebugLog.loge("\n---\nadsId: " + adsId +
                            "\ntryToReloadBannerAds: " + bannerRetryCount +
                            "\n---");
                    if (bannerRetryCount < 2) {
                        if (AdConfig.bannerMainView != null &&
                                AdConfig.bannerMainView.getParent() != null) {
                            ((ViewGroup) AdConfig.bannerMainView.getParent()).removeView(AdConfig.bannerMainView);
                        }
                        bannerRetryCount++;
                        if (bannerRetryCount == 1) {
                            loadMainBanner(getString(R.string.banner_id_main_retry_1));
                        } else if (bannerRetryCount == 2) {
                            loadMainBanner(getString(R.string.banner_id_main_retry_2));
                        }
                    } else {
                        bannerRetryCount = 0;
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    bannerRetryCount = 0;
                    if (AdConfig.bannerMainView != null)
                        AdConfig.bannerMainView.setVisibility(View.VISIBLE);
                    refreshPagerAd();
                }
            });
        }
    }

    @Override
    public void onResponse(RequestType type, String response, String networkId) {
        super.onResponse(type, response, networkId);
        try {
            // Only an IP-location answer containing "country_code" on a live activity counts as a
            // result. Anything else switches to offline mode.
            if (type.equals(RequestType.CURRENT_LOCATION_IP) && isActive && response.contains("country_code")) {
                locationImage.setVisibility(View.VISIBLE);
                LocationNetwork locNetwork = parseLocation(response);
                Address currentAddress = ApplicationModules.getCurrentAddress(asContext());
                // With no stored current address, a new one flagged as current is created.
                if (currentAddress == null) {
                    currentAddress = new Address();
                    currentAddress.isCurrentAddress = true;
                }
                try {
                    currentAddress.setCountry_code(locNetwork.country_code);
                    // The name is city and country joined by a comma, e.g. "Hanoi,Vietnam".
                    String formattedAddr = locNetwork.getCity() + "," + locNetwork.getCountry();
                    currentAddress.setFormatted_address(formattedAddr);
                    currentAddress.setGeometry(new Geometry(new Location(locNetwork.getLatitude(),
                            locNetwork.getLongitude())));
                    // A successful lookup also turns the current-location setting on, and a
                    // non-empty country code is stored.
                    PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true,
                            asContext());
                    if (!TextUtils.isEmpty(currentAddress.getCountry_code())) {
                        PreferenceHelper.setCountryCode(asContext(), currentAddress.getCountry_code());
                    }
                } catch (Exception e) {
                    // If any step above throws, for example because parsing gave null, an address
                    // still without a name gets the generic current-location text.
                    if (currentAddress.getFormatted_address() == null || currentAddress.getFormatted_address().isEmpty()) {
                        currentAddress.setFormatted_address(getString(R.string.txt_current_location));
                    }
                }
                // Save current address to the preference file
                PreferenceHelper.saveObjectSPR(currentAddress, "KEY_OBJECT_ADDRESS", asContext());

                // Checked before the list is rebuilt. The ongoing notification is started only
                // when no real location existed until this response.
                if (AppUtils.isOngoingNotificationEnabled(asContext())
                        && (AppUtils.isEmpty(addresses) || addresses.get(0).isAdView())) {
                    OngoingNotificationService.start(asContext());
                }
                addresses.clear();
                addresses.addAll(ApplicationModules.getAddressList(asContext()));
                addAdAddress(addresses);
                dismissLoadingDialog();

                if (pagerAdapter == null) {
                    setupPager();
                } else {
                    pagerAdapter.notifyDataSetChanged();
                }
                if (pager != null && addresses.size() >= 2) {
                    if (detectLocation) {
                        // The jump to page 1 is consumed here, so later rebuilds keep the user's
                        // page.
                        detectLocation = false;
                        pager.setCurrentItem(1);
                    }
                }
                // notifyDataSetChanged does not load the page already shown, so page 1 is loaded
                // explicitly.
                if (pager.getCurrentItem() == 1) {
                    pagerAdapter.loadPage(1);
                }
                // A widget launch scrolls to its location once the current address is known.
                if (hasWidgetExtra)
                    scrollToAddress(widgetLocation);

                if (locNetwork != null)
                    CityDataStore.saveCountry(asContext(), locNetwork.getCountry());

                if (navigationFragment != null) {
                    navigationFragment.updateShareLocationVisibility();
                }
            } else {
                setOfflineMode();
            }

        } catch (Exception e) {
            setOfflineMode();
            dismissLoadingDialog();
        }
    }

    public void showFragment(Fragment fragment, boolean isBackHistory) {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_container, fragment);
            if (isBackHistory) {
                // With back history, the sub-screen replaces the pages and controls, the location
                // header stops taking clicks, and the back icon shows.
                ft.addToBackStack(null);
                // The sub-screen replaces the pages until onBack/openNavigationDrawer pop it and
                // restore them.
                pager.setVisibility(View.GONE);
                optionLayout.setVisibility(View.GONE);
                setLocationUnclickable(true);
                setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
                AppUtils.setSubScreenShown(asContext(), true);
            }
            // A commit after the state is saved throws IllegalStateException, which the empty
            // catch swallows, so the screen stays unchanged.
            ft.commit();
        } catch (Exception e) {
        }
    }

    private void addAdAddress(ArrayList<Address> addresses) {
        try {
            // Reassigns only the local parameter; every caller passes the shared field, which is
            // never null.
            if (addresses == null) addresses = new ArrayList<>();
            Address adAddress = null;
            // Only the first advertisement entry moves to the end; e.g. [Ad, A, B] becomes [A, B,
            // Ad], and [A, B] becomes [A, B, new Ad]. A second advertisement entry stays put: [A,
            // Ad1, B, Ad2] becomes [A, B, Ad2, Ad1].
            for (int i = 0; i < addresses.size(); i++) {
                Address current = addresses.get(i);
                if (current.isAdView()) {
                    adAddress = current;
                    addresses.remove(i);
                    break;
                }
            }
            if (adAddress != null) {
                addresses.add(adAddress);
            } else {
                String adsText = getString(R.string.txt_advertisement);
                addresses.add(new Address(adsText, true));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void onStateChanged(boolean isLock, String source) {
        // Called by the drawer fragment (set as its state listener in initViews) and by this
        // activity's own lock handlers. It only updates the icon; the saved setting is left to the
        // caller.
        if (isLock) {
            lockImage.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockImage.setImageResource(R.drawable.ic_unlock_home);
        }
    }
}
