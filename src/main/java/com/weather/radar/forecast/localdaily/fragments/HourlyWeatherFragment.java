/*
 * Loads and shows the hourly forecast for one place and one day, from a local cache or from the
 * network. onCreate reads the address, coordinates and time from the arguments and creates the
 * WeatherRequester. onCreateView builds the views only when an address was given, then calls
 * loadWeather. loadWeather shows a fresh cached entry or starts a request, and its reply reaches
 * onResponse, which parses, shows and stores it. showWeather turns the entity's hour offset into
 * milliseconds, fills hourlyItems and binds an hourly WeatherDetailAdapter. The loading flag lets
 * updateBanner decide on the empty-state banner.
 */
package com.weather.radar.forecast.localdaily.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.radar.forecast.localdaily.R;
import com.weather.radar.forecast.localdaily.adapters.WeatherDetailAdapter;
import com.weather.radar.forecast.localdaily.analytics.AdConfig;
import com.weather.radar.forecast.localdaily.constants.Constants;
import com.weather.radar.forecast.localdaily.database.ApplicationModules;
import com.weather.radar.forecast.localdaily.models.weather.DataDay;
import com.weather.radar.forecast.localdaily.models.weather.DataHour;
import com.weather.radar.forecast.localdaily.models.weather.WeatherEntity;
import com.weather.radar.forecast.localdaily.network.RequestType;
import com.weather.radar.forecast.localdaily.network.WeatherRequester;
import com.weather.radar.forecast.localdaily.util.AppUtils;
import com.weather.radar.forecast.localdaily.util.DateFormatUtils;
import com.weather.radar.forecast.localdaily.util.ads.AdLoader;

import java.util.ArrayList;
import java.util.List;

public class HourlyWeatherFragment extends BaseFragment {
    private View rootView;
    private String addressName;
    private double latitude;
    private double longitude;
    private long time;
    private WeatherDetailAdapter adapter;
    private View progressBar;
    private TextView addressText;
    private TextView timeText;
    private ListView hourList;
    private Toolbar toolbar;
    private WeatherRequester loader;
    /**
     * Backing list for the adapter; setHourlyItems refills it and updateBanner reads it to detect
     * an empty result.
     */
    private ArrayList<Object> hourlyItems = new ArrayList<>();
    /**
     * Starts at 0 and only showWeather changes it, so the first title set in initViews is
     * formatted with no offset.
     */
    private int offsetMillis = 0;
    private LinearLayout bottomBanner;
    private LinearLayout emptyBanner;
    private boolean useCurrentAddress = false;
    private ImageView darkBackground;
    /**
     * Set false by a cache hit, by showWeather and by onResponse; with no network it stays true,
     * so the empty-area banner is not loaded.
     */
    private boolean loading = true;

    private void initViews() {
        progressBar = rootView.findViewById(R.id.progressBar);
        toolbar = rootView.findViewById(R.id.toolbar_hourly);
        addressText = rootView.findViewById(R.id.tv_address_name);
        timeText = rootView.findViewById(R.id.tv_hourly_time);
        hourList = rootView.findViewById(R.id.lvHour);
        bottomBanner = rootView.findViewById(R.id.ll_banner_bottom);
        emptyBanner = rootView.findViewById(R.id.ll_banner_empty);
        darkBackground = rootView.findViewById(R.id.iv_dark_background);


        // loading is still true at this point, so only the bottom banner loads.
        updateBanner();
        progressBar.setVisibility(View.VISIBLE);
        addressText.setText(addressName);
        // Provisional title formatted while offsetMillis is still 0; showWeather rewrites it once
        // the entity's offset is known.
        timeText.setText(getContext().getString(R.string.title_hourly_weather) + " " + DateFormatUtils.formatDateWithOffset(time * 1000, offsetMillis, AppUtils.getTimePattern(getContext())));
        AppCompatActivity activity = (AppCompatActivity) getContext();
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setDisplayShowHomeEnabled(true);

        updateDarkBackground();
    }

    /**
     * Optional; when it is set before showWeather runs, its moon phase is passed to the adapter.
     */
    private DataDay dayData;

    public void setDayData(DataDay day) {
        this.dayData = day;
    }

    public HourlyWeatherFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        // Without the address_name key nothing is read and loader stays null; onCreateView then
        // defers to the base class, so loadWeather never runs with a null loader.
        if (arg != null && arg.containsKey("address_name")) {
            addressName = arg.getString("address_name");
            latitude = arg.getDouble("latitude");
            longitude = arg.getDouble("longitude");
            time = arg.getLong("time");
            loader = new WeatherRequester(this);

            DebugLog.loge("address_name: " + addressName);
        }
    }

    /**
     * Must be called before the view is created, because loadWeather runs from onCreateView and
     * picks its cache key from this flag.
     */
    public void setUseCurrentAddress(boolean useCurrentAddress) {
        this.useCurrentAddress = useCurrentAddress;
    }

    public void loadWeather() {
        String address = addressName;
        if (useCurrentAddress) {
            // The same key is used when onResponse saves, so a current-location lookup finds the
            // entry stored for it.
            address = "CURRENT_ADDRESS";
        }
        // Looked up by day time and key; an entry updated 10 minutes ago is 600,000 ms old, below
        // the 1,800,000 ms limit, so it is shown without a request.
        WeatherEntity weatherEntity = ApplicationModules.getInstants().getHourlyWeatherData(getContext(), time, address);
        // Cached data younger than 30 minutes is shown without a new request
        if (weatherEntity != null && System.currentTimeMillis() - weatherEntity.getUpdatedTime() < 30 * 60 * 1000) {
            loading = false;
            progressBar.setVisibility(View.GONE);
            showWeather(weatherEntity);
        } else {
            // When the entry is stale or absent and there is no network, the code only hides the
            // spinner and shows a toast; nothing is displayed.
            if (!UtilsLib.isNetworkConnect(getContext())) {
                UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
                progressBar.setVisibility(View.GONE);
            } else {
                // The reply comes back through onResponse or onError.
                loader.requestWeatherHourly(getContext(), latitude, longitude, time);
            }
        }
    }

    public void updateBanner() {
        AdLoader.loadBanner(bottomBanner, AdConfig.listBannerId);

        // The bottom banner loads on every call; the empty-area banner loads only once loading has
        // ended with no hourly rows.
        if (!loading && hourlyItems.isEmpty()) {
            AdLoader.loadBanner(emptyBanner, AdConfig.listBannerId);
        }

    }

    public void updateDarkBackground() {
        if (!SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false)) {
            darkBackground.setVisibility(View.GONE);
        } else {
            darkBackground.setVisibility(View.VISIBLE);
        }
    }

    /**
     * onCreate(...) reads these arguments back under the same keys. "time" is in seconds because it is
     * multiplied by 1000 before formatting.
     */
    public static HourlyWeatherFragment newInstance(String addressName, String timeZone, double latitude, double longitude, long time) {
        Bundle args = new Bundle();
        DebugLog.loge("address_name: " + addressName);
        args.putString("address_name", addressName);
        args.putString("timeZone", timeZone);
        args.putDouble("latitude", latitude);
        args.putDouble("longitude", longitude);
        args.putLong("time", time);
        HourlyWeatherFragment fragment = new HourlyWeatherFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // addressName is non-null only when onCreate found address_name in the arguments.
        if (addressName != null) {
            rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
            initViews();
            loadWeather();
            return rootView;
        } else {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }

    private void setHourlyItems(List<DataHour> hourData) {
        if (hourData != null) {
            hourlyItems.clear();
            hourlyItems.addAll(hourData);
        }
    }

    public void showWeather(WeatherEntity weatherEntity) {
        loading = false;
        if (weatherEntity != null) {
            // For an offset string of "5.5", 5.5 × 3,600,000 gives 19,800,000 ms; a non-numeric
            // string leaves the previous offsetMillis in place.
            try {
                // Offset is given in hours
                offsetMillis = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException ignored) {
            }
            // Replaces the provisional title with one formatted using the parsed offset.
            timeText.setText(getContext().getString(R.string.title_hourly_weather) + " " + DateFormatUtils.formatDateForContext(getActivity(), time * 1000, offsetMillis));

            // A null hourly data list leaves hourlyItems holding whatever it held before.
            setHourlyItems(weatherEntity.getHourly().getData());

            // No daily list is given, and the time zone comes from the entity itself.
            adapter = new WeatherDetailAdapter(getActivity(), hourlyItems, null, weatherEntity.getTimezone(), offsetMillis, Constants.TYPE_HOURLY, isFahrenheit(), is12HourFormat());
            if (dayData != null) {
                adapter.setMoonPhase(dayData.getMoonPhase());
            }
            hourList.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            // An empty result hides the list, swaps the home image and calls updateBanner again,
            // which now loads the empty-area banner because loading is false.
            if (hourlyItems.size() == 0) {
                hourList.setVisibility(View.GONE);
                mainActivity.updateHomeImage(R.drawable.bg_search_location);

                updateBanner();
            } else {
                hourList.setVisibility(View.VISIBLE);
            }

        }

    }

    @Override
    public void onResponse(RequestType type, String response, String address) {
        super.onResponse(type, response, address);
        // The spinner is hidden and loading is cleared for every response type, before the type is
        // checked.
        progressBar.setVisibility(View.GONE);
        loading = false;
        if (type.equals(RequestType.WEATHER_REQUEST_HOURLY)) {
            WeatherEntity weatherEntity = AppUtils.parseWeather(response);
            if (weatherEntity != null) {
                try {
                    // A parsed entity without current conditions is neither shown nor cached.
                    if (weatherEntity.getCurrently() == null)
                        return;
                    // Shown before saving, so an exception while saving is logged by the catch
                    // below without undoing the display.
                    showWeather(weatherEntity);

                    String key = addressName;
                    if (useCurrentAddress) {
                        key = "CURRENT_ADDRESS";
                    }
                    // Stored with the address reported back by the request and under the same key
                    // loadWeather uses for its lookup.
                    ApplicationModules.getInstants().saveHourlyWeatherData(getContext(), address, key, weatherEntity);


                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            }
        }
    }

    @Override
    public void onError(RequestType type, int responseCode, String message) {
        super.onError(type, responseCode, message);
        // On failure only the spinner is hidden; loading keeps its value and nothing is shown.
        progressBar.setVisibility(View.GONE);
    }
}
