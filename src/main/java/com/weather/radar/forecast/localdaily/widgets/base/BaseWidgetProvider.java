/*
 * Base class for home-screen weather widget providers: subclasses supply the layout, row count,
 * widget class and updateWidgetContent, and this class handles the lifecycle callbacks, tap
 * broadcasts and shared formatting. onUpdate applies the locale, reloads the time-format and
 * temperature-unit fields, then calls updateWidgetContent once per widget id; subclasses are
 * expected to build views with helpers such as bindWidgetViews and bindRemoteAdapters. Taps come
 * back as broadcasts to this same class through createBroadcastIntent, and onReceive dispatches
 * them on the WIDGET_ACTION extra. onAppWidgetOptionsChanged stores the widget's maximum height
 * per row count in SharedPreference, and the height checks read it back. Most lifecycle callbacks
 * also call updateWidgetService to start or stop the date/time service.
 */
package com.weather.radar.forecast.localdaily.widgets.base;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.radar.forecast.localdaily.MainActivity;
import com.weather.radar.forecast.localdaily.R;
import com.weather.radar.forecast.localdaily.activities.SettingActivity;
import com.weather.radar.forecast.localdaily.custom.BlurDrawable;
import com.weather.radar.forecast.localdaily.database.ApplicationModules;
import com.weather.radar.forecast.localdaily.event.UiEvent;
import com.weather.radar.forecast.localdaily.models.Location.Address;
import com.weather.radar.forecast.localdaily.models.WindSpeed;
import com.weather.radar.forecast.localdaily.models.weather.WeatherEntity;
import com.weather.radar.forecast.localdaily.service.WidgetDataService;
import com.weather.radar.forecast.localdaily.service.WidgetService;
import com.weather.radar.forecast.localdaily.util.AppUtils;
import com.weather.radar.forecast.localdaily.util.AutoStartUtils;
import com.weather.radar.forecast.localdaily.util.DateFormatUtils;
import com.weather.radar.forecast.localdaily.util.LocaleHelper;
import com.weather.radar.forecast.localdaily.util.WeatherBackgroundResolver;
import com.weather.radar.forecast.localdaily.widgets.WidgetAddressNavigator;
import com.weather.radar.forecast.localdaily.widgets.WidgetPrefs;
import com.weather.radar.forecast.localdaily.widgets.WidgetSettings;
import com.weather.radar.forecast.localdaily.widgets.items.WidgetDailyService;
import com.weather.radar.forecast.localdaily.widgets.items.WidgetHourlyService;

import java.util.Calendar;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseWidgetProvider extends AppWidgetProvider {

    /**
     * Unit and format used when building views; they hold these defaults until
     * updateTimeAndUnitPreferences runs, which onUpdate does before any content is built.
     */
    protected String temperatureUnit = "C";
    protected String timeFormat = "12h";
    /**
     * Created lazily in onReceive the first time a non-empty widget action arrives, then reused
     * for next/previous address taps.
     */
    protected WidgetAddressNavigator widgetNavigator;
    /**
     * Starts the widget service only when it is needed and not already running, and stops it only
     * in the opposite case. A null context does nothing. The service only keeps the widgets' date
     * and time current, so it is needed only while the show-date-time setting is on.
     */
    public static void updateWidgetService(Context context) {
        if (context != null){
            // Both conditions must hold; if either is off, a running service is stopped by the
            // second check below.
            boolean required = AppUtils.isWidgetServiceRequired(context) && WidgetSettings.isShowDateTime(context);
            if (required && !UtilsLib.isServiceRunning(context, WidgetService.class)) {
                WidgetService.start(context);
            }

            if (!required && UtilsLib.isServiceRunning(context, WidgetService.class)) {
                WidgetService.stopIfRunning(context);
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // When AppUtils reports that widgets cannot be updated, nothing is redrawn and the service
        // state is not re-evaluated.
        if (!AppUtils.canUpdateWidgets(context)) return;
        // The locale is applied first so every string the subclasses load for the views comes out
        // in the chosen language.
        LocaleHelper.applyLocale(context);
        // Cached in the addressCount field so subclasses can read it while building content during
        // this pass.
        addressCount = ApplicationModules.getAddressList(context).size();
        updateTimeAndUnitPreferences(context);
        for (int appWidgetId : appWidgetIds) {
            DebugLog.logd("appWidgetId: " + appWidgetId);
            // Each widget is built in its own try block, so an exception in one widget id is
            // printed and the rest of the ids are still updated.
            try {
                updateWidgetContent(context, appWidgetManager, appWidgetId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        updateWidgetService(context);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Notified after the views are pushed so the collection lists (hourly and daily adapters)
        // reload their data for each updated widget.
        for (int appWidgetId : appWidgetIds) {
            AppUtils.notifyWidgetDataChanged(context, appWidgetId);
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // Runs after the last widget is removed, so the service is stopped if it is no longer
        // required.
        updateWidgetService(context);
        if (AutoStartUtils.isAutoStartCheckNeeded(context)) {
            EventBus.getDefault().post(UiEvent.CHECK_AUTO_START_MANAGER);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        if (newOptions == null) {
            return;
        } else {
            LocaleHelper.applyLocale(context);
            // The maximum height reported by the launcher for the new size; it is stored per row
            // count so the height checks below can compare it against their thresholds.
            int maxHeight = (int) newOptions.get(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

            // Example: a two-row widget resized to a max height of 230 stores 230 under the
            // TWO_ROW key and sets large resolution, because 230 is at least 224. Row counts
            // outside 1 to 4 store nothing and leave the flag unchanged.
            if (getRowCount() == 1) {
                SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", maxHeight);
                // These large thresholds (100, 224, 345, 468) are the same ones
                // isLargeHeightEnough uses, so the stored flag and that check agree.
                if (maxHeight >= 100) {
                    WidgetPrefs.setLargeResolution(context, true);
                } else {
                    WidgetPrefs.setLargeResolution(context, false);
                }
            } else if (getRowCount() == 2) {
                SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", maxHeight);
                if (maxHeight >= 224) {
                    WidgetPrefs.setLargeResolution(context, true);
                } else {
                    WidgetPrefs.setLargeResolution(context, false);
                }
            } else if (getRowCount() == 3) {
                SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", maxHeight);
                if (maxHeight >= 345) {
                    WidgetPrefs.setLargeResolution(context, true);
                } else {
                    WidgetPrefs.setLargeResolution(context, false);
                }
            } else if (getRowCount() == 4) {
                SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", maxHeight);
                if (maxHeight >= 468) {
                    WidgetPrefs.setLargeResolution(context, true);
                } else {
                    WidgetPrefs.setLargeResolution(context, false);
                }
            }

            // All widgets are redrawn, so the new size and large-resolution flag take effect at
            // once.
            AppUtils.updateAllWidgets(context);
            DebugLog.logd("\n" + "---------------" + "\n" + "Row: " + getRowCount() + "\n" + "maxHeight: " + maxHeight + "\n" + "---------------");
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Removing some widgets can leave none that need the service, so it is re-evaluated here.
        updateWidgetService(context);
    }

    /**
     * Returns true when the stored max height for this row count reaches the compact threshold
     * (89, 198, 308 or 417 for one to four rows). If no height was ever stored, the default of 1
     * makes it false. For one and two rows, a device whose Build.MODEL starts with the tested
     * prefix also counts as true whatever the height.
     */
    protected boolean isCompactHeightEnough(Context context) {
        String model = Build.MODEL;

        if (getRowCount() == 1) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1) >= 89 || model.startsWith("SM-G950F")) {
                return true;
            }
        } else if (getRowCount() == 2) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1) >= 198 || model.startsWith("SM-G950F")) {
                return true;
            }
        } else if (getRowCount() == 3) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1) >= 308) {
                return true;
            }
        } else if (getRowCount() == 4) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1) >= 417) {
                return true;
            }
        }
        return false;
    }

    /**
     * Extra-large thresholds sit above the large ones: 125 for one row against 100 for large.
     */
    protected boolean isExtraLargeHeightEnough(Context context) {
        // With no stored height the default of 1 is below every threshold, so it returns false
        // until the launcher has reported a size.
        if (getRowCount() == 1) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1) >= 125) {
                return true;
            }
        } else if (getRowCount() == 2) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1) >= 270) {
                return true;
            }
        } else if (getRowCount() == 3) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1) >= 415) {
                return true;
            }
        } else if (getRowCount() == 4) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1) >= 560) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: a three-row widget with a stored height of 340 is false here (340 < 345) but true
     * for the compact check (340 >= 308).
     */
    protected boolean isLargeHeightEnough(Context context) {
        if (getRowCount() == 1) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1) >= 100) {
                return true;
            }
        } else if (getRowCount() == 2) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1) >= 224) {
                return true;
            }
        } else if (getRowCount() == 3) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1) >= 345) {
                return true;
            }
        } else if (getRowCount() == 4) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1) >= 468) {
                return true;
            }
        }
        return false;
    }

    /**
     * Refreshes the two fields from the app settings; call it before building views that show the
     * time or temperature.
     */
    protected void updateTimeAndUnitPreferences(Context context) {
        if (AppUtils.is12HourFormat(context)) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }
        if (AppUtils.isFahrenheit(context)) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
    }

    // The raw value is in mph; it is converted to the unit chosen in the settings
    protected String formatWindSpeed(Context context, double windSpeedValue) {
        // The unit preference is read afresh in each branch with km/h as the default. Any value
        // matching none of the four known units falls through to the raw mph value with the mile
        // label. Each value is passed through Math.round, so 12.5 becomes 13.
        StringBuilder windSpeedStringBuilder = new StringBuilder();
        if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
            windSpeedStringBuilder.append(String.valueOf(Math.round(AppUtils.mphToKmh(windSpeedValue))));
            windSpeedStringBuilder.append(" ");
            windSpeedStringBuilder.append(context.getString(R.string.distance_km));
        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
            windSpeedStringBuilder.append(String.valueOf(Math.round(AppUtils.mphToMs(windSpeedValue))));
            windSpeedStringBuilder.append(" ");
            windSpeedStringBuilder.append(context.getString(R.string.distance_ms));
        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
            windSpeedStringBuilder.append(String.valueOf(Math.round(AppUtils.mphToKnot(windSpeedValue))));
            windSpeedStringBuilder.append(" ");
            windSpeedStringBuilder.append(context.getString(R.string.distance_knot));
        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
            windSpeedStringBuilder.append(String.valueOf(Math.round(AppUtils.mphToFts(windSpeedValue))));
            windSpeedStringBuilder.append(" ");
            windSpeedStringBuilder.append(context.getString(R.string.distance_fts));
        } else {
            windSpeedStringBuilder.append(String.valueOf(Math.round(windSpeedValue)));
            windSpeedStringBuilder.append(" ");
            windSpeedStringBuilder.append(context.getString(R.string.distance_mi));
        }
        // The trailing trim only matters if the unit label string is empty or ends in whitespace.
        return windSpeedStringBuilder.toString().trim();
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        updateWidgetService(context);

        // The same event is posted when the first widget is added and when the last is removed.
        if (AutoStartUtils.isAutoStartCheckNeeded(context)) {
            EventBus.getDefault().post(UiEvent.CHECK_AUTO_START_MANAGER);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass call handles the standard widget broadcasts, such as update and delete,
        // which lead to the callbacks above; the custom actions below are read from extras only.
        super.onReceive(context, intent);
        updateWidgetService(context);

        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            String action = "";
            // Stays -1 when the broadcast carries no widget id extra; the action branches below
            // still run with it.
            int appWidgetId = -1;

            if (bundle.containsKey("com.weather.radar.forecast.localdaily.WIDGET_ACTION")) {
                action = String.valueOf(bundle
                        .getString("com.weather.radar.forecast.localdaily.WIDGET_ACTION", ""));
            }

            if (bundle.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                appWidgetId = bundle
                        .getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                                AppWidgetManager.INVALID_APPWIDGET_ID);
            }


            // The action comes from the WIDGET_ACTION extra, not from Intent.getAction, because
            // createBroadcastIntent appends the widget id to the intent action.
            if (!action.isEmpty()) {
                DebugLog.loge("[" + appWidgetId + "]: " + action);

                String address_id;
                if (widgetNavigator == null) {
                    widgetNavigator = new WidgetAddressNavigator();
                }

                if (action.equals("com.weather.radar.forecast.localdaily.WIDGET_NEXT")) {
                    widgetNavigator.moveToNextAddress(context, appWidgetId, getWidgetClass());
                }

                if (action.equals("com.weather.radar.forecast.localdaily.WIDGET_PREVIOUS")) {
                    widgetNavigator.moveToPreviousAddress(context, appWidgetId, getWidgetClass());
                }

                // Clearing the stored refresh time first means WidgetPrefs.isRefreshAllowed is not
                // blocked by an earlier refresh of this address when the user asks for one.
                if (action.equals("com.weather.radar.forecast.localdaily.WIDGET_REFRESH")) {
                    address_id = WidgetPrefs.getAddressId(context, appWidgetId);
                    WidgetPrefs.clearRefreshTime(address_id);
                    DebugLog.loge("address_id: " + address_id);
                    final Address address = ApplicationModules.getAddressByName(context, address_id);
                    if (address != null) {
                        // The address id is written back before updateRefreshIcon, because that
                        // method chooses between the spinner and the refresh button from
                        // WidgetPrefs.hasAddressId for this widget id.
                        WidgetPrefs.putAddressId(appWidgetId, ApplicationModules.getAddressId(address));
                        requestWidgetRefresh(context, address);
                        updateRefreshIcon(context, appWidgetId);
                    }
                }

                if (action.equals("com.weather.radar.forecast.localdaily.WIDGET_HOURLY_NEXT")) {
                    // The widget id is recorded so the hourly list adapter can show its next page,
                    // and notifying the data change makes that list reload.
                    WidgetPrefs.hourlyNextPageWidgetIds.add(String.valueOf(appWidgetId));
                    AppUtils.notifyWidgetDataChanged(context, appWidgetId);
                }

                if (action.equals("com.weather.radar.forecast.localdaily.WIDGET_DAILY_NEXT")) {
                    // Same as the hourly case, but recorded for the daily list.
                    WidgetPrefs.dailyNextPageWidgetIds.add(String.valueOf(appWidgetId));
                    AppUtils.notifyWidgetDataChanged(context, appWidgetId);
                }

                // Sent by a tap on the date text; it opens the calendar when that setting is on,
                // and otherwise the location settings for this widget.
                if (action.equals("WIDGET_OPEN_CALENDAR")) {
                    if (WidgetSettings.isOpenCalendarOnDateClick(context)) {
                        AppUtils.openCalendar(context);
                    } else {
                        openLocationSettings(context, appWidgetId);
                    }
                }
                // Sent by a tap on the time text, with the same fallback as the date tap.
                if (action.equals("WIDGET_OPEN_ALARM")) {
                    if (WidgetSettings.isOpenAlarmOnClickTime(context)) {
                        AppUtils.openAlarmClock(context);
                    } else {
                        openLocationSettings(context, appWidgetId);
                    }
                }
                // This string matches exactly the one the warning icon sends in bindWidgetViews.
                // The locale is applied first so the toast text is in the app's language.
                if (action.equals("com.weather.radar.forecast.localdailyWIDGET_POWER_SAVE_MODE_WARNING")) {
                    LocaleHelper.applyLocale(context);
                    AppUtils.showToast(context, R.string.msg_power_save_mode_is_active);
                }
            }
        }
    }

    private void openLocationSettings(Context context, int appWidgetId) {
        try {
            String address_id = WidgetPrefs.getAddressId(context, appWidgetId);
            // MainActivity.scrollToAddress matches formatted addresses, so the stored id
            // ("CURRENT_ADDRESS" for the current location) is turned back into one.
            Address address = ApplicationModules.getAddressByName(context, address_id);
            Intent intent = new Intent(context, SettingActivity.class);
            // The widget id as the action keeps each widget's intent distinct, since
            // Intent.filterEquals compares actions and ignores extras.
            intent.setAction(String.valueOf(appWidgetId));
            // If no stored address matches the id, the raw id itself is passed instead of a
            // formatted address.
            intent.putExtra("KEY_LOCATION_WIDGET", address != null ? address.getFormatted_address() : address_id);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // Any failure, such as the activity failing to start, is printed and the tap does
            // nothing.
            e.printStackTrace();
        }
    }

    /**
     * Builds a new RemoteViews containing only these visibility changes and merges it into the
     * widget's current views (a partial update, so the other views keep their content).
     */
    protected void updateRefreshIcon(Context context, int appWidgetId) {
        // The layout comes from the subclass; only the two visibility changes set below are
        // applied to the live widget.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),getLayoutResId(context));
        updateRefreshIcon(remoteViews, appWidgetId);
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Sets the refresh/spinner visibility on views that are being built, so the later full push
     * carries it.
     */
    protected void updateRefreshIcon(RemoteViews remoteViews, int appWidgetId) {
        // The spinner is shown while the widget has an address id recorded in WidgetPrefs;
        // otherwise the tappable refresh button is shown.
        if (WidgetPrefs.hasAddressId(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
    }

    protected String getFormattedDate(Context context, String timeZone) {
        // A null time zone falls back to the device's default zone id.
        return DateFormatUtils.formatDateWithDay(context, timeZone == null ? TimeZone.getDefault().getID() : timeZone);
    }

    private void setDateAndHourClickIntents(Context context, RemoteViews remoteViews, int appWidgetId) {
        // Both taps come back to onReceive, which decides between opening the calendar or alarm
        // clock and opening the location settings.
        PendingIntent datePendingIntent = createBroadcastIntent(context, appWidgetId, "WIDGET_OPEN_CALENDAR");
        PendingIntent hourPendingIntent = createBroadcastIntent(context, appWidgetId, "WIDGET_OPEN_ALARM");
        remoteViews.setOnClickPendingIntent(R.id.tv_widget_date, datePendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.tv_widget_hour, hourPendingIntent);
    }

    /**
     * Placeholder shown when no location is available. Its hour text uses the timeFormat field, so
     * updateTimeAndUnitPreferences must have run first.
     */
    public RemoteViews createTransparentEmptyViews(Context context, int widgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_empty);
        remoteViews.setTextViewText(R.id.tv_location_not_found, context.getString(R.string.lbl_location_not_found));
        remoteViews.setTextViewText(R.id.tv_widget_date, getFormattedDate(context, TimeZone.getDefault().getID()));

        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        setDateAndHourClickIntents(context, remoteViews, widgetId);

        // The dark background is drawn with the user's transparency setting; see
        // applyBackgroundAlpha for how the opacity becomes an alpha value.
        applyBackgroundAlpha(context, remoteViews, widgetId, WidgetSettings.getTransparentOpacity(context));

        Intent intent = new Intent(context, SettingActivity.class);
        // The widget id as the action makes each widget's PendingIntent distinct, so
        // FLAG_UPDATE_CURRENT replaces only this widget's extras.
        intent.setAction(String.valueOf(widgetId));
        intent.putExtra("appWidgetId", widgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, PendingIntent.FLAG_UPDATE_CURRENT, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        remoteViews.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);
        return remoteViews;
    }

    protected int getIconResource(String conditionText, String iconName) {
        // The icon name sets the default icon; any condition text containing "Humid" replaces it
        // with the humidity icon. Both arguments are dereferenced, so null condition text would
        // throw.
        int iconResource = AppUtils.getWeatherIconResource(iconName);

        if (conditionText.contains("Humid")) {
            iconResource = R.drawable.humidity;
        }
        return iconResource;
    }

    /**
     * Requests new data only when all three arguments are non-null, WidgetPrefs allows a refresh
     * for this address, and the device has a network connection.
     */
    protected void refreshIfStale(Context context, Address address, WeatherEntity weatherEntity) {
        if (context != null && address != null && weatherEntity != null) {
            if (WidgetPrefs.isRefreshAllowed(ApplicationModules.getAddressId(address)) && UtilsLib.isNetworkConnect(context)) {
                final long diff = System.currentTimeMillis() - weatherEntity.getUpdatedTime();
                // INTERVAL_HOUR / 2 is 1,800,000 ms (30 minutes). Math.abs also treats an update
                // time more than 30 minutes in the future as stale, e.g. a clock change on the
                // device.
                if (Math.abs(diff) >= AlarmManager.INTERVAL_HOUR / 2){
                    requestWidgetRefresh(context, address);
                }
            }
        }
    }

    protected int getBackgroundResource(Context context, String conditionText) {
        int backgroundResource = WeatherBackgroundResolver.getWidgetBackgroundResource(conditionText);
        // When the dark-background setting is on, it replaces the background chosen from the
        // weather condition.
        if (SharedPreference.getBoolean(context, "KEY_DARK_BACKGROUND_ENABLE", false)) {
            backgroundResource = R.drawable.dark_widget_bg;
        }
        return backgroundResource;
    }

    protected int getTimezoneOffset(Address address, WeatherEntity weatherEntity) {
        try {
            // The stored offset is in hours, possibly fractional: "5.5" gives 5.5 × 3,600,000 =
            // 19,800,000 ms.
            int offset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            // The current location uses the device's zone; saved addresses use the zone id stored
            // with the weather data.
            if (address.isCurrentAddress) {
                TimeZone tz = TimeZone.getDefault();

                int offsetTimeZone = tz.getRawOffset();
                // Only while daylight time is in effect is the parsed offset replaced by raw
                // offset plus DST savings; outside it, the parsed value is kept.
                if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
                    offsetTimeZone = offsetTimeZone + tz.getDSTSavings();
                    if (offset != offsetTimeZone)
                        offset = offsetTimeZone;
                }
            } else {
                TimeZone tz = TimeZone.getTimeZone(weatherEntity.getTimezone());
                int offsetTimeZone = tz.getRawOffset();
                if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
                    offsetTimeZone = offsetTimeZone + tz.getDSTSavings();
                    if (offset != offsetTimeZone)
                        offset = offsetTimeZone;
                }
            }

            return offset;
        } catch (Exception e) {
            DebugLog.loge(e);
            return 0;
        }
    }

    /**
     * Wires every tap target on a weather widget. The address must be non-null because its
     * formatted address is put into the location intent.
     */
    protected void bindWidgetViews(Context context, RemoteViews remoteViews, int appWidgetId, Address address) {
        PendingIntent nextDayPendingIntent = createBroadcastIntent(context, appWidgetId, "com.weather.radar.forecast.localdaily.WIDGET_NEXT");
        PendingIntent prevDayPendingIntent = createBroadcastIntent(context, appWidgetId, "com.weather.radar.forecast.localdaily.WIDGET_PREVIOUS");
        PendingIntent refreshPendingIntent = createBroadcastIntent(context, appWidgetId, "com.weather.radar.forecast.localdaily.WIDGET_REFRESH");
        // The spinner and warning icons use the fixed id 11, so one PendingIntent for each is
        // shared by all widgets. The "fake" action reaches onReceive, is logged, and matches no
        // branch, so taps during a refresh do nothing.
        PendingIntent fakeAnimation = createBroadcastIntent(context, 11, "fake");
        PendingIntent warningPendingIntent = createBroadcastIntent(context, 11, "com.weather.radar.forecast.localdailyWIDGET_POWER_SAVE_MODE_WARNING");
        remoteViews.setOnClickPendingIntent(R.id.iv_next_widget, nextDayPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_previous_widget, prevDayPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, fakeAnimation);
        remoteViews.setOnClickPendingIntent(R.id.iv_widget_warning, warningPendingIntent);

        PendingIntent hourlyWidgetPendingIntent = createBroadcastIntent(context, appWidgetId, "com.weather.radar.forecast.localdaily.WIDGET_HOURLY_NEXT");
        PendingIntent dailyWidgetPendingIntent = createBroadcastIntent(context, appWidgetId, "com.weather.radar.forecast.localdaily.WIDGET_DAILY_NEXT");
        // List items supply their own fill-in intents; these templates make any list item tap
        // broadcast the next-page action for this widget.
        remoteViews.setPendingIntentTemplate(R.id.widget_hourly_list, hourlyWidgetPendingIntent);
        remoteViews.setPendingIntentTemplate(R.id.widget_daily_list, dailyWidgetPendingIntent);

        setDateAndHourClickIntents(context, remoteViews, appWidgetId);

        Intent locationIntent = new Intent(context, SettingActivity.class);
        locationIntent.setAction(String.valueOf(appWidgetId));
        // The extra holds the formatted address, which MainActivity.scrollToAddress matches;
        // openLocationSettings passes the same kind of value.
        locationIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        locationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingLocationIntent = PendingIntent.getActivity(context, PendingIntent.FLAG_UPDATE_CURRENT, locationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, pendingLocationIntent);

        Intent widgetSettingsIntent = new Intent(context, MainActivity.class);
        widgetSettingsIntent.putExtra("OPEN_WIDGET_SETTINGS", "OPEN_WIDGET_SETTINGS");
        widgetSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        remoteViews.setOnClickPendingIntent(R.id.iv_widget_setting, PendingIntent.getActivity(context, PendingIntent.FLAG_UPDATE_CURRENT, widgetSettingsIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // The settings gear is hidden or shown from the widget setting on every bind, so changing
        // it takes effect on the next update.
        if (WidgetSettings.isShowSettingOnWidget(context)) {
            remoteViews.setViewVisibility(R.id.iv_widget_setting, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_widget_setting, View.GONE);
        }
        // The date and time are shown only while the minute-tick service keeps them current.
        int dateTimeVisibility = WidgetSettings.isShowDateTime(context) ? View.VISIBLE : View.GONE;
        // All four date and time views are shown or hidden together.
        for (int id : new int[]{R.id.tv_widget_date, R.id.tv_widget_hour, R.id.tv_widget_hour_type, R.id.tv_time_type}) {
            remoteViews.setViewVisibility(id, dateTimeVisibility);
        }

        // The warning icon is visible only while power-save mode is active; tapping it shows a
        // toast through onReceive.
        if (AppUtils.isPowerSaveModeActive(context)) {
            remoteViews.setViewVisibility(R.id.iv_widget_warning, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_widget_warning, View.GONE);
        }
    }

    /**
     * Same placeholder as createTransparentEmptyViews but with the image background: an empty
     * condition string is passed to getBackgroundResource, or the dark background when that
     * setting is on.
     */
    public RemoteViews createEmptyViews(Context context, int widgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        remoteViews.setTextViewText(R.id.tv_location_not_found, context.getString(R.string.lbl_location_not_found));
        remoteViews.setTextViewText(R.id.tv_widget_date, getFormattedDate(context, TimeZone.getDefault().getID()));
        int backgroundResource = getBackgroundResource(context, "");
        remoteViews.setImageViewResource(R.id.iv_background_widget_empty, backgroundResource);

        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        setDateAndHourClickIntents(context, remoteViews, widgetId);

        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(widgetId));
        intent.putExtra("appWidgetId", widgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, PendingIntent.FLAG_UPDATE_CURRENT, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        remoteViews.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);
        return remoteViews;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void bindRemoteAdapters(Context context, RemoteViews remoteViews, int appWidgetId) {

        // Daily Adapter
        Intent adapter = new Intent(context, WidgetDailyService.class);
        adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The intent's own URI is set as its data, so each widget id gives a distinct intent;
        // extras alone do not make intents differ, and without this widgets could share one list
        // adapter.
        adapter.setData(Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME)));
        remoteViews.setRemoteAdapter(R.id.widget_daily_list, adapter);
        // The empty view is shown while the list adapter has no items.
        remoteViews.setEmptyView(R.id.widget_daily_list, R.id.tv_widget_daily_list_empty);

        // Hourly Adapter
        adapter = new Intent(context, WidgetHourlyService.class);
        adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        adapter.setData(Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME)));
        remoteViews.setRemoteAdapter(R.id.widget_hourly_list, adapter);
        remoteViews.setEmptyView(R.id.widget_hourly_list, R.id.tv_widget_hourly_list_empty);
    }

    protected void applyBackgroundAlpha(Context context, RemoteViews remoteViews, int appWidgetId, float opacity) {
        try {
            Drawable drawable = createGradientBackground(context, R.color.dark, R.color.dark);
            // Opacity is expected in 0 to 1 and is scaled to an alpha of 0 to 255; 0.5 gives
            // Math.round(127.5) = 128.
            drawable.setAlpha(Math.round(opacity * 255));
            Bitmap b = BlurDrawable.drawableToBitmap(drawable);
            Canvas c = new Canvas(b);
            // The blur is drawn back onto the same bitmap it was made from, and that bitmap is
            // then set as the widget background image.
            BlurDrawable blurDrawable = new BlurDrawable(b);
            blurDrawable.setRadius(50f);
            blurDrawable.draw(c);

            remoteViews.setImageViewBitmap(R.id.iv_background_widget, b);

        } catch (Resources.NotFoundException e) {
            DebugLog.loge(e);
        }
    }

    private GradientDrawable createGradientBackground(Context context, int start, int end) {
        // Start and end are color resource ids, resolved to colors with the context's theme.
        return new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new
                int[]{ContextCompat.getColor(context, start), ContextCompat.getColor(context,
                end)});
    }

    protected PendingIntent createBroadcastIntent(Context context, int appWidgetId, String action) {
        // The explicit target is the runtime subclass, so the broadcast returns to the provider
        // that built the widget.
        Intent intent = new Intent(context, getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.weather.radar.forecast.localdaily.WIDGET_ACTION", action);
        // Action plus widget id (e.g. WIDGET_NEXT42) keeps one PendingIntent per widget and
        // action; with request code 0 and FLAG_UPDATE_CURRENT, equal actions would otherwise
        // overwrite each other's extras.
        intent.setAction(action + String.valueOf(appWidgetId));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    protected void requestWidgetRefresh(Context context, Address address) {
        try {
            String address_id = ApplicationModules.getAddressId(address);
            Intent serviceIntent = new Intent(context, WidgetDataService.class);
            // The refresh extra and the address id tell WidgetDataService which address to fetch;
            // the work is queued, not done here.
            serviceIntent.putExtra("com.weather.radar.forecast.localdaily.WIDGET_REFRESH", "com.weather.radar.forecast.localdaily.WIDGET_REFRESH");
            serviceIntent.putExtra("ADDRESS_ID", address_id);
            WidgetDataService.enqueueWork(context, serviceIntent);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    public abstract int getLayoutResId(Context context);
    public abstract Class getWidgetClass();
    /**
     * Selects which stored height key and thresholds the height checks use; only 1 to 4 are
     * handled.
     */
    public abstract int getRowCount();
    public abstract void updateWidgetContent(Context context, AppWidgetManager appWidgetManager, int appWidgetId);
    /**
     * Number of saved addresses, set at the start of every onUpdate that passes the
     * canUpdateWidgets check; it stays 0 until then.
     */
    protected int addressCount = 0;
}
