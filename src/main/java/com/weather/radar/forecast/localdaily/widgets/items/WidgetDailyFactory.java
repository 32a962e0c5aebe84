/*
 * Supplies the rows of the daily forecast widget's collection view. For one app widget it picks an
 * address, reads that address's stored weather, and turns one page of daily entries into row
 * layouts. onCreate and onDataSetChanged both run loadItems, which fills dailyItems, timeZoneId
 * and addressName; getViewAt then reads those fields to build each row. A page-advance request
 * arrives as this widget's id in a shared set in WidgetPrefs, and onDataSetChanged consumes it
 * before reloading. Temperatures are kept as stored and converted to Celsius only when a row is
 * built.
 */
package com.weather.radar.forecast.localdaily.widgets.items;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.weather.radar.forecast.localdaily.R;
import com.weather.radar.forecast.localdaily.database.ApplicationModules;
import com.weather.radar.forecast.localdaily.database.PreferenceHelper;
import com.weather.radar.forecast.localdaily.util.AppUtils;
import com.weather.radar.forecast.localdaily.util.DateFormatUtils;
import com.weather.radar.forecast.localdaily.util.LocaleHelper;
import com.weather.radar.forecast.localdaily.models.Location.Address;
import com.weather.radar.forecast.localdaily.models.weather.DataDay;
import com.weather.radar.forecast.localdaily.models.weather.WeatherEntity;
import com.weather.radar.forecast.localdaily.widgets.WidgetAddressNavigator;
import com.weather.radar.forecast.localdaily.widgets.WidgetPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class WidgetDailyFactory implements RemoteViewsService.RemoteViewsFactory {
    private Context context;
    private int appWidgetId;
    private WidgetAddressNavigator addressLoader;
    /**
     * Rebuilt in place by loadItems. When no address or weather is available it holds null
     * entries, and getViewAt shows those as dashes.
     */
    private volatile List<WidgetItem> dailyItems = new ArrayList<>();
    private volatile String addressId = "";
    private volatile String addressName = "";
    /**
     * Holds the default zone's display name until loadItems replaces it with the forecast's own
     * time zone. If a later load finds no weather, the last value stays.
     */
    private volatile String timeZoneId = TimeZone.getDefault().getDisplayName();
    /**
     * Either "C" or "F". It is re-read from preferences on each data-set change, so a unit switch
     * shows on the next refresh.
     */
    private volatile String temperatureUnit = "C";
    /**
     * Five-day page now shown. A click key advances it. It resets on an address change or when
     * no data is loaded.
     */
    private int pageIndex = 0;

    public WidgetDailyFactory(Context context, Intent intent) {
        this.context = context;
        this.appWidgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
        );
        // The stored address id gives the first loadItems something to compare against; a
        // different id resets the page to 0.
        addressId = WidgetPrefs.getAddressId(this.context, this.appWidgetId);
        // The preference is stored as a string, so any value other than "true" (in any case) means
        // Celsius.
        boolean fTemp = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE_F", context));
        temperatureUnit = (fTemp) ? "F" : "C";
        addressLoader = new WidgetAddressNavigator();
    }

    @Override
    public void onCreate() {
        loadItems();
    }

    @Override
    public void onDataSetChanged() {
        boolean fTemp = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE_F", context));
        temperatureUnit = (fTemp) ? "F" : "C";
        String widgetId = String.valueOf(appWidgetId);
        // The id is removed before pageIndex is incremented, so one request advances one page and
        // is not seen again on a later refresh.
        if (WidgetPrefs.dailyNextPageWidgetIds.contains(widgetId)) {
            WidgetPrefs.dailyNextPageWidgetIds.remove(widgetId);
            pageIndex++;
        }
        loadItems();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        // Always five rows. Positions without a loaded item keep the layout's default content.
        return 5;
    }

    @Override
    public RemoteViews getViewAt(int i) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_daily_item);

        if (WidgetPrefs.isLargeResolution(context)) {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_daily_item_s8);
        }

        // Skips binding for positions past the end of the list, which happens when fewer entries
        // were loaded than the row count.
        if (i <= dailyItems.size() - 1) {
            WidgetItem dailyItem = dailyItems.get(i);
            if (dailyItem != null) {
                remoteViews.setTextViewText(R.id.tv_day_item_widget_hourly, DateFormatUtils.formatDateInZoneWithPattern(dailyItem.time, timeZoneId, "EEE"));
                remoteViews.setImageViewResource(R.id.iv_summary_item_widget_hourly, AppUtils.getWeatherIconRes(dailyItem.summary, dailyItem.icon, true));

                // Only Celsius passes through fahrenheitToCelsius; in F mode the stored value is
                // rounded as is.
                if (temperatureUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(dailyItem.temperatureMax))));
                    remoteViews.setTextViewText(R.id.tv_temp_min_item_widget_hourly, String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(dailyItem.temperatureMin))));
                } else {
                    remoteViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(dailyItem.temperatureMax)));
                    remoteViews.setTextViewText(R.id.tv_temp_min_item_widget_hourly, String.valueOf(Math.round(dailyItem.temperatureMin)));
                }
            } else {
                remoteViews.setTextViewText(R.id.tv_day_item_widget_hourly, "--");
                remoteViews.setImageViewBitmap(R.id.iv_summary_item_widget_hourly, null);
                remoteViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, "--");
                remoteViews.setTextViewText(R.id.tv_temp_min_item_widget_hourly, "--");
            }
        }

        // Every row, placeholders included, carries the address name and id. These extras are
        // merged into the collection's pending intent template when the row is tapped.
        Intent fillInIntent = new Intent();
        fillInIntent.putExtra("ADDRESS_NAME", addressName);
        fillInIntent.putExtra("ADDRESS_ID", addressId);
        remoteViews.setOnClickFillInIntent(R.id.ll_item_widget_hourly, fillInIntent);

        return remoteViews;
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    private WidgetItem toDailyItem(DataDay day) {
        WidgetItem dailyItem = new WidgetItem();
        dailyItem.icon = day.getIcon();
        dailyItem.summary = day.getSummary();
        // Multiplied as a long so a large time value can't overflow int arithmetic. The result is
        // the value passed to the date formatter in getViewAt.
        dailyItem.time = day.getTime() * 1000L;
        dailyItem.temperatureMin = day.getTemperatureMin();
        dailyItem.temperatureMax = day.getTemperatureMax();
        return dailyItem;
    }

    private void loadItems() {
        LocaleHelper.updateLocale(context);

        int addressPosition = WidgetPrefs.getAddressPosition(context, appWidgetId);
        Address address = addressLoader.selectAddress(context, addressPosition, appWidgetId);
        // Clearing first means a load without data leaves only placeholders, never rows from the
        // previous address.
        dailyItems.clear();
        List<WidgetItem> items = new ArrayList<>();
        if (address != null) {
            String addressId = ApplicationModules.getAddressId(address);
            // Switching to another address starts again at its first page.
            if (!this.addressId.equals(addressId)) pageIndex = 0;
            this.addressId = addressId;

            WeatherEntity weatherData = ApplicationModules.getInstants().getWeatherData(context, ApplicationModules.getAddressId(address));
            if (weatherData != null) {
                timeZoneId = weatherData.getTimezone();
                // Name and time zone update only when weather exists. Otherwise both still
                // describe the last address that had data.
                addressName = address.getFormatted_address();

                // Pages through the forecast five days at a time, wrapping back to the first page
                if ((pageIndex - 1) * 5 >= weatherData.getDaily().getData().size() || pageIndex * 5 >= weatherData.getDaily().getData().size())
                    pageIndex = 0;

                // With 8 days: page 0 gives start 0, end 5, indices 0..5. Page 1 gives end 10,
                // diff 10-8=2, start 3, indices 3..7. Page 2 resets to 0. With fewer than five
                // days the start stays at 0.
                int startIndex = pageIndex * 5;
                int endIndex = (pageIndex + 1) * 5;
                if (endIndex >= weatherData.getDaily().getData().size()) {
                    int diff = endIndex - weatherData.getDaily().getData().size();
                    startIndex = Math.max(0, startIndex - diff);
                }

                for (int j = startIndex; j <= endIndex; j++) {
                    if (j < weatherData.getDaily().getData().size())
                        items.add(toDailyItem(weatherData.getDaily().getData().get(j)));
                }
            } else {
                // There is no weather for this address, so the page resets and the rows show
                // dashes.
                fillPlaceholders();
            }
        } else {
            fillPlaceholders();
        }

        // This list is empty when placeholders were added, so dailyItems then holds only nulls.
        dailyItems.addAll(items);
    }

    public void fillPlaceholders() {
        // Resetting here makes the next successful load start at the first page.
        pageIndex = 0;

        for (int j = 0; j <= 5; j++) {
            dailyItems.add(null);
        }
    }
}
