/*
 * Shows a list of daily forecasts passed in through fragment arguments, under a toolbar that
 * becomes the host activity's action bar. onCreateView inflates the layout and runs initViews.
 * initViews finds the views, loads the bottom banner, reads the days, offset, time zone and
 * address from the arguments, and binds a daily WeatherDetailAdapter. The adapter captures the
 * unit settings when it is built, so a unit change builds a new adapter over the same dayItems
 * list.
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
import com.weather.radar.forecast.localdaily.util.ads.AdLoader;

import java.util.ArrayList;

public class DailyListFragment extends BaseFragment {
    private View rootView;
    private ListView listView;
    private Toolbar toolbar;
    private TextView addressText;
    private ArrayList<Object> dayItems = new ArrayList<>();
    private ArrayList<DataDay> days = new ArrayList<>();
    private WeatherDetailAdapter adapter;
    private int offset = 0;
    private String timeZone;
    private LinearLayout bottomBanner;
    private ImageView darkBackground;
    private String addressName;

    /**
     * Refills dayItems in place from days, so the list handed to the adapter keeps its identity
     * and holds only the current day objects.
     */
    private void updateDayItems() {
        dayItems.clear();
        dayItems.addAll(days);
    }

    private void initViews() {
        toolbar = rootView.findViewById(R.id.toolbar_daily);
        addressText = rootView.findViewById(R.id.tv_address_name);
        listView = rootView.findViewById(R.id.lvDay);
        bottomBanner = rootView.findViewById(R.id.ll_banner_bottom);
        darkBackground = rootView.findViewById(R.id.iv_dark_background);

        // The host must be an AppCompatActivity, because getContext() is cast to one to install
        // the toolbar with an up arrow.
        AppCompatActivity activity = (AppCompatActivity) getContext();
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Runs after findViewById so bottomBanner is already set when the banner loads.
        applyBannerTheme();
        Bundle data = getArguments();

        // Keys must match the ones the caller used; a missing KEY_OFFSET gives 0, as Bundle.getInt
        // does.
        days = (ArrayList<DataDay>) data.getSerializable("KEY_DAY");
        offset = data.getInt("KEY_OFFSET");
        timeZone = data.getString("KEY_TIMEZONE");
        addressName = data.getString("KEY_ADDRESS_NAME");
        addressText.setText(addressName);

        updateDayItems();
        // The hourly list is null because this screen is daily only; isFahrenheit() and
        // is12HourFormat() are read now and fixed into this adapter.
        adapter = new WeatherDetailAdapter(getActivity(), null, dayItems, timeZone, offset, Constants.TYPE_DAILY, isFahrenheit(), is12HourFormat());
        listView.setAdapter(adapter);
        // With no days, the list is hidden and the host activity's home image is switched to the
        // search-location background.
        if (dayItems.size() == 0) {
            listView.setVisibility(View.GONE);
            mainActivity.updateHomeImage(R.drawable.bg_search_location);
        } else {
            listView.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();

        updateDarkBackground();
    }

    public DailyListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_day, container, false);
        // Incremented on every view creation, so coming back to this screen counts again.
        AdConfig.creationCount++;
        initViews();
        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onWindSpeedUnitChanged() {
        super.onWindSpeedUnitChanged();
        adapter = new WeatherDetailAdapter(getActivity(), null, dayItems, timeZone, offset, Constants.TYPE_DAILY, isFahrenheit(), is12HourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        // Same rebuild as in onWindSpeedUnitChanged.
        adapter = new WeatherDetailAdapter(getActivity(), null, dayItems, timeZone, offset, Constants.TYPE_DAILY, isFahrenheit(), is12HourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    public void applyBannerTheme() {
        AdLoader.loadBanner(bottomBanner, AdConfig.listBannerId);

    }

    public void updateDarkBackground() {
        // The preference defaults to false, so the dark background stays hidden until it is set.
        if (!SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false)) {
            darkBackground.setVisibility(View.GONE);
        } else {
            darkBackground.setVisibility(View.VISIBLE);
        }
    }
}
