/*
 * Reads and writes the widgets' display and click preferences in shared preferences, each under
 * its own key with a default used when unset. Two flags, current-location name and date-time,
 * default to on unless AutoStartUtils reports the device as restricted. Their setters refresh
 * every widget through AppUtils.updateAllWidgets, but only when the effective value changes.
 */
package com.weather.radar.forecast.localdaily.widgets;

import android.content.Context;

import com.utility.SharedPreference;
import com.weather.radar.forecast.localdaily.util.AutoStartUtils;
import com.weather.radar.forecast.localdaily.util.AppUtils;

public class WidgetSettings {

    public static void setTransparentOpacity(final Context context, float opacity) {
        SharedPreference.setFloat(context, "TRANSPARENT_WIDGET_OPACITY", opacity);
    }

    public static void setOpenCalendarOnDateClick(Context context, boolean isOpenCalendarOnDateClick) {
        SharedPreference.setBoolean(context, "OPEN_CALENDAR_WHEN_CLICK_DATE", isOpenCalendarOnDateClick);
    }

    public static boolean isOpenCalendarOnDateClick(final Context context) {
        return SharedPreference.getBoolean(context, "OPEN_CALENDAR_WHEN_CLICK_DATE", false);
    }

    public static boolean isShowCurrentLocationName(final Context context) {
        // The default depends on the device: true unless AutoStartUtils.isRestricted, so
        // unrestricted devices show the name before the user chooses.
        return SharedPreference.getBoolean(context, "SHOW_CURRENT_LOCATION_NAME", !AutoStartUtils.isRestricted(context));
    }

    public static void setShowSettingOnWidget(final Context context, boolean isShowSettingOnWidget) {
        SharedPreference.setBoolean(context, "SHOW_SETTING_ON_WIDGET", isShowSettingOnWidget);
    }

    public static boolean isShowSettingOnWidget(final Context context) {
        return SharedPreference.getBoolean(context, "SHOW_SETTING_ON_WIDGET", true);
    }

    public static float getTransparentOpacity(final Context context) {
        // Unset opacity reads as 0.05F.
        return SharedPreference.getFloat(context, "TRANSPARENT_WIDGET_OPACITY", 0.05F);
    }

    public static boolean isOpenAlarmOnClickTime(Context context) {
        return SharedPreference.getBoolean(context, "OPEN_ALARM_WHEN_CLICK_TIME", false);
    }

    public static void setShowCurrentLocationName(final Context context, boolean isShowCurrentLocationName) {
        // The previous value is read through the getter, so it includes the device-dependent
        // default. Saving a value equal to that default therefore triggers no refresh.
        boolean previousValue = isShowCurrentLocationName(context);
        SharedPreference.setBoolean(context, "SHOW_CURRENT_LOCATION_NAME", isShowCurrentLocationName);
        // Widgets are refreshed only on an actual change, so repeated saves of the same value
        // cause no redraw.
        if (isShowCurrentLocationName != previousValue) AppUtils.updateAllWidgets(context);
    }

    public static void setShowDateTime(final Context context, boolean isShowDateTime) {
        // Uses the same change check as the location-name setter, with the default included in the
        // comparison.
        boolean previousValue = isShowDateTime(context);
        SharedPreference.setBoolean(context, "SHOW_DATE_TIME", isShowDateTime);
        if (isShowDateTime != previousValue) AppUtils.updateAllWidgets(context);
    }

    /**
     * Read by the minute-tick clock service and the widgets: setShowDateTime refreshes all widgets,
     * whose onUpdate runs BaseWidgetProvider.updateWidgetService, which starts or stops
     * WidgetService by AppUtils.isWidgetServiceRequired and this flag. BaseWidgetProvider.bindWidgetViews
     * hides the widgets' date and time while it is off.
     */
    public static boolean isShowDateTime(final Context context) {
        return SharedPreference.getBoolean(context, "SHOW_DATE_TIME", !AutoStartUtils.isRestricted(context));
    }

    public static void setOpenAlarmOnClickTime(Context context, boolean isOpenAlarmOnClickTime) {
        SharedPreference.setBoolean(context, "OPEN_ALARM_WHEN_CLICK_TIME", isOpenAlarmOnClickTime);
    }

}
