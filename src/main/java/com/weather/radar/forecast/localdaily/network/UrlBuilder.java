package com.weather.radar.forecast.localdaily.network;

import android.content.Context;

import com.utility.DebugLog;
import com.weather.radar.forecast.localdaily.consent.config.RemoteConfigManager;
import com.weather.radar.forecast.localdaily.util.AppUtils;
import com.weather.radar.forecast.localdaily.util.LocaleHelper;

public class UrlBuilder {

    public static String getIpFindUrl(String accessKey) {
        return "https://ipfind.co/me" + "?auth=" + accessKey;
    }

    public static String getForecastUrl(Context context, double latitude, double longitude) {
        StringBuilder s = new StringBuilder();
        boolean isLangInRequestEnable = RemoteConfigManager.getInstance().isLangInRequestEnabled();
        s.append("version=1").append("&");

        if (isLangInRequestEnable) {
            s.append("type=8");
        } else {
            s.append("type=2");
        }

        s.append("&").append("app_id=").append("com.weather.radar.forecast.localdaily");
        s.append("&").append("request=").append("https://api.forecast.io/forecast/");
        s.append("TOH_KEY").append("/");
        s.append(latitude).append(",");
        s.append(longitude);
        if (isLangInRequestEnable) {
            s.append("?").append("lang=").append(LocaleHelper.getLocale(context.getResources()));
        }
        String encodedString = AppUtils.encode(s.toString());
        DebugLog.logd("URL: " + s.toString());
        String url = "http://weatherapi.example/api.php?param=" + encodedString;
        return url.trim();
    }

    public static String getIpLocationUrl() {
        StringBuilder s = new StringBuilder();
        s.append("version=1").append("&");
        s.append("type=1");
        s.append("&").append("app_id=").append("com.weather.radar.forecast.localdaily");
        s.append("&").append("request=").append("https://ipfind.co/me?auth=");
        s.append("TOH_KEY");
        String encodedString = AppUtils.encode(s.toString());
        DebugLog.logd("URL: " + s.toString());
        String url = "http://weatherapi.example/api.php?param=" + encodedString;
        return url.trim();

    }

    public static String getGeocodeLatLngUrl(Context context, double latitude, double longitude) {
        StringBuilder s = new StringBuilder();
        boolean isLangInRequestEnable = RemoteConfigManager.getInstance().isLangInRequestEnabled();

        s.append("version=1").append("&");

        if (isLangInRequestEnable) {
            s.append("type=6");
        } else {
            s.append("type=4");
        }

        s.append("&").append("app_id=").append("com.weather.radar.forecast.localdaily");
        s.append("&").append("request=");
        s.append("https://maps.googleapis.com/maps/api/geocode/json?");
        s.append("latlng=").append(latitude).append(",").append(longitude);
        s.append("&").append("key=").append("TOH_KEY");

        if (isLangInRequestEnable)
            s.append("&").append("language=").append(LocaleHelper.getLocale(context.getResources()));

        String encodedString = AppUtils.encode(s.toString());
        DebugLog.logd("URL: " + s.toString());
        String url = "http://weatherapi.example/api.php?param=" + encodedString;
        return url.trim();
    }

    public static String getGeocodeAddressUrl(Context context, String address) {
        StringBuilder s = new StringBuilder();
        boolean isLangInRequestEnable = RemoteConfigManager.getInstance().isLangInRequestEnabled();

        s.append("version=1").append("&");
        if (isLangInRequestEnable) {
            s.append("type=7");
        } else {
            s.append("type=4");
        }

        s.append("&").append("app_id=").append("com.weather.radar.forecast.localdaily");
        s.append("&").append("request=");
        s.append("https://maps.googleapis.com/maps/api/geocode/json?");
        s.append("address=").append(AppUtils.urlEncode(address));
        s.append("&").append("key=").append("TOH_KEY");

        if (isLangInRequestEnable)
            s.append("&").append("language=").append(LocaleHelper.getLocale(context.getResources()));

        String encodedString = AppUtils.encode(s.toString());
        DebugLog.logd("URL: " + s.toString());
        String url = "http://weatherapi.example/api.php?param=" + encodedString;
        return url.trim();
    }

    public static String getTimeMachineUrl(Context context, double latitude, double longitude, long time) {
        StringBuilder s = new StringBuilder();

        boolean isLangInRequestEnable = RemoteConfigManager.getInstance().isLangInRequestEnabled();

        s.append("version=1").append("&");

        if (isLangInRequestEnable) {
            s.append("type=9");
        } else {
            s.append("type=5");
        }

        s.append("&").append("app_id=").append("com.weather.radar.forecast.localdaily");
        s.append("&").append("request=").append("https://api.forecast.io/forecast/");
        s.append("TOH_KEY").append("/");
        s.append(latitude).append(",");
        s.append(longitude).append(",");
        s.append(time);

        if (isLangInRequestEnable) {
            s.append("?").append("lang=").append(LocaleHelper.getLocale(context.getResources()));
        }

        String encodedString = AppUtils.encode(s.toString());
        DebugLog.logd("URL: " + s.toString());
        String url = "http://weatherapi.example/api.php?param=" + encodedString;
        return url.trim();
    }


}
