/*
 * Shows the weather for one saved address and keeps it in step with the cache, the network and the
 * user's unit and time settings. An address comes in through the fragment arguments or setAddress.
 * A cached WeatherEntity is looked up under ApplicationModules.getAddressId and either drawn,
 * refetched through WeatherRequester, or both, depending on its age and on how far it lies from
 * the address. onResponse and onError feed updateUI, which fills the text views, the hourly and
 * daily lists and the temperature chart, then keeps the entity, its current conditions and first
 * day for the unit-change callbacks to redraw from. setAddress and updateAdVisibility calls that
 * arrive before onCreateView are held in pendingAddress and pendingAdUpdate, and onCreateView
 * replays them.
 */
package com.weather.radar.forecast.localdaily.fragments;

import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.radar.forecast.localdaily.MainActivity;
import com.weather.radar.forecast.localdaily.R;
import com.weather.radar.forecast.localdaily.database.ApplicationModules;
import com.weather.radar.forecast.localdaily.database.Preference;
import com.weather.radar.forecast.localdaily.database.PreferenceHelper;
import com.weather.radar.forecast.localdaily.adapters.DailyForecastAdapter;
import com.weather.radar.forecast.localdaily.adapters.HourlyForecastAdapter;
import com.weather.radar.forecast.localdaily.adapters.ChartAdapter;
import com.weather.radar.forecast.localdaily.custom.ChartItem;
import com.weather.radar.forecast.localdaily.network.WeatherRequester;
import com.weather.radar.forecast.localdaily.network.RequestType;
import com.weather.radar.forecast.localdaily.util.ShareUtils;
import com.weather.radar.forecast.localdaily.util.DateFormatUtils;
import com.weather.radar.forecast.localdaily.util.AppUtils;
import com.weather.radar.forecast.localdaily.util.WeatherBackgroundResolver;
import com.weather.radar.forecast.localdaily.util.ads.AdLoader;
import com.weather.radar.forecast.localdaily.util.ads.AdHelper;
import com.weather.radar.forecast.localdaily.analytics.AdConfig;
import com.weather.radar.forecast.localdaily.interfaces.listeners.ItemClickListener;
import com.weather.radar.forecast.localdaily.views.listeners.ActionHandler;
import com.weather.radar.forecast.localdaily.interfaces.listeners.ClockDisplay;
import com.weather.radar.forecast.localdaily.models.Location.Address;
import com.weather.radar.forecast.localdaily.models.Location.Geometry;
import com.weather.radar.forecast.localdaily.models.Precipitation;
import com.weather.radar.forecast.localdaily.models.WindSpeed;
import com.weather.radar.forecast.localdaily.models.weather.Currently;
import com.weather.radar.forecast.localdaily.models.weather.DataDay;
import com.weather.radar.forecast.localdaily.models.weather.DataHour;
import com.weather.radar.forecast.localdaily.models.weather.WeatherEntity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Home fragment, displays the weather data of an address.
 */

public class HomeFragment extends BaseFragment implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, ActionHandler, ClockDisplay, ItemClickListener {
    /**
     * Starts as an empty Address so calls such as isAdView in initViews have an object to read
     * before onCreateView replaces it with the one from the arguments.
     */
    private Address address = new Address();
    private WeatherRequester weatherLoader;
    private WeatherEntity weatherEntity;
    private HourlyForecastAdapter hourlyAdapter;
    private DailyForecastAdapter dailyAdapter;
    /**
     * Hourly and daily entries of the last drawn entity; onClick passes them to the list fragments
     * and the adapters read them, so an empty list means no data has been drawn yet.
     */
    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    private ArrayList<DataDay> dailyData = new ArrayList<>();
    /**
     * Zone id used for the date line and the daily adapter; it stays the device zone until
     * updateUI copies the entity's zone in.
     */
    private String timeZoneId = TimeZone.getDefault().getID();

    /**
     * Current conditions and first forecast day of the last drawn entity; the empty defaults give
     * the unit-change callbacks an object to read before any data arrives.
     */
    private Currently currently = new Currently();
    private DataDay today = new DataDay();

    private LinearLayout nativeAdView, adViewBottom, locationLayout, advancedAdsLayout, currentlyLayout, detailLayout,
            homeWeatherLayout;
    private LinearLayout nativeHomeAds, adsTwoLayout, bottomAdLayout;
    private ImageView ivPrecipType, ivWeatherHome, shareIcon, moon_image, rate_image;
    private TextView tvDate, tvHour, tvHourType,
            tvTemperature, tvTypeTemperature, tvSummary, tvMaxTemperature, tvMinTemperature, tvRainProbability,
            tvHunidity, tvChanceOfRain, tvPressure, tvWind, tvPrecipitation, tvWillHome,
            tvSunrise, tvSunset, tv_moon_phases, tv_detail_currently, tv_detail_weather_detail, tvDewPoint, tvCloudCover, tv_uv_index;
    private RecyclerView rvHour, rvDay, rvChartDaily;
    private SwipeRefreshLayout swipeRefresh;
    private View rootView;
    /**
     * Built lazily on the first detail click and then reused for every later detail click.
     */
    private WeatherDetailDialogs detailDialog;
    /**
     * The scroll listener that updateUI registered last; it is kept so the next updateUI can
     * remove it before adding a new one.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollListener;
    /**
     * Offset in milliseconds added to UTC instants when formatting clock, sunrise and sunset times
     * for the address's zone; updateUI sets it.
     */
    private int offsetMillis = 0;
    /**
     * Position of this fragment among the pages; updateAdVisibility loads the advanced native ad
     * only when it matches MainActivity's current page.
     */
    public int pageIndex = 0;
    private RelativeLayout adsView;
    private ScrollView scrollWeather, ll_page_adsview;
    /**
     * shouldLoad makes updateUI also save each entity to preferences; isRate remembers whether the
     * rate icon is hidden so initViews can apply it to a fresh view.
     */
    private boolean shouldLoad, isRate = false;
    /**
     * An address given to setAddress before the views exist; onCreateView applies it.
     */
    private Address pendingAddress;
    /**
     * Set when updateAdVisibility is called with no view; onCreateView clears it and runs
     * updateAdVisibility once the layouts exist.
     */
    private boolean pendingAdUpdate;

    /*************************
     * show hidden layout
     ********************************************/
    private void updateDetailVisibility() {
        // The section is hidden first and only shown again after the posted check, which runs
        // after the current main-thread message, once the texts set in this pass are in place. It
        // becomes visible if any one of the eleven detail fields has content; if all are empty it
        // stays hidden.
        detailLayout.setVisibility(View.GONE);
        new Handler().post(() -> {
            if (AppUtils.hasContent(tvHunidity)
                    || AppUtils.hasContent(tvChanceOfRain)
                    || AppUtils.hasContent(tvPrecipitation)
                    || AppUtils.hasContent(tvWillHome)
                    || AppUtils.hasContent(tvSunrise)
                    || AppUtils.hasContent(tvDewPoint)
                    || AppUtils.hasContent(tvCloudCover)
                    || AppUtils.hasContent(tv_uv_index)
                    || AppUtils.hasContent(tvPressure)
                    || AppUtils.hasContent(tv_moon_phases)
                    || AppUtils.hasContent(tvSunset)) {
                detailLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /************************
     * scroll hourly list to the first item
     *******************************************/
    private void scrollHourlyToStart() {
        // Jumps back to the first hour only when AppUtils allows it for this context; the scroll
        // is posted so it runs after the adapter set in updateUI has been laid out.
        if (AppUtils.shouldScrollToStart(getContext())) {
            try {
                rvHour.post(() -> rvHour.scrollToPosition(0));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /***********************************
     * Send weather request
     ********************************/
    private void requestWeatherData() {
        // Without coordinates there is nothing to ask for, so the call returns without touching
        // the refresh spinner or the progress dialog.
        if (address == null || address.getGeometry() == null
                || address.getGeometry().getLocation() == null) {
            return;
        }
        double longitude = address.getGeometry().getLocation().getLng();
        double latitude = address.getGeometry().getLocation().getLat();
        DebugLog.loge("\nlatitude, longitude: " + latitude + "," + longitude);
        try {
            // The cache is keyed by the address id, so each saved address has its own stored
            // forecast.
            WeatherEntity data = ApplicationModules.getInstants().getWeatherData(getContext(), ApplicationModules.getAddressId(address));
            if (data != null) {
                // Cached data is used without a network call when it is younger than 15 minutes
                // (900,000 ms) and was fetched within 5 km of the address. A copy saved 10 minutes
                // ago at the same place is reused; one saved 20 minutes ago is fetched again.
                if (System.currentTimeMillis() - data.getUpdatedTime() < 15 * 60 * 1000 && !isLocationFar(data, address.getGeometry())) {
                    DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(data.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                    // Cached data is drawn only if nothing is shown yet; data already on screen is
                    // left as it is.
                    if (weatherEntity == null)
                        updateUI(data);
                    swipeRefresh.setRefreshing(false);
                    mainActivity.setLocationClickable(true);
                    return;
                }
            }
            if (AppUtils.isNetworkAvailable(getContext())) {
                // A request already in flight is not doubled; the new refresh then relies on that
                // request's answer to stop the spinner.
                if (!weatherLoader.isRequesting()) {
                    AppUtils.showProgressDialog(getContext(), getContext().getString(R.string.alert_loading_data));
                    weatherLoader.requestWeather(getContext(), latitude, longitude, 0L);
                }
            } else {
                swipeRefresh.setRefreshing(false);
                UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
            }
        } catch (Exception e) {
            // Any exception here is routed to onError with code 0 and an empty message, so the
            // same recovery path runs as for a failed request.
            onError(RequestType.WEATHER_REQUEST, 0, "");
        }
    }

    /**
     * Builds the wind line from the current wind speed, which the conversions treat as miles per
     * hour, in the unit saved under WIND_SPEED_UNIT, then adds the compass direction from the
     * bearing.
     */
    private void updateWindText() {
        if (currently == null) {
            return;
        }
        StringBuilder windBuilder = new StringBuilder();
        // The preference is read again for each branch with km/h as the default, so an unset
        // preference gives km/h; a value that matches none of the four units falls to the last
        // branch and shows the raw speed with the miles label.
        if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
            windBuilder.append(Math.round(AppUtils.mphToKmh(currently.getWindSpeed()))).append(" ").append(getContext().getString(R.string.distance_km));
        } else if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
            windBuilder.append(Math.round(AppUtils.mphToMs(currently.getWindSpeed()))).append(" ").append(getContext().getString(R.string.distance_ms));
        } else if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
            windBuilder.append(Math.round(AppUtils.mphToKnot(currently.getWindSpeed()))).append(" ").append(getContext().getString(R.string.distance_knot));
        } else if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
            windBuilder.append(Math.round(AppUtils.mphToFts(currently.getWindSpeed()))).append(" ").append(getContext().getString(R.string.distance_fts));
        } else {
            windBuilder.append(Math.round(currently.getWindSpeed())).append(" ").append(getContext().getString(R.string.distance_mi));
        }
        windBuilder.append(", ").append(AppUtils.getWindDirection(currently.getWindBearing(), getContext()));
        tvWind.setText(windBuilder.toString());
    }

    /***************************
     * show/ hide adView
     ************************************************/
    public void updateAdVisibility() {
        // Before onCreateView the layouts do not exist yet; onCreateView runs this then.
        if (rootView == null) {
            pendingAdUpdate = true;
            return;
        }

        // An address flagged as an ad page swaps the weather layout for the ad page and loads a
        // native ad and a banner into it; otherwise the weather layout is shown with a banner at
        // the bottom.
        if (address.isAdView()) {
            homeWeatherLayout.setVisibility(View.GONE);
            adsView.setVisibility(View.VISIBLE);
            AdLoader.load(nativeHomeAds, AdConfig.homeNativeId);
            AdLoader.load(adsTwoLayout, AdConfig.bannerId);


            ll_page_adsview.fullScroll(View.FOCUS_UP);
        } else {
            homeWeatherLayout.setVisibility(View.VISIBLE);
            adsView.setVisibility(View.GONE);
            AdLoader.load(adViewBottom, AdConfig.bannerId);
            // The advanced native ad is loaded only for the page the user is on, so pages built
            // off screen do not load it.
            if (getContext() instanceof MainActivity && pageIndex == ((MainActivity) getContext()).getCurrentPage()) {
                AdHelper.loadNativeAd(getContext(), advancedAdsLayout);
            }

        }
    }

    /*********************************
     * Build chart model
     **************************************/
    public void buildChartData() {
        // With no entity, no daily block or an empty day list, nothing is built and the chart
        // keeps whatever it showed before.
        if (weatherEntity == null || weatherEntity.getDaily() == null || weatherEntity.getDaily().getData().isEmpty()) {
            return;
        }
        ArrayList<ChartItem> results = new ArrayList<>();
        // maximum collects the widest gap between a day's rounded high and low, which becomes
        // every item's scaleRange.
        int maximum = 0, maxTemp = 0, minTemp = 0;
        for (DataDay day : weatherEntity.getDaily().getData()) {
            double high = day.getTemperatureMax();
            double low = day.getTemperatureMin();
            // Forecast temperatures are stored in Fahrenheit and converted only for Celsius
            // display; rounding comes after the conversion so the bars match the numbers shown in
            // the list.
            if (!isFahrenheit()) {
                high = AppUtils.fahrenheitToCelsius(high);
                low = AppUtils.fahrenheitToCelsius(low);
            }
            high = Math.round(high);
            low = Math.round(low);
            int distance = (int) Math.abs(high - low);
            if (maximum < distance) maximum = distance;
            // Keeps the greatest rounded high. Because the start value is 0, a first negative high
            // replaces it: highs of -5 then -3 give -5 and then -3, while highs of 70, 75 and 68
            // end at 75.
            if (maxTemp < high || maxTemp == 0 && high < 0) {
                maxTemp = (int) high;
            }
            // Keeps the greatest rounded low, with the same rule for a zero start: lows of 50, 55
            // and 48 end at 55.
            if (minTemp < low  || minTemp == 0 && low < 0) {
                minTemp = (int) low;
            }
            results.add(new ChartItem(distance, (int) low, (int) high));
        }
        // Each item gets the same range and extremes, so all bars share one scale.
        for (int i = 0; i < results.size(); i++) {
            results.get(i).scaleRange = maximum;
            results.get(i).highestMin = minTemp;
            results.get(i).highestTemp = maxTemp;
        }
        // tallest item height
        int max = 0;
        for (int i = 0; i < results.size(); i++) {
            ChartItem item = results.get(i);
            // Both terms divide 120dp in pixels by scaleRange with integer division, giving whole
            // pixels per degree. At density 2 that is 240 px; with scaleRange 12 it is 20 px per
            // degree. If every day has equal rounded high and low, scaleRange is 0 and this throws
            // ArithmeticException. The catch in setupDailyList then logs it, and the chart is not
            // set up.
            int totalHight = (UtilsLib.convertDPtoPixel(getContext(), 120)/ item.scaleRange) * item.tempRange
                    +(UtilsLib.convertDPtoPixel(getContext(), 120)/item.scaleRange) * Math.abs(item.highestTemp-item.tempMax);
            // The tallest of these heights decides the height every item gets, which keeps the
            // chart rows aligned.
            if (max < totalHight) max = totalHight;
        }
        // Adds 55dp on top of the tallest bar, in pixels, before the shared height is stored on
        // every item.
        max += UtilsLib.convertDPtoPixel(getContext(), 55);
        for (int i = 0; i < results.size(); i++){
            results.get(i).chartHeight=max;
        }
        setupChart(results);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A later setAddress waits for the next onCreateView instead of drawing into old views.
        rootView = null;
    }


    @Override
    public void onDateChanged() {
        super.onDateChanged();
        // Redraws only the date line, using the zone of the last drawn data.
        tvDate.setText(DateFormatUtils.formatDateWithDay(getContext(), timeZoneId));
    }

    @Override
    public void onPressureUnitChanged() {
        super.onPressureUnitChanged();
        // Reformats the stored current pressure in the newly chosen unit; no data is fetched.
        tvPressure.setText(AppUtils.formatPressure(getContext(), currently.getPressure()));
    }

    @Override
    public void updateClock() {
        try {
            // In 24-hour mode the AM/PM label is cleared; in 12-hour mode it shows the marker for
            // the same offset time.
            if (!is12HourFormat()) {

                tvHour.setText(DateFormatUtils.formatCurrentDateWithOffset(offsetMillis, "HH:mm"));
                tvHourType.setText("");
            } else {
                tvHour.setText(DateFormatUtils.formatCurrentDateWithOffset(offsetMillis, "hh:mm"));
                tvHourType.setText(DateFormatUtils.formatCurrentDateWithOffset(offsetMillis, "a"));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Wind speed is the only text that depends on this unit, so only that line is rebuilt.
     */
    @Override
    public void onWindSpeedUnitChanged() {
        super.onWindSpeedUnitChanged();
        updateWindText();
    }

    /**
     * Does nothing when the icon view does not exist yet; in that case isRate is also left
     * unchanged, and initViews applies the stored value later.
     */
    public void setRateHidden(boolean isHidden) {
        if (rate_image != null) {
            isRate = isHidden;
            if (isHidden) {
                rate_image.setVisibility(View.GONE);
            } else {
                rate_image.setVisibility(View.VISIBLE);

            }
        }
    }
    /*
    *************************************
    * update detail when change unit
    ******************************
     */

    @Override
    public void onTemperatureUnitChanged() {
        // Redraws every temperature from the stored Fahrenheit values of currently and today,
        // converting each for Celsius.
        super.onTemperatureUnitChanged();
        if (isFahrenheit()) {
            tvWillHome.setText(Math.round(currently.getApparentTemperature()) + "");
            tvTemperature.setText(Math.round(currently.getTemperature()) + "");
            tvMinTemperature.setText(Math.round(today.getTemperatureMin()) + "");
            tvMaxTemperature.setText(Math.round(today.getTemperatureMax()) + "");
            tvTypeTemperature.setText("F");
            tvDewPoint.setText(Math.round(currently.getDewPoint()) + "");

        } else {
            tvDewPoint.setText(Math.round(AppUtils.fahrenheitToCelsius(currently.getDewPoint())) + "");
            tvWillHome.setText(Math.round(AppUtils.fahrenheitToCelsius(currently.getApparentTemperature())) + "");
            tvMinTemperature.setText(Math.round(AppUtils.fahrenheitToCelsius(today.getTemperatureMin())) + "");
            tvMaxTemperature.setText(Math.round(AppUtils.fahrenheitToCelsius(today.getTemperatureMax())) + "");
            tvTypeTemperature.setText("C");

            // In Celsius a reading from 1 to 9 degrees gets a leading zero: 41°F converts to 5°C
            // and shows "05". 0 and negative values are shown without padding.
            if (Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature())) < 10
                    & Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                tvTemperature.setText("0" + Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature())));
            } else {
                tvTemperature.setText(Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
            }

        }

        // The hourly adapter takes the unit and the clock format when it is built, so a new
        // adapter is made instead of only notifying the old one.
        hourlyAdapter = new HourlyForecastAdapter(getContext(), hourlyData, offsetMillis, isFahrenheit(), is12HourFormat(), this, this);
        rvHour.setAdapter(hourlyAdapter);
        hourlyAdapter.notifyDataSetChanged();
        // Posted so the check runs after the texts set above; the current-conditions block is
        // shown if the summary, wind or rain line has content.
        tvSummary.post(() -> {
            if (AppUtils.hasContent(tvSummary)
                    || AppUtils.hasContent(tvWind)
                    || AppUtils.hasContent(tvRainProbability)) {
                currentlyLayout.setVisibility(View.VISIBLE);
            } else {
                currentlyLayout.setVisibility(View.GONE);
            }
        });
        // Rebuilds the daily list and the chart, whose values also depend on the temperature unit.
        setupDailyList();
    }

    /*
    ************************
    * set action click for view
    ************************
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llMoreHour:
                // Before any data is drawn the hourly list is empty and the tap does nothing.
                if (hourlyData.size() != 0) {
                    Bundle bundle;
                    mainActivity.hourlyListFragment = new HourlyListFragment();
                    bundle = new Bundle();
                    // The lists, zone, offset, background and address name are handed over as
                    // arguments so the list screen can draw without fetching again.
                    bundle.putSerializable("KEY_HOURLY", hourlyData);
                    bundle.putSerializable("KEY_DAY", dailyData);
                    bundle.putString("KEY_TIMEZONE", timeZoneId);
                    bundle.putInt("KEY_OFFSET", offsetMillis);
                    bundle.putInt("KEY_BACKGROUND", WeatherBackgroundResolver.getBackgroundResource(currently.getIcon()));
                    bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.hourlyListFragment.setArguments(bundle);
                    // The navigation drawer is locked closed while the detail list is shown.
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.hourlyListFragment, true);
                }
                break;
            case R.id.llMoreDay:
                // The daily list opens only when day data exists; it gets the same arguments
                // except the hourly entries.
                if (dailyData.size() != 0) {
                    Bundle bundle;
                    mainActivity.dailyListFragment = new DailyListFragment();
                    bundle = new Bundle();
                    bundle.putSerializable("KEY_DAY", dailyData);
                    bundle.putString("KEY_TIMEZONE", timeZoneId);
                    bundle.putInt("KEY_OFFSET", offsetMillis);
                    bundle.putInt("KEY_BACKGROUND", WeatherBackgroundResolver.getBackgroundResource(currently.getIcon()));
                    bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.dailyListFragment.setArguments(bundle);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.dailyListFragment, true);
                }
                break;
            case R.id.tv_detail_currently:
                if (detailDialog == null) {
                    detailDialog = new WeatherDetailDialogs();
                }
                // Shows the current-conditions dialog from the stored current data and first
                // forecast day.
                detailDialog.showCurrently(getContext(), currently, offsetMillis, timeZoneId, today);
                break;
            case R.id.tv_detail_weather_detail:
                if (detailDialog == null) {
                    detailDialog = new WeatherDetailDialogs();
                }
                detailDialog.showWeatherDetail(getContext(), weatherEntity, currently, offsetMillis);
            default:
                break;
        }
    }

    /*
    *****************************
    * inits view
    *****************************
     */
    public void initViews() {

        // Must run after rootView is inflated; every lookup below reads from it.
        locationLayout = (LinearLayout) rootView.findViewById(R.id.ll_click_location);
        locationLayout.setOnClickListener(view -> mainActivity.openMyLocation());

        advancedAdsLayout = (LinearLayout) rootView.findViewById(R.id.ll_advanced_native_ads);
        nativeHomeAds = (LinearLayout) rootView.findViewById(R.id.ll_native_home_page);
        adsTwoLayout = (LinearLayout) rootView.findViewById(R.id.ll_ads_two);
        nativeAdView = (LinearLayout) rootView.findViewById(R.id.ll_native_adview);
        adViewBottom = (LinearLayout) rootView.findViewById(R.id.ll_AdView_Botton);
        bottomAdLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_adview_bottom);
        homeWeatherLayout = (LinearLayout) rootView.findViewById(R.id.ll_home_weather);
        currentlyLayout = (LinearLayout) rootView.findViewById(R.id.ll_detail_currently);
        detailLayout = (LinearLayout) rootView.findViewById(R.id.ll_detail_weather_detail);
        adsView = (RelativeLayout) rootView.findViewById(R.id.ll_adsview);
        // A new view starts with the weather layout shown and both detail blocks hidden until
        // updateUI and its posted checks decide.
        homeWeatherLayout.setVisibility(View.VISIBLE);
        currentlyLayout.setVisibility(View.GONE);
        detailLayout.setVisibility(View.GONE);


        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.red_strip);

        scrollWeather = (ScrollView) rootView.findViewById(R.id.scrollWeather);
        ll_page_adsview = (ScrollView) rootView.findViewById(R.id.scroll_page_ads);
        tv_detail_currently = (TextView) rootView.findViewById(R.id.tv_detail_currently);
        tv_detail_weather_detail = (TextView) rootView.findViewById(R.id.tv_detail_weather_detail);
        tvDate = (TextView) rootView.findViewById(R.id.tvDate);
        tvHour = (TextView) rootView.findViewById(R.id.tvHour);
        tvHourType = (TextView) rootView.findViewById(R.id.tvHourType);
        tvTemperature = (TextView) rootView.findViewById(R.id.tvTemperature);
        tvTypeTemperature = (TextView) rootView.findViewById(R.id.tvTypeTemperature);
        tvMaxTemperature = (TextView) rootView.findViewById(R.id.tvMaxTemperature);
        tvMinTemperature = (TextView) rootView.findViewById(R.id.tvMinTemperature);
        tvRainProbability = (TextView) rootView.findViewById(R.id.tv_rain_probability);
        tvWind = (TextView) rootView.findViewById(R.id.tvWind);
        tvSummary = (TextView) rootView.findViewById(R.id.tvSummary);
        ivPrecipType = (ImageView) rootView.findViewById(R.id.ivPrecipType);
        rate_image = (ImageView) rootView.findViewById(R.id.iv_rate_home);
        shareIcon = (ImageView) rootView.findViewById(R.id.iv_share_home);
        tvHunidity = (TextView) rootView.findViewById(R.id.tvHumidity);
        tvChanceOfRain = (TextView) rootView.findViewById(R.id.tv_chance_of_rain);
        tvPrecipitation = (TextView) rootView.findViewById(R.id.tvPrecipitation);
        tvWillHome = (TextView) rootView.findViewById(R.id.tvWillHome);
        tvSunrise = (TextView) rootView.findViewById(R.id.tvSunrise);
        tvDewPoint = (TextView) rootView.findViewById(R.id.tvDewPoint);
        tvCloudCover = (TextView) rootView.findViewById(R.id.tvCloudCover);
        tv_uv_index = (TextView) rootView.findViewById(R.id.tv_uv_index);
        tvPressure = (TextView) rootView.findViewById(R.id.tvPressure);
        tvSunset = (TextView) rootView.findViewById(R.id.tvSunset);
        tv_moon_phases = (TextView) rootView.findViewById(R.id.tv_moon_phases);
        ivWeatherHome = (ImageView) rootView.findViewById(R.id.ivWeatherHome);
        moon_image = (ImageView) rootView.findViewById(R.id.iv_moon_phases);
        rvDay = (RecyclerView) rootView.findViewById(R.id.rvDay);
        rvChartDaily = (RecyclerView) rootView.findViewById(R.id.rvChartDaily);
        rvHour = (RecyclerView) rootView.findViewById(R.id.rvHour);
        TextView llMoreHour = (TextView) rootView.findViewById(R.id.llMoreHour);
        TextView llMoreDay = (TextView) rootView.findViewById(R.id.llMoreDay);
        // All three bottom ad containers start hidden.
        nativeAdView.setVisibility(View.GONE);
        bottomAdLayout.setVisibility(View.GONE);
        adViewBottom.setVisibility(View.GONE);
        /*
      **************************
      * add action click for views
      *************************
       */
        llMoreHour.setOnClickListener(this);
        llMoreDay.setOnClickListener(this);
        rvHour.setOnClickListener(this);
        rvDay.setOnClickListener(this);
        tv_detail_currently.setOnClickListener(this);
        tv_detail_weather_detail.setOnClickListener(this);
        // Both scroll views start at the top, so pull-to-refresh is available at once.
        scrollWeather.fullScroll(View.FOCUS_UP);
        ll_page_adsview.fullScroll(View.FOCUS_UP);

        // Pull-to-refresh is enabled only while the weather page is scrolled to the very top, so
        // an upward scroll inside the page is not taken as a refresh. This listener stays for the
        // view's life; updateUI adds and replaces a second one.
        scrollWeather.getViewTreeObserver().addOnScrollChangedListener(() -> {
            if (scrollWeather.getScrollY() == 0) {
                swipeRefresh.setEnabled(true);
            } else {
                swipeRefresh.setEnabled(false);
            }

        });
        shareIcon.setOnClickListener(v -> ShareUtils.shareApp(getActivity()));
        rate_image.setOnClickListener(v -> AppUtils.rateApp(getContext()));
        // The ad-page layout is applied here too, so an ad address shows its page at once even
        // before setAddress runs.
        if (address != null) {
            if (address.isAdView()) {
                homeWeatherLayout.setVisibility(View.GONE);
                adsView.setVisibility(View.VISIBLE);
                ll_page_adsview.fullScroll(View.FOCUS_UP);
            }
        }
        // Reapplies the stored rate-icon state to the freshly found view.
        setRateHidden(isRate);
    }

    /**
     * Rebuilds the horizontal day list from dailyData and then the chart. Any exception, including
     * the one buildChartData throws when every day has equal rounded highs and lows, is logged so
     * the rest of updateUI still runs.
     */
    public void setupDailyList() {
        try {
            dailyAdapter = new DailyForecastAdapter(getContext(), dailyData, timeZoneId, this);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            rvDay.setLayoutManager(layoutManager);
            rvDay.setItemAnimator(new DefaultItemAnimator());
            rvDay.setAdapter(dailyAdapter);
            buildChartData();
            // On Android 7.0 and later the list gets 56dp of minimum width per day: 8 days give
            // 448dp.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                rvDay.setMinimumWidth(dailyData.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Puts the address and the load flag in the arguments; onCreateView reads the address back
     * from them.
     */
    public static HomeFragment newInstance(Address address, boolean shouldLoad) {
        HomeFragment fragment = new HomeFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("Load", shouldLoad);
        bundle.putSerializable("Address", address);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        try {
            // The rate icon starts hidden when MainActivity reports offline mode; if the context
            // is not a MainActivity, the cast failure is ignored and the flag keeps its value.
            isRate = ((MainActivity) getContext()).isOffline;
        } catch (Exception ignore) {
        }
        initViews();
        // The lock text is hidden once more than 3 addresses are saved: 4 addresses hide it, 3
        // show it.
        if (Preference.getAddressList(getContext()).size() > 3) {
            mainActivity.getLockTextView().setVisibility(View.GONE);
        } else {
            mainActivity.getLockTextView().setVisibility(View.VISIBLE);
        }
        address = (Address) getArguments().getSerializable("Address");
        // The requester is created before the pending address is replayed, because setAddress can
        // go on to requestWeatherData, which uses it.
        weatherLoader = new WeatherRequester(this);
        // A setAddress call made before the view existed runs now with the load flag it stored,
        // and overrides the address read from the arguments.
        if (pendingAddress != null) {
            Address pending = pendingAddress;
            pendingAddress = null;
            setAddress(pending, shouldLoad);
        }
        if (pendingAdUpdate) {
            pendingAdUpdate = false;
            updateAdVisibility();
        }
        return rootView;

    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        // Posted so the redraw runs after the current main-thread message; nothing is redrawn
        // until an entity has been drawn.
        new Handler().post(() -> {
            if (timeZoneId != null && weatherEntity != null) {
                if (!is12HourFormat()) {

                    // Sunrise and sunset are stored in seconds and are multiplied by 1000 to get
                    // milliseconds before the zone offset is applied.
                    tvSunrise.setText(DateFormatUtils.formatDateWithOffset(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, offsetMillis, "HH:mm"));
                    tvSunset.setText(DateFormatUtils.formatDateWithOffset(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, offsetMillis, "HH:mm"));
                } else {
                    tvSunrise.setText(DateFormatUtils.formatDateWithOffset(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, offsetMillis, "hh:mm a"));
                    tvSunset.setText(DateFormatUtils.formatDateWithOffset(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, offsetMillis, "hh:mm a"));
                }
                updateClock();
                // A new hourly adapter is built because the clock format is fixed when the adapter
                // is created.
                hourlyAdapter = new HourlyForecastAdapter(getContext(), hourlyData, offsetMillis, isFahrenheit(), is12HourFormat(), this, this);
                rvHour.setAdapter(hourlyAdapter);
                hourlyAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onRefresh() {
        // The spinner is set here; requestWeatherData stops it on the paths that do no request,
        // and onResponse or onError stop it after one.
        swipeRefresh.setRefreshing(true);
        requestWeatherData();
        mainActivity.setLocationClickable(true);
    }

    @Override
    public void onPrecipitationUnitChanged() {
        super.onPrecipitationUnitChanged();
        // The pattern shows up to six decimals and drops trailing zeros: 0.5 prints as "0.5" and 0
        // as "0".
        DecimalFormat df = new DecimalFormat("#0.######");
        // Precipitation is stored in inches; mm is the default when no unit is saved, and any
        // other saved value is shown in inches.
        if (SharedPreference.getString(getContext(), "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
            tvPrecipitation.setText(df.format(AppUtils.inchToMm(currently.getPrecipIntensity())) + " " + getContext().getString(R.string.unit_mm));
        } else {
            tvPrecipitation.setText(df.format(currently.getPrecipIntensity()) + " " + getContext().getString(R.string.unit_in));
        }

    }

    public void setAddress(Address address, boolean load) {
        // A null address is ignored. With no view yet, the address and flag are stored and
        // onCreateView replays the call.
        if (address == null) return;
        if (rootView == null) {
            pendingAddress = address;
            this.shouldLoad = load;
            return;
        }
        this.address = address;
        this.shouldLoad = load;
        boolean isAd = this.address.isAdView();
        if (Preference.getAddressList(getContext()).size() > 3) {
            mainActivity.getLockTextView().setVisibility(View.GONE);
        } else {
            mainActivity.getLockTextView().setVisibility(View.VISIBLE);
        }
        // A current-location entry without a name gets the localized current location label, so
        // the title is not empty.
        if (this.address.getFormatted_address() == null || this.address.getFormatted_address().isEmpty()) {
            if (this.address.isCurrentAddress) {
                this.address.setFormatted_address(getContext().getString(R.string.txt_current_location));
            }
        }
        if (mainActivity != null)
            mainActivity.setTitleText(this.address.getFormatted_address());
        // An ad page shows the ad layout with its fixed background and hides the activity's
        // temperature; no weather is read or requested for it.
        if (isAd) {
            homeWeatherLayout.setVisibility(View.GONE);
            adsView.setVisibility(View.VISIBLE);
            ll_page_adsview.fullScroll(View.FOCUS_UP);
            mainActivity.updateHomeImage(AppUtils.adPageBackground);
            mainActivity.setTemperatureVisible(false);
        } else {
            mainActivity.setTemperatureVisible(true);
            homeWeatherLayout.setVisibility(View.VISIBLE);
            adsView.setVisibility(View.GONE);
            // An address without geometry shows the weather layout but loads nothing.
            if (this.address != null && this.address.getGeometry() != null) {
                WeatherEntity data = ApplicationModules.getInstants().getWeatherData(getContext(), ApplicationModules.getAddressId(this.address));
                // Data cached for a place more than 5 km away (the current location after a move)
                // is not drawn; it is requested afresh.
                if (data != null && !isLocationFar(data, this.address.getGeometry())) {
                    // Data older than 30 minutes (1,800,000 ms) is still drawn at once while a new
                    // request starts: a 45-minute-old copy is drawn and refetched. A 20-minute-old
                    // copy is only drawn, because requestWeatherData skips the network below 15
                    // minutes but this branch calls it only above 30.
                    if (System.currentTimeMillis() - data.getUpdatedTime() > 30 * 60 * 1000) {
                        requestWeatherData();
                    }
                    updateUI(data);
                } else {
                    requestWeatherData();
                }
            }

        }
    }


    /**
     * Compares the point the cached forecast was fetched for with the address's point. Coordinates
     * that cannot be parsed count as near, so the cached data is then used.
     */
    private boolean isLocationFar(WeatherEntity entity, Geometry addressGeometry) {
        try {
            Location entityLoc = new Location("");
            entityLoc.setLatitude(Double.parseDouble(entity.getLatitude()));
            entityLoc.setLongitude(Double.parseDouble(entity.getLongitude()));

            Location addressLoc = new Location("");
            addressLoc.setLatitude(addressGeometry.getLocation().getLat());
            addressLoc.setLongitude(addressGeometry.getLocation().getLng());
            // Location.distanceTo gives metres along the ellipsoid, so 5000 is 5 km.
            return entityLoc.distanceTo(addressLoc) > 5000; // if distance > 5km -> return true
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onResponse(RequestType requestType, String result, String params) {
        // Logs with the address name before the null check further down, so address must already
        // be set when a response arrives.
        Log.e(HomeFragment.class.getSimpleName(), "onSuccess: " + address.getFormatted_address());
        AppUtils.dismissProgressDialog();
        swipeRefresh.setRefreshing(false);
        if (requestType.equals(RequestType.WEATHER_REQUEST)) { //request weather
            // Unparsable text gives null; the screen then keeps what it shows, but the spinner
            // still stops and the location control is made clickable again.
            WeatherEntity entityGson = AppUtils.parseWeatherEntity(result);
            if (entityGson != null) {
                // The address name and the fetch time are stamped on the entity, so later
                // staleness checks measure from this response.
                entityGson.setAddressFormatted(address.getFormatted_address());
                entityGson.setUpdatedTime(System.currentTimeMillis());
                this.updateUI(entityGson);

                if (address != null) { // store in db
                    // Checked before the save, so handleFirstWeatherData runs only when this
                    // address had no stored forecast at all.
                    boolean isDataEmpty = ApplicationModules.getInstants().getWeatherData(getContext(), ApplicationModules.getAddressId(address)) == null;
                    ApplicationModules.getInstants().saveWeatherData(getContext(), ApplicationModules.getAddressId(address), entityGson);

                    if (isDataEmpty) {
                        AppUtils.handleFirstWeatherData(getContext());
                    }
                }
            }
            swipeRefresh.setRefreshing(false);
            mainActivity.setLocationClickable(true);

        }
        // The base class handles the response after the screen and the cache are updated.
        super.onResponse(requestType, result, params);
    }


    private void updateUI(WeatherEntity object) {
        // Temperature is shown in the activity even when the object is null and nothing else is
        // drawn.
        mainActivity.setTemperatureVisible(true);
        if (object == null) {
            return;
        }
        // When the load flag is set, the whole entity is also saved to preferences under
        // KEY_ADD_DATABASE_WEATHER.
        if (shouldLoad) {
            PreferenceHelper.saveObjectSPR(object, "KEY_ADD_DATABASE_WEATHER", getContext());
        }
        DebugLog.logd("updateUI");
        weatherEntity = object;
        timeZoneId = object.getTimezone();
        try {
            // The entity's offset is in hours as text: "5.5" gives 5.5 × 3,600,000 = 19,800,000
            // ms. Text that is not a number keeps the previous offset.
            offsetMillis = (int) (Float.parseFloat(object.getOffset()) * 60 * 60 * 1000);
        } catch (NumberFormatException ignore) {
        }
        // For the current location the device zone is used, otherwise the entity's zone. Only
        // while that zone is in daylight time is the offset replaced by raw offset plus DST
        // saving: 3,600,000 + 3,600,000 = 7,200,000 ms. Outside daylight time the parsed offset
        // stays.
        if (address.isCurrentAddress) {
            int offset = TimeZone.getDefault().getRawOffset();
            if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                offset += TimeZone.getDefault().getDSTSavings();
                if (offsetMillis != offset) offsetMillis = offset;
            }
        } else {
            TimeZone timeZone = TimeZone.getTimeZone(object.getTimezone());
            int offset = timeZone.getRawOffset();
            if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                DebugLog.logd("--------\ninDaylightTime - TimeZone: " + object.getTimezone() + "\n--------");
                offset += timeZone.getDSTSavings();
                if (offsetMillis != offset) offsetMillis = offset;
            }
        }
        // New data always starts both pages scrolled to the top.
        scrollWeather.fullScroll(View.FOCUS_UP);
        ll_page_adsview.fullScroll(View.FOCUS_UP);
        currently = object.getCurrently();
        int resId = AppUtils.getWeatherIcon(currently.getIcon());
        // A summary containing "Humid" swaps the condition icon for the humidity icon; it is used
        // for both the main and the precipitation image.
        if (currently.getSummary() != null && currently.getSummary().contains("Humid")) {
            resId = R.drawable.humidity;
        }
        timeZoneId = object.getTimezone();
        tvDate.setText(DateFormatUtils.formatDateWithDay(getContext(), timeZoneId));
        tvHour.setText(DateFormatUtils.formatDateWithOffset(currently.getTime() * 1000L, offsetMillis, "HH:mm"));
        tvSummary.setText(AppUtils.translateSummary(currently.getSummary(), getContext()));
        hourlyData = object.getHourly().getData();
        dailyData = object.getDaily().getData();
        // The first daily entry is today; the min/max line, sunrise, sunset and moon phase all
        // come from it.
        today = object.getDaily().getData().get(0);
        if (!is12HourFormat()) {

            tvSunrise.setText(DateFormatUtils.formatDateWithOffset(object.getDaily().getData().get(0).getSunriseTime() * 1000L, offsetMillis, "HH:mm"));
            tvSunset.setText(DateFormatUtils.formatDateWithOffset(object.getDaily().getData().get(0).getSunsetTime() * 1000L, offsetMillis, "HH:mm"));
        } else {
            tvSunrise.setText(DateFormatUtils.formatDateWithOffset(object.getDaily().getData().get(0).getSunriseTime() * 1000L, offsetMillis, "hh:mm a"));
            tvSunset.setText(DateFormatUtils.formatDateWithOffset(object.getDaily().getData().get(0).getSunsetTime() * 1000L, offsetMillis, "hh:mm a"));
        }
        // Overwrites the hour text set above from the observation time with the live clock for the
        // same offset.
        updateClock();
        if (isFahrenheit()) {
            tvTemperature.setText(Math.round(currently.getTemperature()) + "");
            tvMinTemperature.setText(Math.round(today.getTemperatureMin()) + "");
            tvMaxTemperature.setText(Math.round(today.getTemperatureMax()) + "");
            tvTypeTemperature.setText("F");
        } else {
            if (Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature())) < 10
                    & Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                tvTemperature.setText("0" + Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature())));
            } else {
                tvTemperature.setText(Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
            }
            tvMinTemperature.setText(Math.round(AppUtils.fahrenheitToCelsius(today.getTemperatureMin())) + "");
            tvMaxTemperature.setText(Math.round(AppUtils.fahrenheitToCelsius(today.getTemperatureMax())) + "");
            tvTypeTemperature.setText("C");
        }
        // Cloud cover and humidity are fractions: 0.43 shows as 43%.
        tvCloudCover.setText(Math.round(currently.getCloudCover() * 100.0) + "%");
        ivWeatherHome.setImageResource(resId);
        tvHunidity.setText(Math.round(currently.getHumidity() * 100.0) + "%");
        try {
            // A missing or non-numeric moon phase leaves the moon row empty instead of failing the
            // whole update.
            tv_moon_phases.setText(AppUtils.getMoonPhaseName(Double.parseDouble(object.getDaily().getData().get(0).getMoonPhase()), getContext()));
            moon_image.setImageResource(AppUtils.getMoonPhaseIcon(Double.parseDouble(object.getDaily().getData().get(0).getMoonPhase())));
        } catch (NumberFormatException | NullPointerException ignore) {
        }
        // The UV number is cut to a whole number, while the description gets the unrounded value:
        // 5.8 shows as "5 (…)" with the description for 5.8.
        int uvIndex = (int) currently.getUvIndex();
        String uvText = AppUtils.getUvDescription(getContext(), currently.getUvIndex());
        tv_uv_index.setText(uvIndex + " (" + uvText + ")");
        StringBuilder rain = new StringBuilder();
        // Builds "(type) NN%": a probability text of "0.3" gives 30, a null probability gives 0,
        // and non-numeric text gives 0 as well.
        rain.append("(").append(AppUtils.getPrecipTypeText(getContext(), currently.getPrecipType())).append(")");
        try {
            rain.append(" ").append((int) (100 * Float.parseFloat(currently.getPrecipProbability() != null ? currently.getPrecipProbability() : "0")));
        } catch (NumberFormatException ignore) {
            rain.append(" 0");
        }
        rain.append("%");
        // The same rain text goes to the detail row and to the current-conditions line.
        tvChanceOfRain.setText(rain.toString().trim());
        tvRainProbability.setText(rain.toString().trim());
        DecimalFormat df = new DecimalFormat("#0.######");
        if (isFahrenheit()) {
            tvDewPoint.setText(Math.round(currently.getDewPoint())+"");
            tvWillHome.setText(Math.round(currently.getApparentTemperature())+"");
        } else {
            tvDewPoint.setText(Math.round(AppUtils.fahrenheitToCelsius(currently.getDewPoint()))+"");
            tvWillHome.setText(Math.round(AppUtils.fahrenheitToCelsius(currently.getApparentTemperature()))+"");
        }
        updateWindText();
        if (SharedPreference.getString(getContext(), "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
            tvPrecipitation.setText(df.format(AppUtils.inchToMm(currently.getPrecipIntensity())) + " " + getContext().getString(R.string.unit_mm));
        } else {
            tvPrecipitation.setText(df.format(currently.getPrecipIntensity()) + " " + getContext().getString(R.string.unit_in));
        }
        tvPressure.setText(AppUtils.formatPressure(getContext(), currently.getPressure()));
        // A new adapter and layout manager are set on each update so the hourly list carries the
        // new entries, offset, unit and clock format.
        hourlyAdapter = new HourlyForecastAdapter(getContext(), hourlyData, offsetMillis, isFahrenheit(), is12HourFormat(), this, this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        rvHour.setLayoutManager(layoutManager);
        rvHour.setItemAnimator(new DefaultItemAnimator());
        rvHour.setAdapter(hourlyAdapter);
        hourlyAdapter.notifyDataSetChanged();
        setupDailyList();
        ivPrecipType.setImageResource(resId);
        // The activity background follows the current condition icon.
        mainActivity.updateHomeImage(WeatherBackgroundResolver.getBackgroundResource(currently.getIcon()));

        // The listener of the previous update is removed so they do not pile up.
        scrollWeather.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        // Enables pull-to-refresh only at the top of the weather page, the same rule as the
        // listener from initViews.
        scrollListener = new ViewTreeObserver.OnScrollChangedListener() {

            @Override
            public void onScrollChanged() {
                if (scrollWeather.getScrollY() == 0) {
                    swipeRefresh.setEnabled(true);
                } else {
                    swipeRefresh.setEnabled(false);
                }

            }
        };
        scrollWeather.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        // Posted so the visibility checks see the texts set above; the current block shows if the
        // summary, wind or rain line has content.
        tvSummary.post(() -> {
            if (AppUtils.hasContent(tvSummary)
                    || AppUtils.hasContent(tvWind)
                    || AppUtils.hasContent(tvRainProbability)) {
                currentlyLayout.setVisibility(View.VISIBLE);
            } else {
                currentlyLayout.setVisibility(View.GONE);
            }
        });
        updateDetailVisibility();
        scrollHourlyToStart();
    }
    /**
     * Puts the built items into a horizontal list; on Android 7.0 and later its minimum width
     * matches the day list, 56dp per day, so both scroll as rows of the same width.
     */
    public void setupChart(ArrayList<ChartItem> results) {
        ChartAdapter chartAdapter = new ChartAdapter(getContext(), results);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        rvChartDaily.setLayoutManager(layoutManager);
        rvChartDaily.setItemAnimator(new DefaultItemAnimator());
        rvChartDaily.setAdapter(chartAdapter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            rvChartDaily.setMinimumWidth(dailyData.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
        }
    }

    @Override
    public void onError(RequestType requestType, int code, String msg) {
        // Every error closes the progress dialog and stops the spinner, whatever the request type.
        AppUtils.dismissProgressDialog();
        swipeRefresh.setRefreshing(false);
        Log.e(HomeFragment.class.getSimpleName(), "onError: " + address.getFormatted_address());
        if (requestType.equals(RequestType.WEATHER_REQUEST)) { //weather request
            mainActivity.setLocationClickable(true);
            swipeRefresh.setRefreshing(false);
            // The requester reports failures with an empty message; the saved forecast stays shown.
            showToast(msg.isEmpty() ? getContext().getString(R.string.msg_forecast_not_updated) : msg);
        }

        // If nothing is on screen yet, the cached forecast for this address is drawn whatever its
        // age or distance, so a failed request still leaves data to show.
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            double longitude = address.getGeometry().getLocation().getLng();
            double latitude = address.getGeometry().getLocation().getLat();

            WeatherEntity data = ApplicationModules.getInstants().getWeatherData(getContext(), ApplicationModules.getAddressId(address));
            if (data != null && weatherEntity == null) {
                this.updateUI(data);
            }
        }

        // The base class handles the error after the screen has been restored.
        super.onError(requestType, code, msg);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        // A transport error from Volley stops the refresh spinner once the base class has handled
        // it.
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onItemClick(View v, int position, boolean isLongClick) {
        // Only taps on a day's weekday label open a screen; the position indexes the entity's
        // daily entries.
        if (v.getId() == R.id.tv_day_of_week) {
            try {
                if (weatherEntity != null) {
                    String address = this.address.getFormatted_address();
                    double latitude = this.address.getGeometry().getLocation().getLat();
                    double longtitude = this.address.getGeometry().getLocation().getLng();
                    long time = weatherEntity.getDaily().getData().get(position).getTime();
                    // Opens the hourly screen for that day with the address name, zone and
                    // coordinates. A current-location address is flagged so that screen follows
                    // the current location as well. Any exception, such as a missing geometry, is
                    // logged and no screen opens.
                    mainActivity.weatherFragment = HourlyWeatherFragment.newInstance(address, timeZoneId, latitude, longtitude, time);
                    if (this.address.isCurrentAddress) {
                        mainActivity.weatherFragment.setUseCurrentAddress(true);
                    }
                    mainActivity.weatherFragment.setDayData(weatherEntity.getDaily().getData().get(position));
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.weatherFragment, true);
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    @Override
    public void onViewClick(View view, boolean state) {

    }

}
