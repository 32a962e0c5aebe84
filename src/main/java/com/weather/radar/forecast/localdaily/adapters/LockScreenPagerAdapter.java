/*
 * Supplies the two pages of a lock-screen ViewPager that lives inside a Service. Page 0 is a
 * compact banner with a clock, current conditions, an hourly strip, an unlock bar and a settings
 * button; page 1 is a detail page with extra readings and hourly and daily lists. Both pages are
 * filled from the held WeatherEntity and from preferences read at bind time (Fahrenheit flag,
 * 12-hour flag, precipitation unit). Notifier callbacks and refresh swap in data and rebind
 * whichever page views already exist, while a minute-tick receiver updates only the clock text.
 * The constructor registers that receiver on the context, so the owner must call
 * unregisterTimeReceiver when the pages go away.
 */
package com.weather.radar.forecast.localdaily.adapters;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.radar.forecast.localdaily.BaseApplication;
import com.weather.radar.forecast.localdaily.R;
import com.weather.radar.forecast.localdaily.common.callbacks.ClockListener;
import com.weather.radar.forecast.localdaily.common.callbacks.TemperatureUnitListener;
import com.weather.radar.forecast.localdaily.common.callbacks.WindSpeedUnitListener;
import com.weather.radar.forecast.localdaily.analytics.AdConfig.WindSpeedUnitNotifier;
import com.weather.radar.forecast.localdaily.analytics.AdConfig.ClockNotifier;
import com.weather.radar.forecast.localdaily.analytics.AdConfig.TemperatureUnitNotifier;
import com.weather.radar.forecast.localdaily.views.listeners.ActionHandler;
import com.weather.radar.forecast.localdaily.interfaces.listeners.ClockDisplay;
import com.weather.radar.forecast.localdaily.views.listeners.UnlockHandler;
import com.weather.radar.forecast.localdaily.database.PreferenceHelper;
import com.weather.radar.forecast.localdaily.models.Precipitation;
import com.weather.radar.forecast.localdaily.models.weather.Currently;
import com.weather.radar.forecast.localdaily.models.weather.DataDay;
import com.weather.radar.forecast.localdaily.models.weather.DataHour;
import com.weather.radar.forecast.localdaily.models.weather.WeatherEntity;
import com.weather.radar.forecast.localdaily.service.CheckScreenStateService;
import com.weather.radar.forecast.localdaily.util.AppUtils;
import com.weather.radar.forecast.localdaily.util.DailyNotificationHelper;
import com.weather.radar.forecast.localdaily.util.DateFormatUtils;
import com.weather.radar.forecast.localdaily.util.NotificationPermissionChecker;
import com.weather.radar.forecast.localdaily.weather.customview.UnlockBar;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Acts as its own listener for temperature-unit, wind-unit and clock-format changes, and as the
 * ClockDisplay handed to each hourly adapter it creates.
 */
public class LockScreenPagerAdapter extends PagerAdapter
        implements TemperatureUnitListener,
        WindSpeedUnitListener, ClockListener, ClockDisplay {
    private ViewPager pager;
    /**
     * Consulted by the settings dialog to decide whether the notification toggle can be changed
     * and whether its state is saved.
     */
    private NotificationPermissionChecker permissionChecker;

    // A date format, time format, temperature unit or wind unit change
    // redraws the pages from the preferences.
    @Override
    public void onDateChanged() {
        refresh(weather);
    }

    @Override
    public void onTimeFormatChanged() {
        refresh(weather);
    }

    @Override
    public void onWindSpeedUnitChanged() {
        refresh(weather);
    }


    /**
     * Clock target views, captured from the banner during bindBanner; they stay null until page 0
     * is bound, so updateClock does nothing before then.
     */
    private TextView hourText;
    private TextView amPmText;
    /**
     * The location's UTC offset in milliseconds, fed to the hourly adapters and to sunrise and
     * sunset formatting. It stays 0 when the entity has no parsable offset.
     */
    private int timeOffsetMillis = 0;
    /**
     * Shown as the banner address and the detail-page name. It changes through setAddress, or
     * through refresh when the new entity carries a formatted address.
     */
    private String cityName;

    /**
     * ACTION_TIME_TICK arrives once a minute; only the clock text is redrawn, not the rest of the
     * page.
     */
    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateClock();
        }
    };

    /**
     * Uses the same rebind path as the other three callbacks. If no weather has been held yet,
     * refresh returns at once and nothing is redrawn.
     */
    @Override
    public void onTemperatureUnitChanged() {
        refresh(weather);
    }

    public interface LockListener {
    }


    private Context context;
    private WeatherEntity weather;
    private ActionHandler actionHandler;
    private UnlockHandler unlockHandler;

    /**
     * Registration with the three notifiers and the tick receiver happens here, before any page
     * exists. Callbacks that arrive early only touch pages that have already been built. The
     * context is a Service, so the receiver and the settings dialog are tied to the service and
     * not to an activity.
     */
    public LockScreenPagerAdapter(Service context, WeatherEntity weather, String address, ActionHandler actionHandler, LockListener onListener
            , UnlockHandler unlockHandler, NotificationPermissionChecker permissionChecker, ViewPager viewPager) {
        this.context = context;
        this.weather = weather;
        this.actionHandler = actionHandler;
        this.unlockHandler = unlockHandler;
        this.cityName = address;

        TemperatureUnitNotifier.register(this);
        WindSpeedUnitNotifier.register(this);
        ClockNotifier.register(this);
        this.permissionChecker = permissionChecker;
        this.pager = viewPager;

        // Stays registered until unregisterTimeReceiver is called; nothing else in this adapter
        // removes it.
        this.context.registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        if (weather != null) {
            try {
                // Offset hours become milliseconds, e.g. "5.5" gives 5.5 * 60 * 60 * 1000 =
                // 19,800,000 and "-4" gives -14,400,000. Unparsable text leaves the value at 0.
                timeOffsetMillis = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException ex) {
            }
        }


    }


    /**
     * Kept so refresh and setAddress can rebind page 0 after it is created; both stay null until
     * instantiateItem(0) runs.
     */
    LockViews bannerViews;
    View bannerView;

    /**
     * Looks up the banner views, wires the listeners, then fills in the values only when weather
     * is held. Any exception, such as an empty daily list, is swallowed, so the page keeps
     * whatever was bound before the failure. refresh calls this again on the same views, so every
     * step must tolerate running twice.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindBanner(View rootView, LockViews lockViews) {

        try {

            // Preferences hold "true" or "false" as strings. parseBoolean treats null or any other
            // text as false, which gives Celsius and 24-hour display.
            boolean isF = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE_F", context));
            boolean format12h = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));

            lockViews.leftLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_lock_left);
            lockViews.summaryText = (TextView) rootView.findViewById(R.id.tv_summary_lock);
            lockViews.temperatureTypeText = (TextView) rootView.findViewById(R.id.tv_type_temperate_lock);
            lockViews.hourTimeText = (TextView) rootView.findViewById(R.id.tv_time_hour_lock);
            lockViews.typeTimeHomeText = (TextView) rootView.findViewById(R.id.tv_type_time_lock_home);
            lockViews.dayTimeText = (TextView) rootView.findViewById(R.id.tv_time_day_lock);
            lockViews.temperatureText = (TextView) rootView.findViewById(R.id.tv_temperature_lock);
            lockViews.temperatureMaxText = (TextView) rootView.findViewById(R.id.tv_temperature_max_lock);
            lockViews.temperatureMinText = (TextView) rootView.findViewById(R.id.tv_temperature_min_lock);
            lockViews.windSpeedText = (TextView) rootView.findViewById(R.id.tv_wind_speed);
            lockViews.thumbnailImage = (ImageView) rootView.findViewById(R.id.iv_thumbnail_weather);
            lockViews.hourList = (RecyclerView) rootView.findViewById(R.id.rv_hour_weather);
            lockViews.settingImage = (ImageView) rootView.findViewById(R.id.iv_setting_lock);
            lockViews.cameraImage = (ImageView) rootView.findViewById(R.id.iv_camera_lock);
            lockViews.addressText = (TextView) rootView.findViewById(R.id.tv_address_lock);
            lockViews.unlockBar = (UnlockBar) rootView.findViewById(R.id.iv_unlock);

            // The clock views must be captured before updateClock runs below. It and every
            // minute tick only write to these fields.
            hourText = lockViews.hourTimeText;
            amPmText = lockViews.typeTimeHomeText;
            // The bar is reset on each bind because refresh reuses the same view, and a previous
            // slide state would otherwise carry over.
            lockViews.unlockBar.reset();


            // A completed slide ends the lock screen through the handler; the null check lets the
            // page work without a handler.
            lockViews.unlockBar.setOnUnlockListener(() -> {
                if (unlockHandler != null) {
                    unlockHandler.finishService();
                }
            });
            // Asks the pager not to intercept touches, so dragging the bar is not taken as a page
            // swipe. Returning false leaves the event to the bar's own handling.
            lockViews.unlockBar.setOnTouchListener((v, event) -> {
                unlockHandler.disallowPagerTouchIntercept();
                return false;
            });


            // Reports the click first, then opens the settings dialog that is cached on this
            // page's LockViews.
            lockViews.settingImage.setOnClickListener(view -> {
                actionHandler.onViewClick(view, true);
                showSettingsDialog(lockViews, view);
            });


            lockViews.cameraImage.setOnClickListener(view -> {
                actionHandler.onViewClick(view, true);
            });

            if (weather != null) {
                Currently currently = weather.getCurrently();
                // Entry 0 of the daily list supplies today's min and max. An empty list throws
                // here and ends the bind through the outer catch.
                DataDay dataDaily = weather.getDaily().getData().get(0);


                // A summary containing "Humid" replaces the icon that was chosen for the reported
                // icon code.
                int resWeatherId = AppUtils.getIconResource(currently.getIcon());
                if (currently.getSummary().contains("Humid"))
                    resWeatherId = R.drawable.humidity;

                lockViews.unlockBar.setContentDescription("Gif");
                lockViews.addressText.setText(cityName);
                lockViews.dayTimeText.setText(AppUtils.formatDay(context, System.currentTimeMillis()));
                lockViews.summaryText.setText(AppUtils.translateSummary(currently.getSummary(), context));
                lockViews.thumbnailImage.setImageResource(resWeatherId);
                // Called here so the clock shows at once instead of staying blank until the next
                // minute tick.
                updateClock();
                lockViews.windSpeedText.setText(AppUtils.formatWindSpeed(context, currently.getWindSpeed()));

                // Source temperatures are in Fahrenheit and are only rounded for the "f" display;
                // otherwise each one is converted first. For example, a rounded Celsius value of 5
                // shows "05", while 10, 0 and -3 show "10", "0" and "-3".
                if (isF) {
                    lockViews.temperatureText.setText("" + Math.round(currently.getTemperature()));
                    lockViews.temperatureMinText.setText(String.valueOf(Math.round(dataDaily.getTemperatureMin())));
                    lockViews.temperatureMaxText.setText(String.valueOf(Math.round(dataDaily.getTemperatureMax())));
                    lockViews.temperatureTypeText.setText("f");
                } else {
                    lockViews.temperatureTypeText.setText("c");
                    // Single-digit positive values get a leading zero
                    if (Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                        lockViews.temperatureText.setText("0" + Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature())));
                    } else {
                        lockViews.temperatureText.setText("" + Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature())));
                    }
                    lockViews.temperatureMinText.setText(String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(dataDaily.getTemperatureMin()))));
                    lockViews.temperatureMaxText.setText(String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(dataDaily.getTemperatureMax()))));

                }

                ArrayList<DataHour> dataHourList = weather.getHourly().getData();


                // A new adapter is built on every bind, so a refresh picks up the current offset,
                // unit and clock flags.
                HourlyForecastAdapter hourAdapter = new HourlyForecastAdapter(context, dataHourList, timeOffsetMillis, isF, format12h, null, this);
                LinearLayoutManager hourManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
                lockViews.hourList.setLayoutManager(hourManager);
                lockViews.hourList.setItemAnimator(new DefaultItemAnimator());
                lockViews.hourList.setAdapter(hourAdapter);
                hourAdapter.notifyDataSetChanged();
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Sends an app-defined action with no extras; whatever reacts to it is registered elsewhere.
     */
    private void sendUnlockBroadcast() {
        Intent intent = new Intent("com.weather.radar.forecast.localdaily.weather.unlock");
        context.sendBroadcast(intent);
    }

    /**
     * Used when the lock screen is switched off in the settings dialog. It stops the screen-state
     * service and removes the application's screen-state monitor.
     */
    private void stopCheckService() {
        Intent intent = new Intent(context, CheckScreenStateService.class);
        context.stopService(intent);
        BaseApplication.unregisterScreenStateMonitor(context);
    }

    /**
     * Page 1 counterpart of bannerView and bannerViews, used the same way by refresh and
     * setAddress.
     */
    View homeView;
    LockViews homeViews;

    @SuppressLint("InflateParams")
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        switch (position) {
            case 0:
                bannerView = inflater.inflate(R.layout.fragment_lock_screen_banner, null);
                container.addView(bannerView, 0);
                bannerViews = new LockViews();

                bindBanner(bannerView, bannerViews);

                return bannerView;
            case 1:
                homeView = inflater.inflate(R.layout.fragment_lock_screen_home, null);
                container.addView(homeView, 1);
                homeViews = new LockViews();

                // Bad data (no daily entry, non-numeric moon phase) must not crash the service.
                try {
                    bindHome(homeView, homeViews);
                } catch (Exception e) {
                    DebugLog.loge(e);
                }

                return homeView;
        }
        return null;

    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     * Catching it makes a second call harmless.
     */
    public void unregisterTimeReceiver() {
        try {
            context.unregisterReceiver(timeTickReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Formats the current device time, which is not shifted by timeOffsetMillis. In 24-hour mode
     * it uses "HH:mm" and clears the marker; in 12-hour mode it writes "hh:mm" and the "a" marker
     * separately. The 12-hour flag is read again on every call, so a format change shows up by the
     * next tick even without a rebind.
     */
    @Override
    public void updateClock() {
        if (hourText != null && amPmText != null) {
            try {
                if (!Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context))) {
                    hourText.setText(UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    amPmText.setText("");
                } else {
                    String hour = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm");
                    String amPm = UtilsLib.getDateTime(System.currentTimeMillis(), "a");
                    hourText.setText(hour);
                    amPmText.setText(amPm);
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }

    }



    /**
     * Takes newer weather and rebinds the pages already built; pages built later use it too.
     * A null entity keeps the current data.
     */
    public void refresh(WeatherEntity newWeather) {
        // A null entity keeps the current weather, offset and pages.
        if (newWeather == null) return;
        this.weather = newWeather;
        // The name is only replaced when the entity carries one, so a value given to setAddress
        // survives refreshes that lack an address.
        if (newWeather.getAddressFormatted() != null) {
            this.cityName = newWeather.getAddressFormatted();
        }
        try {
            // Unlike the constructor, any failure here, including a null offset, keeps the
            // previous offset rather than resetting it to 0.
            timeOffsetMillis = (int) (Float.parseFloat(newWeather.getOffset()) * 60 * 60 * 1000);
        } catch (Exception ex) {
        }
        // Only pages that already exist are rebound; pages created later bind from the new weather
        // in instantiateItem.
        if (bannerView != null && bannerViews != null) {
            bindBanner(bannerView, bannerViews);
        }
        if (homeView != null && homeViews != null) {
            try {
                bindHome(homeView, homeViews);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
        // getItemPosition is not overridden, so the default POSITION_UNCHANGED keeps the existing
        // page views. The rebinding above is what changes their content.
        notifyDataSetChanged();
    }

    /**
     * Writes the name straight into the existing text views without a full rebind. It looks a view
     * up lazily if it has not been found yet, and logs failures instead of throwing. The value is
     * also kept in cityName for later binds.
     */
    public void setAddress(String address) {
        try {
            cityName = address;
            DebugLog.loge(address);
            if (bannerViews != null) {
                if (bannerViews.addressText== null)
                    bannerViews.addressText= (TextView) bannerView.findViewById(R.id.tv_address_lock);
                bannerViews.addressText.setText(address);
            }
            if (homeViews != null) {
                if (homeViews.nameText== null)
                    homeViews.nameText= (TextView) homeView.findViewById(R.id.tv_name_lock);
                homeViews.nameText.setText(address);
            }

        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }


    @SuppressLint("DefaultLocale")
    private void bindHome(View rootView, LockViews lockViews) {

        if (weather != null) {

            int resId = AppUtils.getIconResource(weather.getCurrently().getIcon());
            if (weather.getCurrently().getSummary().contains("Humid"))
                resId = R.drawable.humidity;

            boolean isF = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE_F", context));
            boolean format12h = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));


            lockViews.adBannerLayout = (LinearLayout) rootView.findViewById(R.id.ll_ads_banner_lock_screen);
            lockViews.adViewTopLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_adview_lock_top);
            lockViews.adViewBottomLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_adview_lock_botton);

            lockViews.detailsTemperatureText = (TextView) rootView.findViewById(R.id.tv_temperature_lock_details);
            lockViews.detailsTemperatureTypeText = (TextView) rootView.findViewById(R.id.tv_type_temperature_details);
            lockViews.detailsTemperatureMaxText = (TextView) rootView.findViewById(R.id.tv_temperature_max_lock_details);
            lockViews.detailsTemperatureMinText = (TextView) rootView.findViewById(R.id.tv_temperature_min_lock_details);
            lockViews.detailsWindText = (TextView) rootView.findViewById(R.id.tv_wind_details);
            lockViews.detailsWindSpeedText = (TextView) rootView.findViewById(R.id.tv_wind_speed_details);
            lockViews.detailsSummaryText = (TextView) rootView.findViewById(R.id.tv_summary_details);
            lockViews.precipTypeImage = (ImageView) rootView.findViewById(R.id.iv_precip_type_lock_details);
            lockViews.dayDetailsList = (RecyclerView) rootView.findViewById(R.id.rv_day_lock_details);
            lockViews.hourDetailsList = (RecyclerView) rootView.findViewById(R.id.rv_hour_lock_details);
            lockViews.nameText = (TextView) rootView.findViewById(R.id.tv_name_lock);
            lockViews.humidityText = (TextView) rootView.findViewById(R.id.tvHumidity);
            lockViews.precipitationText = (TextView) rootView.findViewById(R.id.tvPrecipitation);
            lockViews.willHomeText = (TextView) rootView.findViewById(R.id.tvWillHome);
            lockViews.sunriseText = (TextView) rootView.findViewById(R.id.tvSunrise);
            lockViews.dewPointText = (TextView) rootView.findViewById(R.id.tvDewPoint);
            lockViews.cloudCoverText = (TextView) rootView.findViewById(R.id.tvCloudCover);
            lockViews.pressureText = (TextView) rootView.findViewById(R.id.tvPressure);
            lockViews.sunsetText = (TextView) rootView.findViewById(R.id.tvSunset);
            lockViews.chanceOfRainText = (TextView) rootView.findViewById(R.id.tv_chance_of_rain);
            lockViews.uvIndexText = (TextView) rootView.findViewById(R.id.tv_uv_index);
            lockViews.moonPhaseText = (TextView) rootView.findViewById(R.id.tv_moon_phases);
            lockViews.moonPhaseImage = (ImageView) rootView.findViewById(R.id.iv_moon_phases);
            lockViews.weatherHomeImage = (ImageView) rootView.findViewById(R.id.ivWeatherHome);
            lockViews.shareImage = (ImageView) rootView.findViewById(R.id.iv_share_details_lock);
            lockViews.rateImage = (ImageView) rootView.findViewById(R.id.iv_rate_details_lock);

            Currently currently = weather.getCurrently();
            ArrayList<DataDay> dataWeatherDailyList = weather.getDaily().getData();
            ArrayList<DataHour> dataHourList = weather.getHourly().getData();
            DataDay dataDaily = weather.getDaily().getData().get(0);
            String mTimeZone = weather.getTimezone();


            lockViews.nameText.setText(cityName);
            lockViews.nameText.setSelected(true);

            lockViews.shareImage.setOnClickListener(view -> {
                actionHandler.onViewClick(view, true);
            });
            lockViews.rateImage.setOnClickListener(view -> {
                actionHandler.onViewClick(view, true);
            });



            // Cloud cover and humidity arrive as fractions and are shown as rounded percentages,
            // e.g. 0.37 becomes "37 %".
            lockViews.cloudCoverText.setText(String.format("%s %%", String.valueOf(Math.round(currently.getCloudCover() * 100.0))));
            lockViews.precipTypeImage.setImageResource(resId);
            lockViews.weatherHomeImage.setImageResource(resId);
            lockViews.humidityText.setText(String.format("%s %%", String.valueOf(Math.round(currently.getHumidity() * 100.0))));
            lockViews.pressureText.setText(String.format("%s %s", String.valueOf(Math.round(currently.getPressure())), context.getString(R.string.unit_mbar)));
            // The dew point follows the same unit rule as the temperatures: rounded as-is for
            // Fahrenheit, converted first otherwise.
            lockViews.dewPointText.setText(String.valueOf(Math.round(isF ? currently.getDewPoint() : AppUtils.fahrenheitToCelsius(currently.getDewPoint()))));
            lockViews.detailsSummaryText.setText(AppUtils.translateSummary(currently.getSummary(), context));
            lockViews.detailsWindText.setText(AppUtils.getWindDirection(currently.getWindBearing(), context));
            lockViews.uvIndexText.setText(AppUtils.getUvIndexLevel(context, currently.getUvIndex()));
            // The moon phase string is parsed separately for the name and the icon; parseDouble
            // throws NumberFormatException on non-numeric text.
            lockViews.moonPhaseText.setText(AppUtils.getMoonPhaseName(Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase()), context));
            lockViews.moonPhaseImage.setImageResource(AppUtils.getMoonPhaseIcon(Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase())));
            // Builds "(type) percent", e.g. a probability of "0.5" gives "(<type name>) 50%". A
            // null probability counts as "0", and unparsable text yields " 0". The cast truncates
            // toward zero instead of rounding.
            StringBuilder chanceOfRain = new StringBuilder();
            chanceOfRain.append("(")
                    .append(AppUtils.getPrecipTypeName(context, currently.getPrecipType()))
                    .append(")");
            try {

                chanceOfRain.append(" ").append((int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability()) * 100));
            } catch (NumberFormatException ex) {
                chanceOfRain.append(" 0");

            }
            chanceOfRain.append("%");
            lockViews.chanceOfRainText.setText(chanceOfRain.toString().trim());


            // Sunrise and sunset are epoch seconds, scaled to milliseconds and shifted by the
            // location offset. They are shown as "HH:mm", or as "hh:mm a" in 12-hour mode.
            if (!format12h) {
                lockViews.sunriseText.setText(DateFormatUtils.formatDateWithOffset(weather.getDaily().getData().get(0).getSunriseTime() * 1000L,
                        timeOffsetMillis, "HH:mm"));
                lockViews.sunsetText.setText(DateFormatUtils.formatDateWithOffset(weather.getDaily().getData().get(0).getSunsetTime() * 1000L,
                        timeOffsetMillis, "HH:mm"));
            } else {
                lockViews.sunriseText.setText(DateFormatUtils.formatDateWithOffset(weather.getDaily().getData().get(0).getSunriseTime() * 1000L,
                        timeOffsetMillis, "hh:mm a"));
                lockViews.sunsetText.setText(DateFormatUtils.formatDateWithOffset(weather.getDaily().getData().get(0).getSunsetTime() * 1000L,
                        timeOffsetMillis, "hh:mm a"));
            }

            // Prints at most six fraction digits with no trailing zeros and at least one integer
            // digit: 0.0 gives "0", 0.125 gives "0.125", and 0.1234567 rounds to "0.123457".
            DecimalFormat df = new DecimalFormat("#0.######");

            lockViews.detailsWindSpeedText.setText(AppUtils.formatWindSpeed(context, currently.getWindSpeed()));
            // The stored unit defaults to mm. Intensity is held in inches, so the mm branch
            // converts it, while any other stored value shows inches unconverted.
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString()))
                lockViews.precipitationText.setText(String.valueOf(df.format(AppUtils.inchesToMillimeters(currently.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm)));
            else
                lockViews.precipitationText.setText(String.format("%s %s", String.valueOf(df.format(currently.getPrecipIntensity())), context.getString(R.string.unit_in)));

            // The apparent temperature and the detail temperatures use the same Fahrenheit or
            // converted-Celsius rule and the same leading-zero case as the banner.
            if (isF) {
                lockViews.willHomeText.setText(String.format("%d", (Math.round(currently.getApparentTemperature()))));
                lockViews.detailsTemperatureTypeText.setText("f");
                lockViews.detailsTemperatureText.setText(String.format("%d", Math.round(currently.getTemperature())));
                lockViews.detailsTemperatureMinText.setText(String.format("%d", (Math.round(dataDaily.getTemperatureMin()))));
                lockViews.detailsTemperatureMaxText.setText(String.format("%d", (Math.round(dataDaily.getTemperatureMax()))));
            } else {
                lockViews.willHomeText.setText(String.format("%d", (Math.round(AppUtils.fahrenheitToCelsius(currently.getApparentTemperature())))));
                lockViews.detailsTemperatureTypeText.setText("c");
                // Single-digit positive values get a leading zero
                if (Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                    lockViews.detailsTemperatureText.setText(String.format("0%d", Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature()))));
                } else {
                    lockViews.detailsTemperatureText.setText(String.format("%d", Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature()))));
                }
                lockViews.detailsTemperatureMinText.setText(String.format("%d", Math.round(AppUtils.fahrenheitToCelsius((dataDaily.getTemperatureMin())))));
                lockViews.detailsTemperatureMaxText.setText(String.format("%d", Math.round(AppUtils.fahrenheitToCelsius((dataDaily.getTemperatureMax())))));
            }

            //----------------Hour----------
            HourlyForecastAdapter hourAdapter = new HourlyForecastAdapter(context, dataHourList, timeOffsetMillis, isF, format12h, null, this);
            LinearLayoutManager hourManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
            lockViews.hourDetailsList.setLayoutManager(hourManager);
            lockViews.hourDetailsList.setItemAnimator(new DefaultItemAnimator());
            lockViews.hourDetailsList.setAdapter(hourAdapter);
            hourAdapter.notifyDataSetChanged();

            //-------------Daily-----------
            DayTemperatureAdapter dayAdapter = new DayTemperatureAdapter(context, dataWeatherDailyList, mTimeZone, isF, null, null);
            LinearLayoutManager dayManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
            lockViews.dayDetailsList.setLayoutManager(dayManager);
            lockViews.dayDetailsList.setItemAnimator(new DefaultItemAnimator());
            lockViews.dayDetailsList.setNestedScrollingEnabled(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                lockViews.dayDetailsList.setMinimumHeight(600);
            lockViews.dayDetailsList.setAdapter(dayAdapter);
            dayAdapter.notifyDataSetChanged();
        }
    }


    /**
     * The dialog is built once per LockViews and then reused. Because the context is a Service
     * with no activity window, it uses an overlay window type: TYPE_APPLICATION_OVERLAY on O and
     * later, TYPE_SYSTEM_ALERT before that. Both require the overlay permission.
     */
    private void showSettingsDialog(LockViews lockViews, View view) {


        if (lockViews.settingsDialog == null) {
            lockViews.settingsDialog = new Dialog(context);
            //noinspection ConstantConditions
            lockViews.settingsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.dialog_lock_screen_settings, null);
            Window window = lockViews.settingsDialog.getWindow();
            // requestFeature has to run before setContentView below; Android rejects feature
            // requests once content has been added.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                lockViews.settingsDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                lockViews.settingsDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }

            lockViews.settingsDialog.setContentView(dialogView);
            lockViews.settingsDialog.setCancelable(true);
            AppUtils.setDialogSize(context, dialogView, 90, -1);
        }
        // The toggles are reset from the stored preferences on every show, so changes left in a
        // dialog dismissed without Done are discarded.
        ToggleButton tgLockScreenMenu = (ToggleButton) lockViews.settingsDialog.findViewById(R.id.tg_lock_screen_menu);
        ToggleButton tgNotifyScreenMenu = (ToggleButton) lockViews.settingsDialog.findViewById(R.id.tg_notifi_screen_menu);
        TextView tvDoneDlg = (TextView) lockViews.settingsDialog.findViewById(R.id.tvDoneLock);

        tgNotifyScreenMenu.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context)));
        tgLockScreenMenu.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context));

        // When notifications are disabled, the toggle still shows its stored state but cannot be
        // flipped.
        if (permissionChecker.areNotificationsEnabled())
            tgNotifyScreenMenu.setClickable(true);
        else
            tgNotifyScreenMenu.setClickable(false);


        // Done dismisses the dialog and broadcasts the unlock action before saving anything. The
        // notification choice is scheduled and saved only while notifications are enabled;
        // otherwise a toast asks the user to enable them. Only switching the lock screen off is
        // acted on: it saves false, stops the check service and ends the lock service. A checked
        // toggle leaves the stored value as it is.
        tvDoneDlg.setOnClickListener(v -> {

            actionHandler.onViewClick(v, false);

            lockViews.settingsDialog.dismiss();

            sendUnlockBroadcast();

            if (permissionChecker.areNotificationsEnabled()) {
                if (tgNotifyScreenMenu.isChecked()) {
                    DailyNotificationHelper.scheduleDailyNotifications(context);
                    PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", context);
                } else {
                    DailyNotificationHelper.cancelDailyJobs(context);
                    PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", context);
                }
            } else {
                Toast.makeText(context, R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
            }

            if (!tgLockScreenMenu.isChecked()) {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
                stopCheckService();
                unlockHandler.finishService();
            }
        });

        lockViews.settingsDialog.show();

    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Destroying either page removes it and also unregisters the adapter from all three
        // notifiers. After that, unit and clock-format changes no longer reach either page,
        // although the minute tick still updates the clock.
        container.removeView((View) object);
        TemperatureUnitNotifier.unregister(this);
        WindSpeedUnitNotifier.unregister(this);
        ClockNotifier.unregister(this);
    }

    @Override
    public int getCount() {
        // Always two pages: the banner at 0 and the detail page at 1.
        return 2;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself as its key, so identity comparison is
        // enough.
        return view == object;
    }


    /**
     * Holds one page's views. The banner binding fills the first group of fields, the detail
     * binding fills the details and readings fields, and each page gets its own instance.
     */
    private class LockViews {
        LinearLayout leftLayout;

        TextView nameText;
        TextView hourTimeText;
        TextView typeTimeHomeText;
        TextView dayTimeText;
        TextView temperatureTypeText;
        TextView temperatureText;
        TextView temperatureMaxText;
        TextView temperatureMinText;
        TextView windSpeedText;
        TextView addressText;
        TextView summaryText;

        TextView detailsTemperatureText;
        TextView detailsTemperatureTypeText;
        TextView detailsTemperatureMaxText;
        TextView detailsTemperatureMinText;
        TextView detailsWindSpeedText;
        TextView detailsWindText;
        TextView detailsSummaryText;

        ImageView thumbnailImage;
        UnlockBar unlockBar;
        ImageView settingImage;
        ImageView cameraImage;
        RecyclerView hourList;
        ImageView precipTypeImage;
        RecyclerView dayDetailsList;
        RecyclerView hourDetailsList;

        ImageView shareImage;

        ImageView rateImage;

        LinearLayout adViewTopLayout;
        LinearLayout adViewBottomLayout;
        LinearLayout adBannerLayout;

        /**
         * Created on the first settings tap for this page and then kept, so later taps reuse the
         * same dialog and its views.
         */
        private Dialog settingsDialog;

        TextView humidityText;
        TextView precipitationText;
        TextView willHomeText;
        TextView sunriseText;
        TextView sunsetText;
        TextView dewPointText;
        TextView cloudCoverText;
        TextView pressureText;
        TextView chanceOfRainText;
        TextView uvIndexText;
        TextView moonPhaseText;
        ImageView moonPhaseImage;
        ImageView weatherHomeImage;
    }


}
