/*
 * The first-run settings screen, which collects units and notification choices before the main
 * screen opens. onCreate fetches remote config, starts a background lookup of the country code,
 * and returns early by redirecting to MainActivity once KEY_REMEMBER has been saved. Otherwise the
 * toggles write only into an in-memory Settings object, and the Done button persists it, applies
 * the notification choices and finishes. The wind speed unit is the exception: it is saved as soon
 * as it is picked. onResume starts location detection each time. onResponse turns an IP location
 * reply into the stored current address and presets Fahrenheit or imperial units by country.
 */
package com.weather.radar.forecast.localdaily.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.auto.link.textview.AutoLinkTextView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.radar.forecast.localdaily.MainActivity;
import com.weather.radar.forecast.localdaily.R;
import com.weather.radar.forecast.localdaily.consent.config.RemoteConfigManager;
import com.weather.radar.forecast.localdaily.database.ApplicationModules;
import com.weather.radar.forecast.localdaily.database.PreferenceHelper;
import com.weather.radar.forecast.localdaily.network.HttpFetcher;
import com.weather.radar.forecast.localdaily.network.LocationDetector;
import com.weather.radar.forecast.localdaily.network.RequestType;
import com.weather.radar.forecast.localdaily.analytics.AdConfig.WindSpeedUnitNotifier;
import com.weather.radar.forecast.localdaily.analytics.AdConfig.ClockNotifier;
import com.weather.radar.forecast.localdaily.analytics.AdConfig.TemperatureUnitNotifier;
import com.weather.radar.forecast.localdaily.util.ShareUtils;
import com.weather.radar.forecast.localdaily.util.DateFormats;
import com.weather.radar.forecast.localdaily.util.DailyNotificationHelper;
import com.weather.radar.forecast.localdaily.util.NotificationPermissionChecker;
import com.weather.radar.forecast.localdaily.util.CityDataStore;
import com.weather.radar.forecast.localdaily.util.AppUtils;
import com.weather.radar.forecast.localdaily.util.CountryCodes;
import com.weather.radar.forecast.localdaily.models.FamousCity;
import com.weather.radar.forecast.localdaily.models.Location.Address;
import com.weather.radar.forecast.localdaily.models.Location.Geometry;
import com.weather.radar.forecast.localdaily.models.Location.Location;
import com.weather.radar.forecast.localdaily.models.LocationNetwork;
import com.weather.radar.forecast.localdaily.models.Precipitation;
import com.weather.radar.forecast.localdaily.models.Settings;
import com.weather.radar.forecast.localdaily.models.WindSpeed;
import com.weather.radar.forecast.localdaily.news.WeatherNewsHelper;

import com.afollestad.materialdialogs.MaterialDialog;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.List;

public class SettingActivity extends BaseActivity {
    private NotificationPermissionChecker notificationHelper;
    private ToggleButton temperatureToggle;
    private ToggleButton timeFormatToggle;
    private ToggleButton lockScreenToggle;
    private TextView windSpeedView;
    private AutoLinkTextView shareDescriptionView;
    private View windSpeedRow;
    /**
     * Holds the toggle states until Done writes them out. The time format and Fahrenheit may be
     * preset by detectTimeFormat and onResponse.
     */
    private Settings settings = new Settings();

@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        ShareUtils.developerPath = "";

        // Uses the application context rather than this activity.
        RemoteConfigManager.getInstance().fetchRemoteConfig(this.asContext().getApplicationContext());
        // A missing key reads as true, so this block runs only on the first launch after install
        // and then clears the key.
        if (PreferenceHelper.getBoolean(asContext(), "KEY_FIRST_APP_INSTALLED", true)) {
            WeatherNewsHelper.markShownToday(asContext());
            PreferenceHelper.saveBoolean(asContext(), "KEY_FIRST_APP_INSTALLED", false);
        }

        // Started before the redirect check, so the lookup runs even when this screen closes at
        // once.
        detectCountryCode();
        // When it returns true, onCreate stops before any view or listener is bound.
        if (redirectIfRemembered()) return;



        TextView tvDone = findViewById(R.id.tvDone);
        notificationHelper = new NotificationPermissionChecker(asContext());

        temperatureToggle = findViewById(R.id.tgTemperature_setting);
        timeFormatToggle = findViewById(R.id.tg_format_time_setting);
        lockScreenToggle = findViewById(R.id.tgLock_settings);
        windSpeedView = findViewById(R.id.tv_wind_speed_format);
        shareDescriptionView = findViewById(R.id.tv_share_location_data_description);
        windSpeedRow = findViewById(R.id.rl_wind_speed_format);
        ToggleButton toggleNotification = findViewById(R.id.tgNotifi_settings);
        ToggleButton toggleOngoing = findViewById(R.id.tg_notifi_second_settings);

        // Must run after timeFormatToggle is found and before its listener is set. It therefore
        // writes settings.isTimeFormat12 itself, since setChecked does not reach the listener yet.
        detectTimeFormat();
        detectDateFormat();
        preloadFamousCities();

        // The label comes from the saved unit name and falls back to Kmh, matching the dialog's
        // default.
        windSpeedView.setText(
                AppUtils.getWindSpeedText(asContext(), WindSpeed.valueOf(SharedPreference.getString(asContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString())))
        );

        // These listeners only change the in-memory settings. Nothing reaches preferences until
        // Done.
        temperatureToggle.setOnCheckedChangeListener((buttonView, isChecked) -> settings.isTemperatureF = isChecked);
        timeFormatToggle.setOnCheckedChangeListener((buttonView, isChecked) -> settings.isTimeFormat12 = isChecked);
        lockScreenToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Turning the option on without permission opens the permission request, and the
            // toggle stays on. onActivityResult unchecks it if permission is still missing.
            if (isChecked && !AppUtils.hasLockScreenPermission(asContext())) {
                AppUtils.requestLockScreenPermission(asContext());
            }
            settings.isLockScreen = isChecked;
        });

        toggleNotification.setOnCheckedChangeListener((buttonView, isChecked) -> settings.isDailyNotification = isChecked);
        toggleOngoing.setOnCheckedChangeListener((buttonView, isChecked) -> settings.isOngoingNotification = isChecked);



        // With notifications disabled, both notification toggles keep their current state but
        // can't be clicked. That state is still saved on Done.
        if (notificationHelper.areNotificationsEnabled()) {
            toggleNotification.setClickable(true);
            toggleOngoing.setClickable(true);
        } else {
            toggleNotification.setClickable(false);
            toggleOngoing.setClickable(false);
        }

        windSpeedRow.setOnClickListener(v -> showWindSpeedDialog());

        shareDescriptionView.setVisibility(View.GONE);

        // The Done handler opens MainActivity, saves every setting, applies the notification
        // choices, re-initialises the three unit notifiers and closes this screen.
        tvDone.setOnClickListener(v -> {
            startActivity(new Intent(asContext(), MainActivity.class));
            overridePendingTransition(R.animator.slidein_left, R.animator.slideout_left);

            // Preferences
            PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", true, asContext());
            // redirectIfRemembered reads this string through Boolean.parseBoolean, so later
            // launches skip this screen.
            PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", getCurrentInstance());
            PreferenceHelper.saveObjectSPR(settings, "KEY_SETTINGS", asContext());
            // Some flags are stored as the strings "true"/"false" and others as booleans. A reader
            // must use the getter that matches each key.
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", settings.isTimeFormat12 + "", getCurrentInstance());
            PreferenceHelper.saveStringSPR("KEY_TEMPERATURE_F", settings.isTemperatureF + "", getCurrentInstance());
            PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", settings.isLockScreen, asContext());
            PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", settings.isDailyNotification + "", asContext());
            PreferenceHelper.saveBooleanSPR("KEY_ONGOING_NOTIFICATION", settings.isOngoingNotification, asContext());
            PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, asContext());

            // Each notification kind is checked on its own. With notifications off, nothing is
            // scheduled or stopped, and the same toast is shown once per block.
            if (notificationHelper.areNotificationsEnabled()) {
                if (settings.isDailyNotification) {
                    DailyNotificationHelper.scheduleDailyNotifications(asContext());
                } else {
                    DailyNotificationHelper.cancelDailyJobs(asContext());
                }
            } else {
                Toast.makeText(asContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
            }

            if (notificationHelper.areNotificationsEnabled()) {
                if (settings.isOngoingNotification) {
                    DailyNotificationHelper.startOngoingNotification(asContext());
                } else {
                    DailyNotificationHelper.stopOngoingNotification(asContext());
                }
            } else {
                Toast.makeText(asContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
            }

            WindSpeedUnitNotifier.init();
            TemperatureUnitNotifier.init();
            ClockNotifier.init();

            finish();
        });


    }

    /**
     * Shows the unit picker with the saved unit preselected; this picker defaults to Kmh when none
     * is saved, as the screen's label does. savedOption is an index into WindSpeed.values() and stays 0 when nothing matches.
     * Positions 0 to 4 map to Mph, Kmh, Ms, Knot, Fts, so the list from WindSpeed.getList must use
     * that same order.
     */
    private void showWindSpeedDialog() {
        List<String> mItems = WindSpeed.getList(asContext());
        int savedOption = 0;
        String speedFormat = SharedPreference.getString(asContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        // Keeps the index of the matching constant. Example: a saved "Knot" matches at i = 3, so
        // the fourth item is preselected.
        for (int i = 0; i < WindSpeed.values().length; i++) {
            if (speedFormat.equals(WindSpeed.values()[i].toString())) {
                savedOption = i;
            }
        }
        MaterialDialog.Builder builder = new MaterialDialog.Builder(asContext());
        builder.title(R.string.lbl_choose_wind_speed_unit);
        builder.items(mItems);
        // There is no confirm button. The chosen unit is saved and the label updated as soon as an
        // item is tapped.
        builder.itemsCallbackSingleChoice(savedOption, (dialog, itemView, position, text) -> {
            if (position == 0) {
                SharedPreference.setString(asContext(), "WIND_SPEED_UNIT", WindSpeed.Mph.toString());
                windSpeedView.setText(AppUtils.getWindSpeedText(asContext(), WindSpeed.Mph));
            } else if (position == 1) {
                SharedPreference.setString(asContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
                windSpeedView.setText(AppUtils.getWindSpeedText(asContext(), WindSpeed.Kmh));
            } else if (position == 2) {
                SharedPreference.setString(asContext(), "WIND_SPEED_UNIT", WindSpeed.Ms.toString());
                windSpeedView.setText(AppUtils.getWindSpeedText(asContext(), WindSpeed.Ms));
            } else if (position == 3) {
                SharedPreference.setString(asContext(), "WIND_SPEED_UNIT", WindSpeed.Knot.toString());
                windSpeedView.setText(AppUtils.getWindSpeedText(asContext(), WindSpeed.Knot));
            } else if (position == 4) {
                SharedPreference.setString(asContext(), "WIND_SPEED_UNIT", WindSpeed.Fts.toString());
                windSpeedView.setText(AppUtils.getWindSpeedText(asContext(), WindSpeed.Fts));
            }
            return true;
        });

        builder.negativeText(R.string.button_cancel);
        builder.build().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Unchecks the lock screen option when its permission is still missing.
        if (requestCode == AppUtils.REQUEST_CODE_OVERLAY_PERMISSION) {
            if (!AppUtils.hasLockScreenPermission(asContext())) {
                lockScreenToggle.setChecked(false);
            }
        }
        // super forwards the result to the attached fragments.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new detector is created on every resume, so returning to this screen repeats the
        // detection.
        LocationDetector locationDetector = new LocationDetector(this);
        locationDetector.detectLocation(this);

    }

    @Override
    protected synchronized void finishOnce() {
        // finish is called after super even when the base flag made finishOnce return early, so
        // back always closes this screen.
        super.finishOnce();
        finish();
    }


    @SuppressLint("CheckResult")
    public void preloadFamousCities() {
        // Runs on an IO thread. The famous cities table is filled from the Famous_Cities asset
        // only when it is empty. The emitted value is ignored, and errors are only logged.
        Observable.create((ObservableOnSubscribe<Boolean>) emitter -> {
            try {
                List<FamousCity> results = ApplicationModules.getInstants().getFamousCities(asContext());
                if (results == null || results.isEmpty()) {
                    CityDataStore.insertFamousCities(asContext(), AppUtils.readAssetFile(asContext(), "Famous_Cities"));
                }
                emitter.onNext(true);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
            emitter.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((Consumer<Boolean>) result -> {

        }, (Consumer<Throwable>) throwable -> DebugLog.loge(throwable.getMessage()));
    }

    public void detectDateFormat() {
        try {
            // An empty system DATE_FORMAT falls back to the locale's medium date format.
            String dateFormat = android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.System.DATE_FORMAT);
            java.text.DateFormat sdf = TextUtils.isEmpty(dateFormat) ? DateFormat.getMediumDateFormat(getApplicationContext()) :
                    new SimpleDateFormat(dateFormat);
            String currentTime = sdf.format(System.currentTimeMillis()).trim();
            DebugLog.loge("currentTime: " + currentTime);
            // Formats the current time with each known pattern and saves the first one whose text
            // equals the system's rendering. With no match, DATE_FORMAT is left unchanged.
            for (int i = 0; i < DateFormats.PATTERNS.length; i++) {
                if (UtilsLib.getDateTime(System.currentTimeMillis(), DateFormats.PATTERNS[i]).trim().equals(currentTime)) {
                    SharedPreference.setString(asContext(), "DATE_FORMAT", DateFormats.PATTERNS[i]);
                    DebugLog.loge("Date pattern: " + DateFormats.PATTERNS[i]);
                    // Stopping at the first match matters on days where patterns give identical
                    // text. For example, when day and month numbers are equal, patterns that
                    // differ only in their order tie, and the earlier one in PATTERNS wins.
                    break;
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    public void detectTimeFormat() {
        try {
            String defaultTimeFormat = DateFormat.getTimeFormat(getApplicationContext()).
                    format(System.currentTimeMillis()).trim();

            // A space in the formatted time means an AM/PM marker, i.e. the 12-hour format.
            if (defaultTimeFormat.contains(" ")) {
                // Only switches to 12-hour. Without a space, the existing false value in settings
                // stays.
                settings.isTimeFormat12 = true;
                timeFormatToggle.setChecked(true);
            }
            DebugLog.loge("defaultTimeFormat: " + defaultTimeFormat);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @SuppressLint("CheckResult")
    public void detectCountryCode() {
        // Runs on an IO thread and the subscriber ignores the result. A non-empty reply is stored
        // both as KEY_COUNTRY_CODE_BY_IP and through PreferenceHelper.setCountryCode.
        Observable.create((ObservableOnSubscribe<Object>) emitter -> {
            try {
                HttpFetcher httpFetcher = new HttpFetcher();
                String countryCodeByIp = httpFetcher.fetchUrl("http://gsp1.apple.com/pep/gcc");
                if (countryCodeByIp != null && !countryCodeByIp.isEmpty()) {
                    SharedPreference.setString(asContext(), "KEY_COUNTRY_CODE_BY_IP", countryCodeByIp);
                    PreferenceHelper.setCountryCode(asContext(), countryCodeByIp);
                    DebugLog.loge("CountryCodeByIP: " + countryCodeByIp);
                }
                // A null reply makes toLowerCase throw. The catch then emits an empty string
                // instead.
                emitter.onNext(countryCodeByIp.toLowerCase());
            } catch (Exception e) {
                emitter.onNext("");
            }
            emitter.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((Consumer<Object>) result -> {

        });

    }

    public boolean redirectIfRemembered() {
        // A missing value or any value other than "true" (ignoring case) parses to false, so the
        // settings screen is shown.
        boolean isRemember = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", asContext()));
        if (isRemember) {
            Intent intent = new Intent(asContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Passes a widget's location extra on to MainActivity and marks that it came from a
            // widget.
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("KEY_LOCATION_WIDGET")) {
                intent.putExtra("KEY_LOCATION_WIDGET", getIntent().getExtras().getString("KEY_LOCATION_WIDGET"));
                intent.putExtra("KEY_HAS_WIDGET", true);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
        return isRemember;
    }

    @Override
    public void onResponse(RequestType requestType, String sResponse, String tag) {
        super.onResponse(requestType, sResponse, tag);
        // Only IP location replies that contain "country_code" are handled. Anything else is
        // ignored.
        if (requestType.equals(RequestType.CURRENT_LOCATION_IP) && sResponse.contains("country_code")) {
            try {
                String countryCode = "";
                LocationNetwork locationNetwork = null;
                Gson gson = new Gson();
                JsonObject json = gson.fromJson(sResponse, JsonObject.class);
                // The reply is parsed to a JsonObject and then mapped to LocationNetwork. If the
                // mapping yields null, countryCode stays empty and neither unit loop below
                // matches.
                locationNetwork = gson.fromJson(json, new TypeToken<LocationNetwork>() {
                }.getType());
                if (locationNetwork != null) {
                    countryCode = locationNetwork.country_code;
                    // Reuses the stored current address when one exists. Otherwise it starts a new
                    // one flagged as the current address.
                    Address address = ApplicationModules.getCurrentAddress(asContext());
                    if (address == null) {
                        address = new Address();
                        address.isCurrentAddress = true;
                    }
                    try {
                        address.setCountry_code(locationNetwork.country_code);
                        // The formatted address is stored as "city,country" with no space.
                        address.setFormatted_address(locationNetwork.getCity() + "," + locationNetwork.getCountry());
                        address.setGeometry(new Geometry(new Location(locationNetwork.getLatitude(), locationNetwork.getLongitude())));
                        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", asContext());
                        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, asContext());
                        if (!TextUtils.isEmpty(address.getCountry_code())) {
                            PreferenceHelper.setCountryCode(asContext(), address.getCountry_code());
                        }
                    } catch (Exception ignored) {
                        // If building the address fails, an empty formatted address is replaced by
                        // the localized "current location" text.
                        if (address.getFormatted_address() == null || address.getFormatted_address().isEmpty()) {
                            address.setFormatted_address(asContext().getString(R.string.txt_current_location));
                        }
                    }
                    // Saved again outside the inner try, so the fallback address set in the catch
                    // is also stored.
                    PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", asContext());
                }
                // Countries whose default temperature unit is Fahrenheit.
                for (int i = 0; i < CountryCodes.FAHRENHEIT_COUNTRY_CODES.length; i++) {
                    if (CountryCodes.FAHRENHEIT_COUNTRY_CODES[i].equals(countryCode)) {
                        settings.isTemperatureF = true;
                        // setChecked also fires the toggle listener, which sets the same field
                        // again. The unit still waits for Done to be persisted.
                        temperatureToggle.setChecked(true);
                        break;
                    }
                }
                // Countries whose default wind speed and precipitation units are mph and inches.
                for (int i = 0; i < CountryCodes.IMPERIAL_UNIT_COUNTRY_CODES.length; i++) {
                    if (CountryCodes.IMPERIAL_UNIT_COUNTRY_CODES[i].equals(countryCode)) {
                        // Unlike temperature, the wind speed and precipitation units are written
                        // to preferences immediately, and the wind label is updated to match.
                        SharedPreference.setString(asContext(), "WIND_SPEED_UNIT", WindSpeed.Mph.toString());
                        SharedPreference.setString(asContext(), "PRECIPITATION_UNIT", Precipitation.in.toString());
                        windSpeedView.setText(AppUtils.getWindSpeedText(asContext(), WindSpeed.Mph));

                        break;
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }

    }
}
