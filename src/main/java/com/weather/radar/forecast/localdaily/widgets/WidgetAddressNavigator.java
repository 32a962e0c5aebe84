/*
 * Moves each home-screen widget through the saved address list and persists its choice through
 * WidgetPrefs, keyed by widget id. moveToPreviousAddress and moveToNextAddress read the stored
 * position, step it with wrap-around, save the new address id and position, then call
 * sendWidgetUpdate so every widget of the given provider class redraws. selectAddress instead
 * clamps a requested position. The address list is fetched from ApplicationModules on each call,
 * so a position is an index into the list as it stands at that moment.
 */
package com.weather.radar.forecast.localdaily.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.utility.DebugLog;
import com.weather.radar.forecast.localdaily.database.ApplicationModules;
import com.weather.radar.forecast.localdaily.models.Location.Address;
import com.weather.radar.forecast.localdaily.models.weather.WeatherEntity;

import java.util.List;

public class WidgetAddressNavigator {

    /**
     * Looks up weather by the address's id; no widget state is read or written.
     */
    public WeatherEntity getWeatherForAddress(Context context, Address address) {
        return ApplicationModules.getInstants().getWeatherData(context, ApplicationModules.getAddressId(address));
    }

    public void moveToPreviousAddress(Context context, int appWidgetId, Class<?> widgetClass) {
        List<Address> addressList = ApplicationModules.getAddressList(context);
        int addressPosition = WidgetPrefs.getAddressPosition(context, appWidgetId);
        DebugLog.loge("[" + appWidgetId + "]: " + addressPosition);
        if (!addressList.isEmpty()) {

            // Steps back only from positions 1 through size-1. Position 0 wraps to the last entry,
            // and so does -1 (no saved position) or a position past the end after the list shrank;
            // with 3 addresses, 0 becomes 2.
            if (addressPosition > 0 && addressPosition <= (addressList.size() - 1)) {
                --addressPosition;
                WidgetPrefs.saveWidgetAddress(context, appWidgetId,
                        ApplicationModules.getAddressId(addressList.get(addressPosition)), addressPosition);
            } else {
                WidgetPrefs.saveWidgetAddress(context, appWidgetId,
                        ApplicationModules.getAddressId(addressList.get(addressList.size() - 1)), addressList.size() - 1);
            }

        }
        // The update is broadcast even when the list is empty and nothing was saved.
        sendWidgetUpdate(context, widgetClass);
        DebugLog.loge("-> [" + appWidgetId + "]: " + WidgetPrefs.getAddressPosition(context, appWidgetId));
    }

    public Address selectAddress(Context context, int addressPosition, int appWidgetId) {
        Address address;
        List<Address> addressList = ApplicationModules.getAddressList(context);
        if (!addressList.isEmpty()) {
            // Out-of-range requests are clamped rather than rejected: with 3 addresses, -2 selects
            // index 0 and 5 selects index 2.
            if (addressPosition < 0) addressPosition = 0;
            if (addressPosition >= addressList.size()) addressPosition = addressList.size() - 1;
            address = addressList.get(addressPosition);
            WidgetPrefs.saveWidgetAddress(context, appWidgetId,
                    ApplicationModules.getAddressId(address), addressPosition);
        } else {
            // With no addresses, the widget is saved with an empty id at position 0 and the caller
            // gets null.
            WidgetPrefs.saveWidgetAddress(context, appWidgetId, "", 0);
            address = null;
        }
        return address;

    }

    public void moveToNextAddress(Context context, int appWidgetId, Class<?> widgetClass) {
        List<Address> addressList = ApplicationModules.getAddressList(context);
        int addressPosition = WidgetPrefs.getAddressPosition(context, appWidgetId);
        DebugLog.loge("[" + appWidgetId + "]: " + addressPosition);
        if (!addressList.isEmpty()) {
            // The last position, and any stale position beyond it, wraps to index 0. An unset
            // widget's -1 is below size-1, so it increments to 0 as well.
            if (addressPosition >= (addressList.size() - 1)) {
                WidgetPrefs.saveWidgetAddress(context, appWidgetId,
                        ApplicationModules.getAddressId(addressList.get(0)), 0);
            } else {
                ++addressPosition;
                WidgetPrefs.saveWidgetAddress(context, appWidgetId,
                        ApplicationModules.getAddressId(addressList.get(addressPosition)), addressPosition);
            }
        }
        sendWidgetUpdate(context, widgetClass);
        DebugLog.loge("-> [" + appWidgetId + "]: " + WidgetPrefs.getAddressPosition(context, appWidgetId));
    }

    public void sendWidgetUpdate(Context context, Class<?> widgetClass) {
        Intent intent = new Intent(context, widgetClass);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int appWidgetIds[] = appWidgetManager.getAppWidgetIds(new ComponentName(context, widgetClass));

        // Broadcasts only when at least one widget of this provider exists, and the intent carries
        // every id so each instance redraws.
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            context.sendBroadcast(intent);
        }
    }
}
