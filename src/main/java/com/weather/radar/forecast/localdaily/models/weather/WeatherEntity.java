/*
 * Serializable weather record for one location: coordinates, timezone data, current, hourly and
 * daily sections, flags, language, a formatted address and the time it was last refreshed.
 * GetDataNewsService builds it from a response string through DataUtils.parserObject, then sets
 * the address text and update time before saving it. When the record is loaded again, updatedTime
 * is compared with the clock to decide whether to refetch.
 */
package com.weather.radar.forecast.localdaily.models.weather;

import java.io.Serializable;

public class WeatherEntity implements Serializable {
    private String addressFormatted;
    /**
     * Latitude and longitude are kept as strings and start empty, while offset and timezone start
     * null.
     */
    private String longitude = "";
    private String latitude = "";
    private String offset;
    private String timezone;
    private Currently currently;
    private Daily daily;
    private Hourly hourly;
    private Flags flags;
    private String language;
    /**
     * Milliseconds since the epoch, set from System.currentTimeMillis when a fresh response is
     * stored; the default 0 makes the 15-minute age check in GetDataNewsService treat the record
     * as stale.
     */
    private long updatedTime = 0L;

    public WeatherEntity() {
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public String getAddressFormatted() {
        return addressFormatted;
    }

    public Currently getCurrently() {
        return currently;
    }

    public Daily getDaily() {
        return daily;
    }

    public Flags getFlags() {
        return flags;
    }

    public Hourly getHourly() {
        return hourly;
    }

    public String getLanguage() {
        return language;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getOffset() {
        return offset;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setAddressFormatted(String addressFormatted) {
        this.addressFormatted = addressFormatted;
    }

    public void setCurrently(Currently currently) {
        this.currently = currently;
    }

    public void setDaily(Daily daily) {
        this.daily = daily;
    }

    public void setFlags(Flags flags) {
        this.flags = flags;
    }

    public void setHourly(Hourly hourly) {
        this.hourly = hourly;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setOffset(String offset) {
        this.offset = offset;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }
}
