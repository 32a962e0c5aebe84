package com.weather.radar.forecast.localdaily.util;

/**
 * Date patterns offered to the user; each is valid for both SimpleDateFormat and Joda-Time.
 */
public class DateFormats {
    public static final String[] FORMATS = {
            "dd/MM/yyyy",
            "MM/dd/yyyy",
            "yyyy/MM/dd",
            "dd-MM-yyyy",
            "MM-dd-yyyy",
            "yyyy-MM-dd",
            "dd.MM.yyyy",
            "MM.dd.yyyy",
            "yyyy.MM.dd",
            "dd MMM yyyy",
            "d MMM yyyy",
            "MMM dd, yyyy",
            "MMM d, yyyy",
            "EEE, dd MMM yyyy",
            "EEE, MMM dd, yyyy",
            "d/M/yyyy",
            "M/d/yyyy",
            "d.M.yyyy"
    };

    /** The same list, used when matching the system date format. */
    public static final String[] PATTERNS = FORMATS;
}
