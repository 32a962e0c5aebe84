/*
 * Fills a transparent weather widget for one widget id, much like TransparentWidgetBase, and
 * publishes it through AppWidgetManager. It differs in when the date is set and how it looks. The
 * date is written only when an address exists, so the empty-state path never touches it. Without
 * cached weather it uses a fixed weekday-month-day pattern on the device clock. With a cached
 * WeatherEntity the place's time zone and offset drive the date and clock. The remoteViews,
 * address and weatherEntity fields stay set for subclasses that add fields after super returns.
 */
package com.weather.radar.forecast.localdaily.widgets.transparent;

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
import com.weather.radar.forecast.localdaily.widgets.WidgetPrefs;
import com.weather.radar.forecast.localdaily.widgets.WidgetAddressNavigator;
import com.weather.radar.forecast.localdaily.widgets.WidgetSettings;
import com.weather.radar.forecast.localdaily.widgets.base.BaseWidgetProvider;

import java.util.TimeZone;

public abstract class TransparentWidgetBaseAlt extends BaseWidgetProvider {

    /**
     * Rewritten on every update; weatherEntity is null when no address resolved or when the
     * address has no cached weather, and subclasses test it to pick placeholders.
     */
    protected RemoteViews remoteViews;
    protected Address address;
    protected WeatherEntity weatherEntity;


    @Override
    public void updateWidgetContent(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        // Built lazily, then kept for later updates on this instance.
        if (widgetNavigator == null)
            widgetNavigator = new WidgetAddressNavigator();
        int addressPosition = WidgetPrefs.getAddressPosition(context, widgetId);
        this.address = widgetNavigator.selectAddress(context, addressPosition, widgetId);
        // A fresh RemoteViews per update lets the subclass's height-based layout choice change
        // between refreshes.
        this.remoteViews = new RemoteViews(context.getPackageName(), getLayoutResId(context));
        // Opacity is read from WidgetSettings with only the context; in the no-address case this
        // object is replaced right after, so the setting reaches only widgets with an address.
        applyBackgroundAlpha(context, remoteViews, widgetId, WidgetSettings.getTransparentOpacity(context));

        if (address == null) {
            // No address: the empty-state views replace the partly built ones, and weatherEntity
            // is cleared for subclasses.
            remoteViews = createTransparentEmptyViews(context, widgetId);
            weatherEntity = null;
        } else {
            boolean needsRefresh;
            String addressId = ApplicationModules.getAddressId(address);

            weatherEntity = widgetNavigator.getWeatherForAddress(context, address);

            // A current-location address gets the generic label unless the user asked for its real
            // name.
            if (this.address.isCurrentAddress && !WidgetSettings.isShowCurrentLocationName(context))
                remoteViews.setTextViewText(R.id.tv_address_name, context.getString(R.string.txt_current_location));
            else remoteViews.setTextViewText(R.id.tv_address_name, this.address.getFormatted_address());
            // Default date in the device's zone, overwritten below once cached weather supplies
            // the place's zone.
            remoteViews.setTextViewText(R.id.tv_widget_date, getFormattedDate(context, TimeZone.getDefault().getID()));

            if (weatherEntity != null) {
                needsRefresh = false;
                // The offset makes the clock show the address's local time, not the device's.
                int offset = getTimezoneOffset(address, weatherEntity);
                remoteViews.setTextViewText(R.id.tv_widget_date, getFormattedDate(context, weatherEntity.getTimezone()));
                remoteViews.setTextViewText(R.id.tv_summary, AppUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
                remoteViews.setImageViewResource(R.id.iv_summary, getIconResource(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
                // Any unit other than "C" shows the stored value without conversion. For "C", the
                // value is rounded before fahrenheitToCelsius and again after it.
                if (temperatureUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                    // The daily values read the first entry of getData(), which must not be empty
                    // or get(0) throws.
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
                }

                // 12h fills hour and AM/PM marker separately, e.g. 03:05 and PM; 24h shows 15:05
                // and empties the marker view.
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatUtils.formatCurrentDateWithOffset(offset, "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, DateFormatUtils.formatCurrentDateWithOffset(offset, "a"));

                } else {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatUtils.formatCurrentDateWithOffset(offset, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }

                refreshIfStale(context, address, weatherEntity);
            } else {
                needsRefresh = false;
                // A fetch is requested only when it is allowed for this address id and the network
                // is connected. needsRefresh then marks the refresh as pending.
                if (WidgetPrefs.isRefreshAllowed(addressId) && UtilsLib.isNetworkConnect(context)) {
                    requestWidgetRefresh(context, address);
                    needsRefresh = true;
                }
                // The pattern gives the full weekday name, the full month name and a two-digit
                // day, taken from the device clock.
                remoteViews.setTextViewText(R.id.tv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
                remoteViews.setTextViewText(R.id.tv_summary,  "--");
                remoteViews.setTextViewText(R.id.tv_temp, "--");
                remoteViews.setTextViewText(R.id.tv_temp_max, "--");
                remoteViews.setTextViewText(R.id.tv_temp_min, "--");
                remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));

                } else {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }
            }
            // The animated-icon override must stay after updateRefreshIcon so it is the last
            // visibility change applied.
            updateRefreshIcon(remoteViews, widgetId);
            // A refresh was requested: show the animated refresh icon instead of the static one
            if (needsRefresh) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }


            // Reached only with an address; empty-state views are never passed here.
            bindWidgetViews(context, remoteViews, widgetId, address);
        }
        // Pushes either the empty-state views or the filled layout, whichever this call produced.
        appWidgetManager.updateAppWidget(widgetId, remoteViews);
    }
}
