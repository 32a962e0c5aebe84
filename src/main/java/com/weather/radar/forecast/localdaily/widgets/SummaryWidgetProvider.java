/*
 * Selects an address and its cached weather for one widget id, fills a RemoteViews with clock,
 * date, place, condition, temperature and today's max and min, then pushes it. It sends a refresh
 * request either when nothing is cached or when the cache is 30 minutes or more old. The time-zone
 * offset computed for the clock is kept in a field so that FullWidgetProvider can format sunrise
 * and sunset with it.
 */
package com.weather.radar.forecast.localdaily.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.utility.UtilsLib;
import com.weather.radar.forecast.localdaily.R;
import com.weather.radar.forecast.localdaily.database.ApplicationModules;
import com.weather.radar.forecast.localdaily.util.AppUtils;
import com.weather.radar.forecast.localdaily.util.DateFormatUtils;
import com.weather.radar.forecast.localdaily.models.Location.Address;
import com.weather.radar.forecast.localdaily.models.weather.WeatherEntity;
import com.weather.radar.forecast.localdaily.widgets.base.BaseWidgetProvider;

import java.util.TimeZone;

/**
 * Same flow as BasicWidgetProvider, but it also writes today's max/min and keeps the time-zone
 * offset for subclasses. Subclasses read address, weather, remoteViews and timezoneOffset after
 * calling this.
 */
public abstract class SummaryWidgetProvider extends BaseWidgetProvider {

    /**
     * Null when WidgetAddressNavigator finds no address for the saved position.
     */
    protected Address address;
    /**
     * Null when nothing is cached for the address or no address was selected. Subclasses branch on
     * it.
     */
    protected WeatherEntity weather;
    /**
     * Holds the views from createEmptyViews when no address was selected, otherwise the layout
     * chosen by getLayoutResId.
     */
    protected RemoteViews remoteViews;
    /**
     * Assigned only when weather is present. On other paths it keeps whatever an earlier update on
     * this instance stored.
     */
    protected int timezoneOffset;

    @Override
    public void updateWidgetContent(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Created on the first update and reused by later updates of this instance.
        if (widgetNavigator == null) {
            widgetNavigator = new WidgetAddressNavigator();
        }

        int currentPosition = WidgetPrefs.getAddressPosition(context, appWidgetId);

        // A null address leads to the empty views and no further content.
        address = widgetNavigator.selectAddress(context, currentPosition, appWidgetId);


        remoteViews = new RemoteViews(context.getPackageName(), getLayoutResId(context));


        boolean needsRefresh = false;

        if (address == null) {
            // The inflated layout is dropped in favour of the empty views, and weather is cleared
            // so subclasses fall into their placeholder branches.
            remoteViews = createEmptyViews(context, appWidgetId);
            weather = null;
        } else {

            // update ui widget

            String locationId = ApplicationModules.getAddressId(address);

            weather = widgetNavigator.getWeatherForAddress(context, address);

            // The device-time clock is only a fallback. It is overwritten below when weather
            // provides the location's offset.
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
            if (timeFormat.equals("12h")) {
                remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                remoteViews.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            }

            remoteViews.setTextViewText(R.id.tv_widget_date, getFormattedDate(context, TimeZone.getDefault().getID()));
            remoteViews.setImageViewResource(R.id.iv_default_background_widget, getBackgroundResource(context, ""));

            // A current-location entry shows a generic label unless the setting asks for the real
            // place name.
            if (address.isCurrentAddress && !WidgetSettings.isShowCurrentLocationName(context)) {
                remoteViews.setTextViewText(R.id.tv_widget_address_name, context.getString(R.string.txt_current_location));
            } else {
                remoteViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            }


            if (weather != null) {
                // The offset is stored in the field rather than a local so that subclasses can
                // format other times for the same location.
                timezoneOffset = getTimezoneOffset(address, weather);

                // The date is reformatted for the weather's time zone, replacing the device-zone
                // date written above.
                remoteViews.setTextViewText(R.id.tv_widget_date, getFormattedDate(context, weather.getTimezone()));
                remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatUtils.formatCurrentDateWithOffset(timezoneOffset, "HH:mm"));
                remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatUtils.formatCurrentDateWithOffset(timezoneOffset, "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_widget_hour_type, DateFormatUtils.formatCurrentDateWithOffset(timezoneOffset, "a"));
                }


                remoteViews.setTextViewText(R.id.tv_widget_summary, AppUtils.translateSummary(weather.getCurrently().getSummary(), context));
                remoteViews.setImageViewResource(R.id.iv_widget_summary, getIconResource(weather.getCurrently().getSummary(), weather.getCurrently().getIcon()));
                remoteViews.setImageViewResource(R.id.iv_default_background_widget, getBackgroundResource(context, weather.getCurrently().getIcon()));

                if (temperatureUnit.equals("C")) {
                    String temperature = String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(weather.getCurrently().getTemperature()))));
                    remoteViews.setTextViewText(R.id.tv_widget_temperature, temperature);
                    remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "C");

                    // Max and min come from the first daily entry. Fahrenheit is rounded first,
                    // then converted and rounded again, the same as the current temperature.
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMax())))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMin())))));

                } else {
                    String temperatureF = String.valueOf(Math.round(weather.getCurrently().getTemperature()));
                    remoteViews.setTextViewText(R.id.tv_widget_temperature, temperatureF);
                    remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "F");

                    // In the Fahrenheit path, max and min are shown as whole degrees without
                    // conversion.
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMax()))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMin()))));
                }

                // Clears any bitmap that an earlier update placed on iv_background_widget.
                remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);


                // refresh when the cached data is at least 30 minutes old
                if (WidgetPrefs.isRefreshAllowed(locationId) && UtilsLib.isNetworkConnect(context) && Math.abs(System.currentTimeMillis() - weather.getUpdatedTime()) >= 1800000L) {
                    requestWidgetRefresh(context, address);
                }

            } else {
                // With no cached weather, a refresh is requested only if WidgetPrefs allows it for
                // this location id and the network is connected.
                needsRefresh = WidgetPrefs.isRefreshAllowed(locationId) && UtilsLib.isNetworkConnect(context);
                if (needsRefresh) {
                    requestWidgetRefresh(context, address);
                }


                // update default
                remoteViews.setTextViewText(R.id.tv_widget_summary, "--");
                // Max and min get dashes too, so a subclass layout never keeps old values.
                remoteViews.setTextViewText(R.id.tv_temp_max, "--");
                remoteViews.setTextViewText(R.id.tv_temp_min, "--");
                remoteViews.setImageViewResource(R.id.iv_widget_summary, AppUtils.getWeatherIconResource(""));
                remoteViews.setImageViewResource(R.id.iv_default_background_widget, getBackgroundResource(context, ""));

                remoteViews.setTextViewText(R.id.tv_widget_temperature, "--");
                remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "");
            }

            // The arrows are hidden when there are zero or one addresses and shown otherwise.
            if (addressCount <= 1) {
                remoteViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);
            } else {
                remoteViews.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
            }



            // The standard icon state comes first, so the animation swap below wins when a refresh
            // was requested.
            updateRefreshIcon(remoteViews, appWidgetId);
            if (needsRefresh) {
                // chỗ này show loading lên
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }

            // Binding happens after all text and images are set on the views.
            bindWidgetViews(context, remoteViews, appWidgetId, address);
        }
        // This push runs on every path. FullWidgetProvider adds its views afterwards and pushes
        // again.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }
}
