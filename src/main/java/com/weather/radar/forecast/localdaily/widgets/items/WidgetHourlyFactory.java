/*
 * Supplies the rows of the hourly forecast widget's collection view. For one app widget it picks
 * an address, reads that address's stored weather, and turns one page of hourly entries into row
 * layouts showing a time, an icon and a temperature. onCreate and onDataSetChanged both run
 * loadItems, which fills hourlyItems, utcOffsetMillis and addressName; getViewAt reads those
 * fields together with the unit and clock settings. A page-advance request arrives as this
 * widget's id in a shared set in WidgetPrefs, and onDataSetChanged consumes it before reloading.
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
import com.weather.radar.forecast.localdaily.models.weather.DataHour;
import com.weather.radar.forecast.localdaily.models.weather.WeatherEntity;
import com.weather.radar.forecast.localdaily.widgets.WidgetAddressNavigator;
import com.weather.radar.forecast.localdaily.widgets.WidgetPrefs;

import java.util.ArrayList;
import java.util.List;

public class WidgetHourlyFactory implements RemoteViewsService.RemoteViewsFactory {
    private Context context;
    private int appWidgetId;
    private WidgetAddressNavigator addressLoader;
    /**
     * Rebuilt in place by loadItems. When no address or weather is available it holds nulls, which
     * getViewAt renders as dashes.
     */
    private volatile List<WidgetItem> hourlyItems = new ArrayList<>();
    private volatile String addressId = "";
    private volatile String addressName = "";
    /**
     * The forecast's UTC offset in milliseconds, passed with each hour to the time formatter. It
     * stays 0 until weather with a parsable offset loads.
     */
    private volatile int utcOffsetMillis = 0;
    private volatile String temperatureUnit = "C";
    /**
     * Either "12h" or "24h". It is re-read from preferences along with the unit on every data-set
     * change.
     */
    private volatile String timeFormat = "12h";
    /**
     * The five-hour page now shown. It is advanced by a request in WidgetPrefs and reset on an
     * address change or when no data loads.
     */
    private int pageIndex = 0;

    public WidgetHourlyFactory(Context context, Intent intent) {
        this.context = context;
        this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        // The stored address id gives the first loadItems something to compare against; a
        // different id resets the page to 0.
        addressId = WidgetPrefs.getAddressId(this.context, this.appWidgetId);
        // As with the unit, only the string "true" (in any case) selects the 12-hour clock.
        boolean format12h = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        timeFormat = (format12h) ? "12h" : "24h";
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
        boolean format12h = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        timeFormat = (format12h) ? "12h" : "24h";
        boolean fTemp = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE_F", context));
        temperatureUnit = (fTemp) ? "F" : "C";
        String widgetId = String.valueOf(appWidgetId);
        // Removing this widget's id consumes the request, so each request moves the page once.
        if (WidgetPrefs.hourlyNextPageWidgetIds.contains(widgetId)) {
            WidgetPrefs.hourlyNextPageWidgetIds.remove(widgetId);
            pageIndex++;
        }

        loadItems();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        return 5;
    }

    @Override
    public RemoteViews getViewAt(int i) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_hourly_item);

        if (WidgetPrefs.isLargeResolution(context)) {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_hourly_item_s8);
        }

        // Skips binding for positions past the end of the list; those rows keep the layout's
        // default content.
        if (i <= hourlyItems.size() - 1) {
            WidgetItem hourlyItem = hourlyItems.get(i);

            if (hourlyItem != null) {
                remoteViews.setImageViewResource(R.id.iv_summary_item_widget_hourly, AppUtils.getWeatherIconRes(hourlyItem.summary, hourlyItem.icon, true));

                // Only Celsius passes through fahrenheitToCelsius; in F mode the stored value is
                // rounded as is.
                if (temperatureUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(hourlyItem.temperatureMax))));
                } else {
                    remoteViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(hourlyItem.temperatureMax)));
                }

                // For 15:00, "hh:mm a" gives "03:00 PM" in English and "HH:mm" gives "15:00".
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_day_item_widget_hourly, DateFormatUtils.formatDateWithOffset(hourlyItem.time, utcOffsetMillis, "hh:mm a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_day_item_widget_hourly, DateFormatUtils.formatDateWithOffset(hourlyItem.time, utcOffsetMillis, "HH:mm"));
                }
            } else {
                remoteViews.setTextViewText(R.id.tv_day_item_widget_hourly, "--");
                remoteViews.setImageViewBitmap(R.id.iv_summary_item_widget_hourly, null);
                remoteViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, "--");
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

    private WidgetItem toHourlyItem(DataHour hour) {
        WidgetItem hourlyItem = new WidgetItem();
        hourlyItem.icon = hour.getIcon();
        hourlyItem.summary = hour.getSummary();
        // Multiplied as a long so a large time value can't overflow int arithmetic.
        hourlyItem.time = hour.getTime() * 1000L;
        // An hour has a single temperature, so it is copied into both fields; getViewAt shows only
        // temperatureMax.
        hourlyItem.temperatureMin = hour.getTemperature();
        hourlyItem.temperatureMax = hour.getTemperature();

        return hourlyItem;
    }

    private void loadItems() {
        LocaleHelper.updateLocale(context);

        int addressPosition = WidgetPrefs.getAddressPosition(context, appWidgetId);
        Address address = addressLoader.selectAddress(context, addressPosition, appWidgetId);
        // Clearing first means a load without data leaves only placeholders, never rows from the
        // previous address.
        hourlyItems.clear();
        List<WidgetItem> items = new ArrayList<>();
        if (address != null) {
            String addressId = ApplicationModules.getAddressId(address);
            // Switching to another address starts again at its first page.
            if (!this.addressId.equals(addressId)) pageIndex = 0;
            this.addressId = addressId;

            WeatherEntity weatherData = ApplicationModules.getInstants().getWeatherData(context, ApplicationModules.getAddressId(address));
            if (weatherData != null) {
                try {
                    // Offset is given in hours
                    float offset = Float.parseFloat(weatherData.getOffset());
                    // For an offset of "5.5" this gives 5.5 × 3600000 = 19800000 ms. A value that
                    // doesn't parse leaves the previous offset in place.
                    utcOffsetMillis = (int) (offset * 60.0f * 60.0f * 1000.0f);
                } catch (NumberFormatException e) {
                }

                // The name updates only when weather exists. Otherwise it still describes the last
                // address that had data.
                addressName = address.getFormatted_address();

                // Pages through the forecast five hours at a time, wrapping back to the first page
                if ((pageIndex - 1) * 5 >= weatherData.getHourly().getData().size() || pageIndex * 5 >= weatherData.getHourly().getData().size())
                    pageIndex = 0;

                // With 12 hours: page 0 gives indices 0..5. Page 1 gives 5..10. Page 2 gives end
                // 15, diff 15-12=3, start 7, indices 7..11. Page 3 resets to 0. With fewer than
                // five hours the start stays at 0.
                int startIndex = pageIndex * 5;
                int endIndex = (pageIndex + 1) * 5;
                if (endIndex >= weatherData.getHourly().getData().size()) {
                    int diff = endIndex - weatherData.getHourly().getData().size();
                    startIndex = Math.max(0, startIndex - diff);
                }

                for (int j = startIndex; j <= endIndex; j++) {
                    if (j < weatherData.getHourly().getData().size())
                        items.add(toHourlyItem(weatherData.getHourly().getData().get(j)));
                }
            } else {
                // There is no weather for this address, so the page resets and the rows show
                // dashes.
                fillPlaceholders();
            }

        } else {
            fillPlaceholders();
        }

        // This list is empty when placeholders were added, so hourlyItems then holds only nulls.
        hourlyItems.addAll(items);
    }

    public void fillPlaceholders() {
        // Resetting here makes the next successful load start at the first page.
        pageIndex = 0;

        for (int j = 0; j <= 5; j++) {
            hourlyItems.add(null);
        }
    }
}
