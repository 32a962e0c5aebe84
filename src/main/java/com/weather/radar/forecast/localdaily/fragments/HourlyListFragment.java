/*
 * Shows the hourly forecast list from fragment arguments and takes the moon phase from the first
 * entry of the daily list. onCreateView inflates the layout and calls initViews. initViews makes
 * the toolbar the host's action bar, loads the bottom banner, copies the hourly data into
 * hourlyItems and binds an hourly WeatherDetailAdapter. A change to the time format, wind speed
 * unit or temperature unit rebuilds the adapter over the same lists, because the adapter captures
 * those settings when it is constructed.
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

import com.utility.SharedPreference;
import com.weather.radar.forecast.localdaily.R;
import com.weather.radar.forecast.localdaily.adapters.WeatherDetailAdapter;
import com.weather.radar.forecast.localdaily.analytics.AdConfig;
import com.weather.radar.forecast.localdaily.constants.Constants;
import com.weather.radar.forecast.localdaily.models.weather.DataDay;
import com.weather.radar.forecast.localdaily.models.weather.DataHour;
import com.weather.radar.forecast.localdaily.util.ads.AdLoader;

import java.util.ArrayList;

public class HourlyListFragment extends BaseFragment {

    private View rootView;
    private ListView listView;
    private TextView addressText;
    private TextView timeText;
    private Toolbar toolbar;
    /**
     * Backing list for the adapter; updateHourlyItems refills it in place from hourlyData.
     */
    private ArrayList<Object> hourlyItems = new ArrayList<>();
    /**
     * Taken as it is from the KEY_DAY argument; element 0 must be a DataDay, because its moon
     * phase is read on every adapter build.
     */
    private ArrayList<Object> dayItems = new ArrayList<>();
    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    private String timeZone;
    private int offset = 0;
    private WeatherDetailAdapter adapter;
    private ImageView darkBackground;
    private LinearLayout bottomBanner;
    private String addressName;

    private void updateHourlyItems() {
        // A missing KEY_HOURLY argument leaves hourlyData null; returning here keeps hourlyItems
        // empty, and an empty hourlyItems hides the list later.
        if (hourlyData == null) {
            return;
        }
        hourlyItems.clear();
        hourlyItems.addAll(hourlyData);
    }

    private void initViews() {
        toolbar = rootView.findViewById(R.id.toolbar_hourly);
        addressText = rootView.findViewById(R.id.tv_address_name);
        timeText = rootView.findViewById(R.id.tv_hourly_time);
        listView = rootView.findViewById(R.id.lvHour);
        bottomBanner = rootView.findViewById(R.id.ll_banner_bottom);
        darkBackground = rootView.findViewById(R.id.iv_dark_background);

        // The host must be an AppCompatActivity for this cast and the action bar calls that
        // follow.
        AppCompatActivity activity = (AppCompatActivity) getContext();
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
        applyBannerTheme();

        Bundle data = getArguments();
        // Both lists are read before updateHourlyItems, so hourlyItems reflects these arguments
        // when the adapter is created.
        hourlyData = (ArrayList<DataHour>) data.getSerializable("KEY_HOURLY");
        dayItems = (ArrayList<Object>) data.getSerializable("KEY_DAY");
        updateHourlyItems();
        timeZone = data.getString("KEY_TIMEZONE");
        offset = data.getInt("KEY_OFFSET");
        addressName = data.getString("KEY_ADDRESS_NAME");
        addressText.setText(addressName);
        // The title is the plain hourly heading with no date appended.
        timeText.setText(getContext().getString(R.string.title_hourly_weather));
        adapter = new WeatherDetailAdapter(getActivity(), hourlyItems, dayItems, timeZone, offset, Constants.TYPE_HOURLY, isFahrenheit(), is12HourFormat());
        // Throws if dayItems is null or empty, so the caller must pass at least one day; with a
        // list of [today, tomorrow], today's moon phase goes to the adapter.
        adapter.setMoonPhase(((DataDay) dayItems.get(0)).getMoonPhase());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Visibility is set after binding; an empty list is hidden and the host's home image is
        // replaced with the search-location background.
        if (hourlyItems.size() == 0) {
            listView.setVisibility(View.GONE);
            mainActivity.updateHomeImage(R.drawable.bg_search_location);
        } else {
            listView.setVisibility(View.VISIBLE);
        }

        updateDarkBackground();

    }

    public HourlyListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
        AdConfig.creationCount++;
        initViews();
        return rootView;
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        // The new adapter picks up the current is12HourFormat() and unit settings, and the moon
        // phase must be set again because it was set on the old adapter instance.
        adapter = new WeatherDetailAdapter(getActivity(), hourlyItems, dayItems, timeZone, offset, Constants.TYPE_HOURLY, isFahrenheit(), is12HourFormat());
        adapter.setMoonPhase(((DataDay) dayItems.get(0)).getMoonPhase());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onWindSpeedUnitChanged() {
        super.onWindSpeedUnitChanged();
        adapter = new WeatherDetailAdapter(getActivity(), hourlyItems, dayItems, timeZone, offset, Constants.TYPE_HOURLY, isFahrenheit(), is12HourFormat());
        adapter.setMoonPhase(((DataDay) dayItems.get(0)).getMoonPhase());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        adapter = new WeatherDetailAdapter(getActivity(), hourlyItems, dayItems, timeZone, offset, Constants.TYPE_HOURLY, isFahrenheit(), is12HourFormat());
        adapter.setMoonPhase(((DataDay) dayItems.get(0)).getMoonPhase());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Called from initViews right after the views are found, because it needs bottomBanner.
     */
    public void applyBannerTheme() {
        AdLoader.loadBanner(bottomBanner, AdConfig.listBannerId);

    }

    public void updateDarkBackground() {
        // Defaults to false, so the dark background is hidden unless the preference was set.
        if (!SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false)) {
            darkBackground.setVisibility(View.GONE);
        } else {
            darkBackground.setVisibility(View.VISIBLE);
        }
    }


}
