/*
 * Runs the app's navigation drawer: it builds the menu rows and settings toggles, keeps each
 * toggle in step with stored preferences, and hands row clicks to the host MainActivity or to the
 * NavigationDrawerCallbacks it must implement. Lifecycle order matters: onAttach takes the
 * callbacks, onCreate registers the unlock receiver and EventBus, onCreateView binds views and
 * runs initViews, the host calls setUp to wire the DrawerLayout, and onResume re-reads stored
 * settings. The suppressCheckListener flag is shared by the unlock receiver, refreshToggles,
 * onStateChanged and the lock-screen listener, so that state set by code is not handled as a user
 * tap. The language picker gets a country code from the SIM or network, then from a cached or
 * fetched lookup, while banner ads retry with two fallback ids.
 */
package com.weather.radar.forecast.localdaily.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.radar.forecast.localdaily.BaseApplication;
import com.weather.radar.forecast.localdaily.FeatureFlags;
import com.weather.radar.forecast.localdaily.MainActivity;
import com.weather.radar.forecast.localdaily.R;
import com.weather.radar.forecast.localdaily.consent.CuebiqConsentHelper;
import com.weather.radar.forecast.localdaily.consent.config.RemoteConfigManager;
import com.weather.radar.forecast.localdaily.database.PreferenceHelper;
import com.weather.radar.forecast.localdaily.event.UiEvent;
import com.weather.radar.forecast.localdaily.lockscreen.listener.StateListener;
import com.weather.radar.forecast.localdaily.network.HttpFetcher;
import com.weather.radar.forecast.localdaily.news.WeatherNewsHelper;
import com.weather.radar.forecast.localdaily.util.AppUtils;
import com.weather.radar.forecast.localdaily.util.AutoStartUtils;
import com.weather.radar.forecast.localdaily.util.DailyNotificationHelper;
import com.weather.radar.forecast.localdaily.util.LocaleHelper;
import com.weather.radar.forecast.localdaily.util.NotificationPermissionChecker;
import com.weather.radar.forecast.localdaily.util.PermissionUtils;
import com.weather.radar.forecast.localdaily.util.ShareUtils;
import com.weather.radar.forecast.localdaily.util.ads.AdLoader;
import com.weather.radar.forecast.localdaily.widget_guide.AppWidgetsGuideActivity;

import com.afollestad.materialdialogs.MaterialDialog;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends BaseFragment implements View.OnClickListener, StateListener {
    /**
     * Created in setUp and read by onOptionsItemSelected, so setUp must run before menu items
     * reach this fragment; being static, it is shared by every instance.
     */
    private static ActionBarDrawerToggle drawerToggle;
    /**
     * Assigned in setUp; closeDrawer and selectItem check it for null and do nothing before then,
     * but the llLocation click uses it directly.
     */
    public static DrawerLayout drawerLayout;
    /**
     * Drawer view that the host's fragment id resolves to in setUp; it is the view passed to
     * closeDrawer on the layout.
     */
    public static View containerView;
    Unbinder unbinder;
    /**
     * Loaded from default shared preferences in onCreate; the first onDrawerOpened sets it and
     * stores true, so later opens skip the write.
     */
    private boolean userLearnedDrawer;
    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks callbacks;
    /**
     * Inflated in onCreateView; initViews finds every view without an annotation inside it, so
     * initViews needs onCreateView to have run.
     */
    private View rootView;
    @BindView(R.id.fr_background_location)
    FrameLayout frBackgroundLocation;

    /**
     * Host cast in onCreate; used for registering and unregistering the unlock receiver and for
     * setLockListener, so a host that is not MainActivity fails there.
     */
    private MainActivity activity;
    /**
     * Built in onCreate; initViews and the alarm and ongoing-notification listeners ask it whether
     * the app may post notifications.
     */
    private NotificationPermissionChecker notificationChecker;
    /**
     * Set from outside by setStateListener; the lock-screen listener calls it on each handled
     * change, so it must be set before the user can tap that toggle.
     */
    private StateListener stateListener;
    private LinearLayout rateLayout;
    private ToggleButton tgLockScreen;
    private ToggleButton tgAlarm;
    @BindView(R.id.ll_auto_start_manager)
    LinearLayout llAutoStartManager;
    private ToggleButton tgOngoingNotification;
    private ToggleButton tgDailyWeatherNews;
    private ToggleButton tgDarkBackground;
    private RelativeLayout rlGetFullVersion;
    private RelativeLayout rlLockScreen;
    private ViewGroup bannerContainer;
    @BindView(R.id.rl_auto_start_manager)
    RelativeLayout rlAutoStartManager;
    @BindView(R.id.rl_share_location_data)
    RelativeLayout rlShareLocationData;
    private AdView adView;
    @BindView(R.id.tg_share_location_data)
    ToggleButton tgShareLocationData;
    /**
     * Starts at 1, the position the Home row passes to selectItem; it is saved in
     * onSaveInstanceState and restored in onCreate.
     */
    private int selectedPosition = 1;
    // Ignores tgOngoingNotification changes until the initial setup has finished
    private boolean isSettingUp = true;
    // Counter for the times tried to load the Banner Ads
    private int tryToReloadBannerAds = 0;
    // Skips the next tgLockScreen callback when the state is set programmatically
    private boolean suppressCheckListener = false;

    /**
     * Supplied by setScreenWidthPx; loadBannerAd converts it to dp and skips the banner under 320
     * dp, so while it stays 0 no banner loads.
     */
    private float screenWidthPx = 0;
    /**
     * Registered in onCreate for the unlock action and removed in onDestroy; on each broadcast it
     * copies the stored lock-screen and daily-alarm settings into their toggles.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This keeps the lock-screen listener from treating the refresh as a user action. Each
            // key is read from the store it is written to: KEY_LOCK_SCREEN as a per-key boolean,
            // KEY_DAILY_NOTIFICATION as a string where only "true" (in any case) gives a check.
            suppressCheckListener = true;
            tgLockScreen.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
            // Cleared as in onStateChanged: if the toggle already matched, no callback consumed it.
            suppressCheckListener = false;
            // No flag guards this toggle, so if the stored value differs from the toggle, its
            // listener runs and starts or cancels the daily notification and saves the same value
            // again.
            tgAlarm.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
        }
    };

    /**
     * Visible only when a background feature needs background location and the app already has
     * location permission; for example, an enabled widget on Android Q or later with background
     * permission missing and location granted shows it. Each toggle listener and refreshToggles
     * call this after a change.
     */
    private void updateBackgroundLocationVisibility() {
        if (!isBackgroundLocationNeeded() || !AppUtils.hasLocationPermission(getContext())) {
            frBackgroundLocation.setVisibility(View.GONE);
        } else {
            frBackgroundLocation.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing until setUp has stored the drawer layout.
     */
    private void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(containerView);
        }
    }

    /**
     * Guesses the country code from the SIM, or else from the network, and emits it as a lowercase
     * ISO 3166-1 code (for example "us").
     */
    private Observable<String> getCountryCodeFromSim() {
        // The body runs on the subscribing thread, io in showLanguageSettings, and emits at most
        // one value before completing; if it emits nothing, concat goes on to the next source.
        return Observable.create((ObservableOnSubscribe<String>) emitter -> {
            try {
                // Without an attached context this throws, and the catch below turns that into an
                // empty string, which showLanguageSettings filters out.
                TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
                // 1) Country of the SIM first
                String simCountryIso = tm.getSimCountryIso();
                 // Only two-letter codes pass: "US" becomes "us", while an empty SIM value falls
                 // through to the network check.
                 if (simCountryIso != null && simCountryIso.length() == 2) {
                    emitter.onNext(simCountryIso.toLowerCase(Locale.US));
                } else {
                     // 2) Otherwise the country of the network, except on CDMA phones
                    if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                         String networkCountryIso = tm.getNetworkCountryIso();
                         if (networkCountryIso != null && networkCountryIso.length() == 2) {
                            emitter.onNext(networkCountryIso.toLowerCase(Locale.US));
                        }
                    }
                }
            } catch (Exception e) {
                 emitter.onNext("");
            }
            emitter.onComplete();
        });

    }

  /**
   * Shows a dialog the user cannot dismiss, then after 3000 ms restarts the ongoing notification
   * if its toggle is on, refreshes app components and relaunches MainActivity with NEW_TASK and
   * CLEAR_TASK so the old task is cleared. The language picker calls it after saving a new
   * language.
   */
  private void restartApp() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
        builder.content(R.string.msg_restart_to_change_config);
        builder.cancelable(false);
        builder.canceledOnTouchOutside(false);
        MaterialDialog dialog = builder.show();
        new Handler().postDelayed(() -> {
            dialog.dismiss();
            if (tgOngoingNotification.isChecked()) {
                DailyNotificationHelper.startOngoingNotification(getContext());
            }
            AppUtils.refreshAppComponents(getContext());
            Intent mIntent = new Intent(getContext(), MainActivity.class);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            getContext().startActivity(mIntent);
        }, 3000);
    }

    private void showAutoStartDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
        builder.content(R.string.lbl_enable_auto_start_content);
        builder.positiveText(R.string.lbl_ok_got_it);
        builder.build().show();

    }

    private void showUnitSettingsDialog() {
        // Any fragment already tagged "dialog" is removed in the same transaction, so at most one
        // unit-settings dialog holds that tag.
        final FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        Fragment prev = getParentFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.addToBackStack(null);
        // DialogFragment.show with a transaction commits it; the 500 ms delay puts the show after
        // closeDrawer, which onClick calls first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                UnitSettingsDialog.newInstance().show(transaction, "dialog");
            }
        }, 500);

    }

    private void showLockScreenToast() {
        Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        // Besides the toast, this tells BaseApplication that the lock screen was turned on.
        BaseApplication.onLockScreenEnabled(getContext());
    }

    @SuppressLint("CheckResult")
    void showLanguageSettings() {
        // concat subscribes to fetchCountryCode only if the SIM source completes without a value
        // that passes the filter, and first then disposes the chain, so the lookup runs only when
        // the SIM and network give no code. With no code at all, or on error, the picker gets
        // "US"; work runs on io and the picker opens on the main thread.
        Observable.concat(getCountryCodeFromSim(), fetchCountryCode())
                .filter(s -> !TextUtils.isEmpty(s))
                .first("US")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showLanguagePicker, throwable -> showLanguagePicker("US"));
    }

   

    public boolean isBackgroundLocationNeeded() {
        // Returns true only on Android Q or later, when at least one background feature is on and
        // background location permission is missing; below Q it always returns false.
        if (AppUtils.isWidgetEnabled(getContext()) || AppUtils.isOngoingNotificationEnabled(getContext())
                || AppUtils.isLockScreenEnabled(getContext()) || AppUtils.isDailyNotificationEnabled(getContext())
                || WeatherNewsHelper.isWeatherNewsEnabled(getContext())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return !PermissionUtils.hasBackgroundLocationPermission(getContext());
            }
        }
        return false;
    }

    /**
     * Show dialog confirm turn off weather news
     */
    public void showTurnOffNewsDialog() {
        // The toggle is re-checked first, so its listener sees isChecked true with news still
        // enabled and only updates visibility. "Turn off" disables news and then unchecks; that
        // listener run finds news already off and changes nothing. "Keep" leaves both on.
        tgDailyWeatherNews.setChecked(true);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
        builder.title(R.string.lbl_daily_weather_news);
        builder.content(R.string.lbl_confirm_turn_off_weather_news);
        builder.negativeText(R.string.txt_turn_off);
        builder.onNegative((dialog, which) -> {
            WeatherNewsHelper.setWeatherNewsEnabled(getContext(), false);
            tgDailyWeatherNews.setChecked(false);
            updateBackgroundLocationVisibility();
        });
        builder.positiveText(R.string.txt_keep);
        builder.build().show();
    }

    public void showAutoStartManager() {
        // Null check because this field is bound only in onCreateView.
        if (rlAutoStartManager != null) {
            rlAutoStartManager.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registrations in onCreate; both use the same receiver and the same
        // subscriber instance.
        activity.unregisterReceiver(unlockReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this the @BindView fields are released, while fields set by findViewById still
        // hold their old views.
        unbinder.unbind();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that selectItem skips the callback once the host is gone.
        callbacks = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Brings the toggles back to stored state, for example after the user returns from a
        // permission screen.
        refreshToggles();
    }

    /**
     * Re-reads the stored settings into the toggles; run on resume and by MainActivity after an
     * unlock.
     */
    public void refreshToggles() {
        // Only the lock-screen listener reads this flag, and it clears the flag when it fires; the
        // reset below covers the case where that toggle did not change. tgAlarm and
        // tgOngoingNotification are not guarded by it, so their listeners run on a change, though
        // the ongoing listener returns early during its first second.
        suppressCheckListener = true;
        tgAlarm.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
        tgOngoingNotification.setChecked(PreferenceHelper.getBooleanSPR("KEY_ONGOING_NOTIFICATION", getActivity()));
        tgLockScreen.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        tgDailyWeatherNews.setChecked(WeatherNewsHelper.isWeatherNewsEnabled(getContext()));
        tgDarkBackground.setChecked(SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false));
        suppressCheckListener = false;
        // Done after the toggles so it reflects the values just restored.
        updateBackgroundLocationVisibility();
    }

    public void setRateLayoutHidden(boolean isHidden) {
        // rateLayout is set only in initViews, so calls made earlier do nothing.
        if (rateLayout != null) {
            if (isHidden) {
                rateLayout.setVisibility(View.GONE);
            } else {
                rateLayout.setVisibility(View.VISIBLE);

            }
        }
    }

    @Override
    public void onClick(View view) {
        // Most rows close the drawer before acting; the auto-start info icon only opens its dialog
        // and leaves the drawer open.
        switch (view.getId()) {
            case R.id.llLocation:
                closeDrawer();
                // LOCKED_CLOSED stops the drawer from being swiped open, and nothing in this class
                // unlocks it; position 0 is then sent to the callbacks.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                selectItem(0, true);
                break;
            case R.id.llHome:
                // Position 1 matches the default selectedPosition.
                selectItem(1, true);
                closeDrawer();
                break;
            case R.id.llWeatherRadar:
                closeDrawer();
                // Radar and widget guide are opened by the host only when it is a MainActivity;
                // for widgets, another host gets the guide activity started directly.
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadar();
                }
                break;
            case R.id.ll_weather_widgets:
                closeDrawer();
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openWidgetGuide();
                } else {
                    startActivity(new Intent(getContext(), AppWidgetsGuideActivity.class));
                }
                break;
            case R.id.ll_get_full_version:
                closeDrawer();
                ShareUtils.openFullVersion(getContext());
                break;
            case R.id.llRate:
                closeDrawer();
                AppUtils.rateApp(getContext());
                break;
            case R.id.llShare:
                closeDrawer();
                ShareUtils.shareApp(getActivity());
                break;
            case R.id.llMoreApp:
                closeDrawer();
                ShareUtils.openMoreApps(getContext());
                break;
            case R.id.ll_report_problem:
                closeDrawer();
                ShareUtils.reportProblem(getContext());
                break;
            case R.id.ll_unit_settings:
                closeDrawer();
                showUnitSettingsDialog();
                break;
            case R.id.ll_languages_settings:
                closeDrawer();
                showLanguageSettings();
                break;
            case R.id.iv_auto_start_description:
                showAutoStartDialog();
                break;
        }
    }

    /**
     * EventBus delivers on the main thread. Each toggle is reset from storage, and the null checks
     * cover events that arrive before the views exist. The news listener then finds the toggle
     * matching the stored value and only updates visibility. The share listener writes the same
     * value back and refreshes consent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UiEvent event) {
        if (event == UiEvent.WEATHER_NEWS_STATUS_CHANGED) {
            if (tgDailyWeatherNews != null) {
                tgDailyWeatherNews.setChecked(WeatherNewsHelper.isWeatherNewsEnabled(getContext()));
            }
        } else if (event == UiEvent.SHARE_LOCATION_DATA_STATE_CHANGED) {
            if (tgShareLocationData != null) {
                tgShareLocationData.setChecked(PreferenceHelper.isShareLocationData(getContext()));
            }
        }
    }

    @OnClick(R.id.ll_auto_start_manager)
    public void onViewClicked() {
        // The host is cast to MainActivity without a check, and its auto-start listener is passed
        // on.
        AutoStartUtils.openAutoStartManager(getContext(), ((MainActivity) getContext()).autoStartListener);
    }

    @OnClick(R.id.fr_background_location)
    void showDialogRequestBackgroundLocation() {
        // Also called by the toggle listeners the first time a background feature is turned on.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).requestBackgroundLocation(true);
        }
    }

    public void updateShareLocationVisibility() {
        if (rlShareLocationData != null) {
            // Remote config alone decides this row; initViews hides it before calling this.
            if (RemoteConfigManager.getInstance().isShareLocationDataEnabled()) {
                rlShareLocationData.setVisibility(View.VISIBLE);
            } else {
                rlShareLocationData.setVisibility(View.GONE);
            }
        }
    }

    public void updatePremiumVisibility() {
        // When the lock-screen row is hidden, the full-version row takes its place, but the next
        // check can hide that too. For example, with lockScreenRowHidden set and remote config
        // disabling the full version, both rows end up gone.
        if (FeatureFlags.lockScreenRowHidden) {
            rlLockScreen.setVisibility(View.GONE);
            rlGetFullVersion.setVisibility(View.VISIBLE);
        }

        if (FeatureFlags.fullVersionRowHidden || !RemoteConfigManager.getInstance().isGetFullVersionEnabled()) {
            rlGetFullVersion.setVisibility(View.GONE);
        }
    }

    /**
     * Gets the country code by IP. A code already stored in the preferences is used first,
     * otherwise it is requested over the network and stored.
     * @return Observable<String> with the country code, or an empty string if reading the stored one fails.
     */
    public Observable<String> fetchCountryCode() {
        // A non-empty cached code is emitted as stored, and no network call is made. If reading
        // the cache throws, "" is emitted and fetchFromNetwork stays false. A fetched result is
        // cached only when non-empty and emitted in lowercase. Any failure during the fetch emits
        // nothing before completing. The body runs on the subscriber's thread, which is io in
        // showLanguageSettings.
        return Observable.create((ObservableOnSubscribe<String>) emitter -> {
            boolean fetchFromNetwork = false;
            try {
                String cached = SharedPreference.getString(getContext(), "KEY_COUNTRY_CODE_BY_IP", "");
                if (!cached.isEmpty()) {
                    emitter.onNext(cached);
                } else {
                    fetchFromNetwork = true;
                }
            } catch (Exception e) {
                emitter.onNext("");
            }
            if (fetchFromNetwork) {
                try {
                    String url = "http://gsp1.apple.com/pep/gcc";
                    HttpFetcher httpFetcher = new HttpFetcher();
                    // The response body is taken whole as the country code, with no length or
                    // format check.
                    String result = httpFetcher.fetchUrl(url);
                    if (result != null && !result.isEmpty()) {
                        SharedPreference.setString(getContext(), "KEY_COUNTRY_CODE_BY_IP", result);
                    }
                    emitter.onNext(result.toLowerCase());
                } catch (Exception e) {
                }
            }
            emitter.onComplete();
        });

    }

    public void updateAutoStartVisibility() {
        // Returns early while any background feature is on, leaving the row as it is; this method
        // only hides the row, and showAutoStartManager is what shows it.
        if (AppUtils.isOngoingNotificationEnabled(getContext()) || AppUtils.isDailyNotificationEnabled(getContext())
                || AppUtils.isLockScreenEnabled(getContext()) || AppUtils.isWidgetEnabled(getContext())) {
            DebugLog.loge("RETURN when has at less one background running function have enabled");
            return;
        }
        if (rlAutoStartManager != null) {
            rlAutoStartManager.setVisibility(View.GONE);
        }
    }

    public void initViews() {
        // Needs onCreateView to have inflated rootView and bound the @BindView fields used below.
        // If the package lookup fails, the version text is left unchanged.
        TextView tvVersion = rootView.findViewById(R.id.tv_version);
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            tvVersion.setText(getResources().getString(R.string.app_version) + " " + pInfo.versionName);
        } catch (Exception e) {
        }

        LinearLayout llNavigation = rootView.findViewById(R.id.llNavigation);
        LinearLayout llHome = rootView.findViewById(R.id.llHome);
        LinearLayout llShare = rootView.findViewById(R.id.llShare);
        LinearLayout llMoreApp = rootView.findViewById(R.id.llMoreApp);
        LinearLayout llLocation = rootView.findViewById(R.id.llLocation);
        LinearLayout llGetPremium = rootView.findViewById(R.id.ll_get_full_version);
        LinearLayout llWeatherRadar = rootView.findViewById(R.id.llWeatherRadar);
        LinearLayout llUnitSettings = rootView.findViewById(R.id.ll_unit_settings);
        LinearLayout llReportProblem = rootView.findViewById(R.id.ll_report_problem);
        LinearLayout llWeatherWidgets = rootView.findViewById(R.id.ll_weather_widgets);
        LinearLayout llLanguagesSettings = rootView.findViewById(R.id.ll_languages_settings);
        rateLayout = rootView.findViewById(R.id.llRate);
        // Both rows start hidden; showAutoStartManager and updateShareLocationVisibility may show
        // them later.
        rlAutoStartManager.setVisibility(View.GONE);
        rlShareLocationData.setVisibility(View.GONE);
        rlGetFullVersion = rootView.findViewById(R.id.rl_get_full_version);
        rlLockScreen = rootView.findViewById(R.id.rl_lock_screen);
        bannerContainer = rootView.findViewById(R.id.ll_banner_bottom_menu);
        tgLockScreen = rootView.findViewById(R.id.tg_lock_screen);
        tgAlarm = rootView.findViewById(R.id.tg_alarm);
        tgOngoingNotification = rootView.findViewById(R.id.tg_notifi_ongoing);
        tgDailyWeatherNews = rootView.findViewById(R.id.tg_daily_weather_news);
        tgDarkBackground = rootView.findViewById(R.id.tg_dark_background);
        // The radar row is hidden below Lollipop, so its click case never runs there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            llWeatherRadar.setVisibility(View.GONE);
        }

        llLocation.setOnClickListener(this);
        llNavigation.setOnClickListener(this);
        llHome.setOnClickListener(this);
        llShare.setOnClickListener(this);
        rateLayout.setOnClickListener(this);
        llMoreApp.setOnClickListener(this);
        llGetPremium.setOnClickListener(this);
        llWeatherRadar.setOnClickListener(this);
        llUnitSettings.setOnClickListener(this);
        llReportProblem.setOnClickListener(this);
        llWeatherWidgets.setOnClickListener(this);
        llLanguagesSettings.setOnClickListener(this);
        rootView.findViewById(R.id.iv_auto_start_description).setOnClickListener(this);
        // Check Permission for Notification setting
        if (notificationChecker.areNotificationsEnabled()) {
            tgAlarm.setClickable(true);

            tgOngoingNotification.setChecked(true);

        } else {
            tgAlarm.setClickable(false);
            tgOngoingNotification.setChecked(false);
        }
        // Listeners are attached only further down, so these initial setChecked calls run no
        // handler.
        tgAlarm.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
        tgOngoingNotification.setChecked(AppUtils.isOngoingNotificationEnabled(getActivity()));
        tgLockScreen.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        tgShareLocationData.setChecked(PreferenceHelper.isShareLocationData(getContext()));
        updateShareLocationVisibility();


        // Turning sharing on while GPS is off and nothing was stored asks the host for GPS
        // settings. Turning it off while it was stored on also clears the auto-change state. Every
        // change is then stored and passed to the consent helper.
        tgShareLocationData.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (!AppUtils.isGpsEnabled(getContext())) {
                if (isChecked && !PreferenceHelper.isShareLocationData(getContext())) {
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).showGpsSettingsDialog();
                    }
                }
            }
            // When User turn off share location data, need to turn off auto change state
            if (!isChecked) {
                if (PreferenceHelper.isShareLocationData(getContext())) {
                    PreferenceHelper.setAutoChangeShareLocationDataState(getContext(), false);
                }
            }
            PreferenceHelper.setShareLocationData(getContext(), isChecked);
            CuebiqConsentHelper.updateConsent(getActivity());
        });
        tgLockScreen.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Consumes a flag set by code: once after a refresh, or once after asking for overlay
            // permission.
            if (suppressCheckListener) {
                suppressCheckListener = false;
                return;
            }
            if (isChecked) {
                // The background-location request is made only when the lock screen was off
                // before.
                if (!AppUtils.isLockScreenEnabled(getContext())) {
                    showDialogRequestBackgroundLocation();
                }
                if (AppUtils.canDrawOverlays(getActivity())) {
                    PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                    stateListener.onStateChanged(true, "LOCK_SETTINGS");
                    showLockScreenToast();
                } else {
                    // Without overlay permission nothing is saved and the toggle stays checked.
                    // When the user returns, refreshToggles sets the stored false with the flag
                    // raised, and this listener skips that one callback, so no "off" handling
                    // runs.
                    suppressCheckListener = true;
                    AppUtils.requestOverlayPermission(getActivity());
                }
            } else {
                // Turning it off saves false in the store it is read from, tells the listener and
                // stops the screen-state monitor.
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivity());
                stateListener.onStateChanged(false, "LOCK_SETTINGS");
                BaseApplication.unregisterScreenStateMonitor(getContext());
            }
           // Runs for on and off alike, after the stored value has changed; the host cast assumes
           // MainActivity.
           updateBackgroundLocationVisibility();
            ((MainActivity) getContext()).checkAutoStartManager();
        });


        tgAlarm.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // With notifications blocked, only the toast appears: nothing is saved or scheduled,
            // and the toggle keeps its new state.
            if (!notificationChecker.areNotificationsEnabled()) {
               Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
           } else if (isChecked) {
               if (!AppUtils.isDailyNotificationEnabled(getContext())) {
                   showDialogRequestBackgroundLocation();
               }
               DailyNotificationHelper.startDailyNotification(getContext());
               // Stored as the string "true" or "false", which the readers parse with
               // Boolean.parseBoolean.
               PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", getActivity());
               ((MainActivity) getContext()).checkAutoStartManager();
           } else {
               DailyNotificationHelper.cancelDailyNotification(getContext());
               PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", getActivity());
               ((MainActivity) getContext()).checkAutoStartManager();
            }
            updateBackgroundLocationVisibility();
        });


        tgOngoingNotification.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Changes made in the first 1000 ms after initViews are ignored entirely, including
            // stored-state refreshes.
            if (isSettingUp) return;
            if (notificationChecker.areNotificationsEnabled()) {
                if (isChecked) {
                    if (!AppUtils.isOngoingNotificationEnabled(getContext())) {
                        showDialogRequestBackgroundLocation();
                    }
                    PreferenceHelper.saveBooleanSPR("KEY_ONGOING_NOTIFICATION", true, getActivity());
                    DailyNotificationHelper.startOngoingNotification(getContext());
                } else {
                    PreferenceHelper.saveBooleanSPR("KEY_ONGOING_NOTIFICATION", false, getActivity());
                    DailyNotificationHelper.cancelOngoingNotification(getContext());
                }
                ((MainActivity) getContext()).checkAutoStartManager();
            } else {
                Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
            }
            updateBackgroundLocationVisibility();
        });
        tgDailyWeatherNews.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // A first enable stores the setting, asks the host for overlay permission and requests
            // background location; checking it while news is already on does nothing.
            if (isChecked) {
                if (!WeatherNewsHelper.isWeatherNewsEnabled(getContext())) {
                    WeatherNewsHelper.setWeatherNewsEnabled(getContext(), true);
                    ((MainActivity) getContext()).requestOverlayPermission(false);
                    showDialogRequestBackgroundLocation();
                }
            } else if (WeatherNewsHelper.isWeatherNewsEnabled(getContext())) {
                // When the host flags that settings were opened, news is turned off directly and
                // the flag cleared. Otherwise the confirm dialog decides, and it re-checks the
                // toggle meanwhile.
                if (((MainActivity) getContext()).openSettingsRequested) {
                    WeatherNewsHelper.setWeatherNewsEnabled(getContext(), false);
                    // The toggle is already unchecked here, so this fires no second callback.
                    tgDailyWeatherNews.setChecked(false);
                    ((MainActivity) getContext()).openSettingsRequested = false;
                } else
                    showTurnOffNewsDialog();
            }
            updateBackgroundLocationVisibility();
        });

        // Handle DARK_BACKGROUND_ENABLE
        tgDarkBackground.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            // Both branches store the value and post the same event; subscribers read the stored
            // flag to learn the new state.
            if (isChecked) {
                SharedPreference.setBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", true);
                EventBus.getDefault().post(UiEvent.DARK_BACKGROUND_ENABLE);
            } else {
                SharedPreference.setBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false);
                EventBus.getDefault().post(UiEvent.DARK_BACKGROUND_ENABLE);
            }
            // Runs after the preference write, so refreshed components see the new value.
            AppUtils.refreshAppComponents(getContext());
        });
        updatePremiumVisibility();

        // For 1000 ms after setup, tgOngoingNotification changes are ignored. This covers the
        // stored-state refresh in onResume, which can run right after the views are built.
        new Handler().postDelayed(() -> isSettingUp = false, 1000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so it exists before onCreateView calls initViews.
        notificationChecker = new NotificationPermissionChecker(getContext());
        SharedPreferences sp =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        userLearnedDrawer = sp.getBoolean("navigation_drawer_learned", false);
        if (savedInstanceState != null) {
            // The key must match the one written in onSaveInstanceState().
            selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
        }

        // The cast fails unless the host is MainActivity, and the receiver and lock listener both
        // rely on this field.
        activity = (MainActivity) getActivity();

        // This action string must match the sender's intent. onDestroy() unregisters this receiver, so the
        // two must stay paired.
        activity.registerReceiver(unlockReceiver, new IntentFilter("com.weather.radar.forecast.localdaily.weather.unlock"));
        setHasOptionsMenu(true);

        // Pairs with the unregister in onDestroy; onMessageEvent is the subscriber method.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same key that onCreate reads back.
        outState.putInt("selected_navigation_drawer_position", selectedPosition);
    }

    public void setScreenWidthPx(float screenWidthPx) {
        this.screenWidthPx = screenWidthPx;
    }

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // ButterKnife binds before initViews, because initViews uses bound fields such as
        // rlAutoStartManager.
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        unbinder = ButterKnife.bind(this, rootView);

        setHasOptionsMenu(true);
        initViews();
        // Registers this fragment as the activity's lock listener, so lock-state changes arrive
        // through onStateChanged.
        activity.setLockListener(this);
        return rootView;
    }


    /**
     * Shows the language picker: "Auto" first, then English, then the language of the given country
     * (if supported and not English), then all remaining languages sorted A-Z.
     *
     * @param countryCode country code whose language is listed right after English
     */
    private void showLanguagePicker(String countryCode) {
        // Obtain list language support
        String[] listLanguageArr = getContext().getResources().getStringArray(R.array.key_language_support);
        // Init select language list

        List<String> listLanguage = new ArrayList<>();
        // Stays the "Auto" label unless a supported key matches the saved language, so a saved
        // "auto" selects index 0.
        String currentLanguage = getContext().getString(R.string.lbl_auto);

        String languageBaseCountry = AppUtils.getLanguageByCountry(getContext(), countryCode);
        int selectedItemCurrent = 0, countLanguageBaseCountry = 0;
        // Each key becomes a Locale, split on "-" into language and country. English and the
        // country's language are left out here and counted; all other names go into the list. With
        // keys en, fr, pt-BR and de, country language fr and current de, the loop yields Deutsch
        // and Português (Brasil).
        for (String languageKey : listLanguageArr) {
            String[] str = languageKey.split("-");
            Locale locale;
            if (str.length > 1) {
                locale = new Locale(str[0], str[1]);
            } else {
                locale = new Locale(languageKey);
            }

            if (languageKey.equalsIgnoreCase(LocaleHelper.getLanguage(getContext())))
                currentLanguage = locale.getDisplayName(locale);

            if (!languageKey.equalsIgnoreCase("en")) {
                // In case Not English and in support list
                if (languageKey.equalsIgnoreCase(languageBaseCountry)) {
                    countLanguageBaseCountry++;
                } else {
                    // Not contain language base country
                    listLanguage.add(AppUtils.capitalize(locale.getDisplayName(locale)));
                }
            }
        }
        // Sort language list with A-Z
        Collections.sort(listLanguage);
        // Put the country's language, then English and "Auto", on top of the list
        if (!languageBaseCountry.equalsIgnoreCase("en") && countLanguageBaseCountry != 0) {
            listLanguage.add(0, AppUtils.capitalize(new Locale(languageBaseCountry).getDisplayName(new Locale(languageBaseCountry))));
        }
        listLanguage.add(0, AppUtils.capitalize(new Locale("en").getDisplayName(new Locale("en"))));
        listLanguage.add(0, AppUtils.capitalize(getContext().getString(R.string.lbl_auto)));
        // Get Selected Item Current
        for (int i = 0; i < listLanguage.size(); i++) {
            // Compared ignoring case, so a capitalized list entry still matches the display name.
            if (listLanguage.get(i).equalsIgnoreCase(currentLanguage)) {
                selectedItemCurrent = i;
                break;
            }
        }
        // Create Dialog show list language
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
        builder.title(R.string.lbl_select_language);
        builder.items(listLanguage);
        // Returning true accepts each tap as the selection; nothing is applied until Done.
        builder.itemsCallbackSingleChoice(selectedItemCurrent, (dialog, view, which, text) -> true);
        builder.positiveText(R.string.Done);
        int finalSelectedItemCurrent = selectedItemCurrent;
        builder.onPositive((dialog, which) -> {
            // Done without a change does nothing. Index 0 saves "auto", and any other index maps
            // its display name back to the first key whose locale shows that name, ignoring case.
            // Only a match saves the language and restarts the app.
            if (dialog.getSelectedIndex() != finalSelectedItemCurrent) {
                if (dialog.getSelectedIndex() == 0) {
                    LocaleHelper.setLanguage(getContext(), "auto");
                    restartApp();
                }else {
                    String selectedLanguage = listLanguage.get(dialog.getSelectedIndex());
                    // Start Check Select Case
                    for (String s : listLanguageArr) {
                        String[] str = s.split("-");
                        Locale locale;
                        if (str.length > 1) {
                            locale = new Locale(str[0], str[1]);
                        } else {
                            locale = new Locale(s);
                        }

                        if (selectedLanguage.equalsIgnoreCase(locale.getDisplayName(locale))) {
                            LocaleHelper.setLanguage(getContext(), s);
                            restartApp();
                            break;
                        }
                    }
                }
            }
        });
        builder.show();
    }

    public void loadBannerAd(String adsBannerMenuID) {
        // Check Feature Ads
        if (!FeatureFlags.adsEnabled || !UtilsLib.isNetworkConnect(getContext())) {
            return;
        }
        DebugLog.loge("width: " + UtilsLib.convertPixelsToDp(getContext(), screenWidthPx));
        // Screens narrower than 320 dp get no banner.
        if (UtilsLib.convertPixelsToDp(getContext(), screenWidthPx) < 320) {
            return;
        }
        // Each call replaces the adView field, and the listener reads the field, so it always acts
        // on the newest banner.
        adView = AdLoader.loadBanner(getContext(), adsBannerMenuID, new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                if (adView != null)
                    adView.setVisibility(View.GONE);
                DebugLog.loge("\n" +
                        "---\n" +
                        "adsId: " + adsBannerMenuID + "\n" +
                        "tryToReloadBannerAds: " + tryToReloadBannerAds + "\n" +
                        "---");
                // Two retries at most: a failure on the main id loads retry 1, a second failure
                // loads retry 2, and a third failure resets the counter to 0 and stops. A
                // successful load also resets it.
                if (tryToReloadBannerAds < 2) {
                    // Remove adView before retrying load banner
                    if (adView != null) {
                        if (adView != null) {
                            ViewGroup parentView = (ViewGroup) adView.getParent();
                            // The failed view is removed from its container before a retry adds a
                            // new one.
                            parentView.removeView(adView);
                        }
                    }
                    tryToReloadBannerAds++;
                    // Load Picture Banner Retry
                    if (tryToReloadBannerAds == 1) {
                        loadBannerAd(NavigationDrawerFragment.this.getString(R.string.banner_id_main_retry_1));
                    } else if (tryToReloadBannerAds == 2) {
                        loadBannerAd(NavigationDrawerFragment.this.getString(R.string.banner_id_main_retry_2));
                    }
                } else {
                    // Reset tryToReloadBannerAds
                    tryToReloadBannerAds = 0;
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Reset tryToReloadBannerAds
                tryToReloadBannerAds = 0;
                if (adView != null)
                    adView.setVisibility(View.VISIBLE);
            }
        });
        // Add Ads to container
        AdLoader.addBannerView(bannerContainer, adView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the drawer toggle handle the home button first; setUp must have created it.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // Called by the host with the drawer container's id, its DrawerLayout and Toolbar, and
        // stores these in the shared static fields.
        containerView = getActivity().findViewById(fragmentId);
        NavigationDrawerFragment.drawerLayout = drawerLayout;
        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                // Drawer events can arrive after the fragment is removed, and getActivity would
                // then be unusable, so both callbacks stop early.
                if (!NavigationDrawerFragment.this.isAdded()) {
                    return;
                }

                if (!userLearnedDrawer) {
                    userLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(NavigationDrawerFragment.this.getActivity());
                    sp.edit().putBoolean("navigation_drawer_learned", true).apply();
                }

                NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                if (!NavigationDrawerFragment.this.isAdded()) {
                    return;
                }

                NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);

        // Posted so it runs once the layout processes its queue; the toggle's drawer indicator is
        // turned off and then synced to the drawer's current open or closed state.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.setDrawerIndicatorEnabled(false);
                drawerToggle.syncState();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement NavigationDrawerCallbacks, or attaching fails with this
            // message.
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds no items of its own; setHasOptionsMenu(true) is what routes menu selections to
        // onOptionsItemSelected.
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void selectItem(int position, boolean isCloseDrawer) {
        // Stored first so the position is saved with the instance state even when no callback is
        // present.
        selectedPosition = position;
        // The drawer is only closed when requested and setUp has run. The callback is skipped
        // after onDetach() has cleared it.
        if (drawerLayout != null && isCloseDrawer) {
            drawerLayout.closeDrawer(containerView);
        }
        if (callbacks != null) {
            callbacks.onItemSelected(position);
        }
    }

    @Override
    public void onStateChanged(boolean isActive, String source) {
        // Copies an outside lock-screen state into the toggle without running its save and
        // permission logic. If the state changes, the listener consumes the flag; otherwise the
        // reset below clears it.
        suppressCheckListener = true;
        tgLockScreen.setChecked(isActive);
        suppressCheckListener = false;
    }

    /**
     * Implemented by the host activity, which gets position 0 for the location row and 1 for the
     * home row from selectItem.
     */
    public static interface NavigationDrawerCallbacks {
        void onItemSelected(int position);
    }
}
