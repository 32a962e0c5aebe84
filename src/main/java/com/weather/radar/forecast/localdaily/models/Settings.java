/*
 * Serializable set of boolean user options for 12-hour time, Fahrenheit, lock screen, and daily
 * and ongoing notifications, all false by default.
 */
package com.weather.radar.forecast.localdaily.models;

import java.io.Serializable;

public class Settings implements Serializable {
    public boolean isTimeFormat12 = false;
    public boolean isTemperatureF = false;
    public boolean isLockScreen = false;
    public boolean isDailyNotification = false;
    public boolean isOngoingNotification = false;
}
