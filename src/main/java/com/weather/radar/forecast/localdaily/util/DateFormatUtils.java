/*
 * Turns epoch-millisecond instants into display strings with Joda-Time, in a zone given either as
 * a fixed millisecond offset or as a time-zone ID. Several methods are thin aliases of others. The
 * context-based variants read the DATE_FORMAT preference: a stored pattern is printed by Joda in
 * the app locale from LocaleHelper. An empty value or SYSTEM_DATE_FORMAT falls back to the
 * device's date-format setting or its medium date format. The formatting methods catch exceptions
 * and return an empty string instead.
 */
package com.weather.radar.forecast.localdaily.util;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateFormatUtils {

    /**
     * offset is in milliseconds, so 3600000 is UTC+1: time 0 with pattern "HH:mm" prints "01:00".
     * Joda rejects offsets outside ±23:59:59.999 and invalid patterns, and both cases end in an
     * empty string.
     */
    public static String formatDateWithOffset(long time, int offset, String format) {
        try {
            DateTimeFormatter fmt = DateTimeFormat.forPattern(format);
            DateTimeZone dateTimeZone = DateTimeZone.forOffsetMillis(offset);
            DateTime dateTime = new DateTime(time, dateTimeZone);
            return fmt.print(dateTime);
        } catch (Exception e) {
            DebugLog.loge(e);
            return "";
        }
    }

    public static String formatTime(long time, int offset, String format) {
        return formatDateWithOffset(time, offset, format);
    }

    /**
     * Weekday name in the app language for the moment shifted by offset ms, e.g. "Monday".
     */
    public static String formatDay(Context context, long time, int offset) {
        try {
            DateTime dateTime = new DateTime(time, DateTimeZone.forOffsetMillis(offset));
            // Pattern EEEE gives the full weekday name. The locale comes from the app resources
            // via LocaleHelper, not from the JVM default.
            return DateTimeFormat.forPattern("EEEE").withLocale(LocaleHelper.getLocale(context.getResources())).print(dateTime);
        } catch (Exception e) {
            DebugLog.loge(e);
            return "";
        }
    }

    public static String formatDateForContext(Context context, long time, int offset) {
        try {
            DateTimeZone dateTimeZone = DateTimeZone.forOffsetMillis(offset);
            DateTime dateTime = new DateTime(time, dateTimeZone);

            // A missing preference reads as "", which selects the device setting just as the
            // SYSTEM_DATE_FORMAT marker does.
            String format = SharedPreference.getString(context, "DATE_FORMAT", "");
            if (format.isEmpty() || format.equalsIgnoreCase("SYSTEM_DATE_FORMAT")) {
                // The device setting is treated as a java.text pattern for SimpleDateFormat. When
                // it is unset, the platform's medium date format for this context is used instead.
                format = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
                java.text.DateFormat systemDateFormat;
                if (TextUtils.isEmpty(format)) {
                    systemDateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
                } else {
                    systemDateFormat = new SimpleDateFormat(format, LocaleHelper.getLocale(context.getResources()));
                }
                // The java.text formatter gets the same fixed offset as the Joda DateTime,
                // converted through toTimeZone, so both branches print the same wall-clock day.
                systemDateFormat.setTimeZone(dateTimeZone.toTimeZone());
                return systemDateFormat.format(dateTime.getMillis()).trim();
            }

            // A stored preference pattern is interpreted by Joda, not by java.text.
            return DateTimeFormat.forPattern(format).withLocale(LocaleHelper.getLocale(context.getResources())).print(dateTime);

        } catch (Exception e) {
            DebugLog.loge(e);
            return "";
        }
    }

    public static String formatDateInZone(Context context, long time, String timeZoneId) {
        // A null context or zone ID gives "" before any formatting is attempted.
        if (context == null || timeZoneId == null) {
            return "";
        }
        try {
            // get current time zone
            DateTimeZone dateTimeZone = DateTimeZone.forTimeZone(TimeZone.getDefault());
            // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so an unknown ID
            // formats in GMT rather than in the device zone.
            try {
                // get time zone by id
                dateTimeZone = DateTimeZone.forTimeZone(TimeZone.getTimeZone(timeZoneId));
            } catch (Exception e) {
                DebugLog.loge(e);
            }

            DateTime dateTime = new DateTime(time, dateTimeZone);

            String format = SharedPreference.getString(context, "DATE_FORMAT", "");
            if (format.isEmpty() || format.equalsIgnoreCase("SYSTEM_DATE_FORMAT")) {
                format = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
                java.text.DateFormat systemDateFormat;
                if (TextUtils.isEmpty(format)) {
                    systemDateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
                } else {
                    systemDateFormat = new SimpleDateFormat(format, LocaleHelper.getLocale(context.getResources()));
                }

                // format to time zone
                try {
                    // The zone ID is applied to the java.text formatter as well, so the
                    // system-format branch uses the same zone as the Joda DateTime.
                    systemDateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));
                } catch (Exception e) {
                    e.printStackTrace();
                    systemDateFormat.setTimeZone(TimeZone.getDefault());
                }

                return systemDateFormat.format(dateTime.getMillis()).trim();
            }

            return DateTimeFormat.forPattern(format).withLocale(LocaleHelper.getLocale(context.getResources())).print(dateTime);

        } catch (Exception e) {
            DebugLog.loge(e);
            return "";
        }
    }

    /**
     * Alias that forwards unchanged to formatDateInZone.
     */
    public static String formatDate(Context context, long time, String timeZoneId) {
        return formatDateInZone(context, time, timeZoneId);
    }

    /**
     * Same as formatDateWithOffset, applied to the current instant.
     */
    public static String formatCurrentDateWithOffset(int offset, String format) {
        try {
            DateTimeFormatter fmt = DateTimeFormat.forPattern(format);
            DateTimeZone dateTimeZone = DateTimeZone.forOffsetMillis(offset);
            DateTime dateTime = new DateTime(System.currentTimeMillis(), dateTimeZone);
            return fmt.print(dateTime);
        } catch (Exception e) {
            DebugLog.loge(e);
            return "";
        }
    }

    /**
     * The pattern uses Joda syntax and the zone is resolved by ID as in formatDateInZone. No
     * preference is consulted.
     */
    public static String formatDateInZoneWithPattern(long time, String timeZoneId, String patternFormat) {
        if (timeZoneId == null) {
            return "";
        }
        try {
            DateTimeFormatter fmt = DateTimeFormat.forPattern(patternFormat);
            // get current time zone
            DateTimeZone dateTimeZone = DateTimeZone.forTimeZone(TimeZone.getDefault());
            try {
                // get time zone by id
                dateTimeZone = DateTimeZone.forTimeZone(TimeZone.getTimeZone(timeZoneId));
            } catch (Exception e) {
            }

            DateTime dateTime = new DateTime(time, dateTimeZone);
            return fmt.print(dateTime);

        } catch (Exception e) {
            DebugLog.loge(e);
            return "";
        }
    }

    public static String formatDateWithDay(Context context, String timeZone) {
        StringBuilder displayDate = new StringBuilder();
        // dayString is the abbreviated weekday in the JVM default locale, because no locale is set
        // on that Joda formatter.
        String dayString = formatDateInZoneWithPattern(System.currentTimeMillis(), timeZone, "EEE");
        String timeString = formatDateInZone(context, System.currentTimeMillis(), timeZone);
        // The weekday is prefixed only when the date text does not already start with it. With
        // "Mon" and a date text starting "Mon", nothing is added; otherwise "Mon, " goes in front.
        // If dayString is empty after an error, startsWith("") is true and no prefix is added.
        if (!timeString.startsWith(dayString)) {
            displayDate.append(dayString).append(", ");
        }
        displayDate.append(timeString);
        return displayDate.toString().trim();
    }
}
