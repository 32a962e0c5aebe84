/*
 * Builds the request URLs the app sends, plus an optional host rewrite. Most builders assemble an
 * inner query of version, type, app_id and request fields, where request holds a complete
 * third-party URL. Each then runs the whole string through AppUtils.encode, logs the unencoded
 * form and attaches the result as the single param value of one proxy endpoint. A remote-config
 * flag, read at each call, picks the type number and whether a language field is added to the
 * embedded URL. rewrite works independently: it sends URLs on a fixed host list to a base given by
 * a system property.
 */
package com.weather.radar.forecast.localdaily.network;

import android.content.Context;

import com.utility.DebugLog;
import com.weather.radar.forecast.localdaily.consent.config.RemoteConfigManager;
import com.weather.radar.forecast.localdaily.util.AppUtils;
import com.weather.radar.forecast.localdaily.util.LocaleHelper;

public class UrlBuilder {

    /**
     * Each entry is compared case-insensitively and exactly against the extracted host, so a
     * subdomain of a listed host is not rewritten.
     */
    private static final String[] SERVER_HOSTS = {"weatherapi.example", "ipfind.co", "gsp1.apple.com", "apps.example", "radar.example"};

    /**
     * When the system property "weather.server" is set (e.g. "http://127.0.0.1:8080"), a URL on one
     * of the app's hosts gets that base instead of its scheme, host and port; path and query stay.
     * Any other URL, or any URL while the property is unset, is returned unchanged.
     */
    public static String rewrite(String url) {
        String server = System.getProperty("weather.server");
        if (server == null || server.trim().isEmpty() || url == null) {
            return url;
        }
        // Without a scheme separator the host cannot be located, so the URL is returned unchanged.
        int schemeEnd = url.indexOf("://");
        if (schemeEnd < 0) {
            return url;
        }
        int hostStart = schemeEnd + 3;
        int hostEnd = url.length();
        for (char c : new char[]{'/', '?', '#'}) {
            int index = url.indexOf(c, hostStart);
            if (index >= 0 && index < hostEnd) {
                hostEnd = index;
            }
        }
        // Drops any user info and port, e.g. "ipfind.co:443" gives "ipfind.co".
        String host = url.substring(hostStart, hostEnd);
        // lastIndexOf returns -1 when there is no '@', and the +1 turns that into 0, which keeps
        // the whole host part.
        host = host.substring(host.lastIndexOf('@') + 1);
        if (host.contains(":")) {
            host = host.substring(0, host.indexOf(':'));
        }
        for (String serverHost : SERVER_HOSTS) {
            if (serverHost.equalsIgnoreCase(host)) {
                String base = server.trim();
                // The remainder kept from the URL starts with '/', '?' or '#' (or is empty).
                // Dropping a trailing slash from the base avoids a double slash before the path.
                if (base.endsWith("/")) {
                    base = base.substring(0, base.length() - 1);
                }
                return base + url.substring(hostEnd);
            }
        }
        return url;
    }

    public static String getIpFindUrl(String accessKey) {
        // The access key is appended verbatim, with no URL encoding.
        return "https://ipfind.co/me" + "?auth=" + accessKey;
    }

    public static String getForecastUrl(Context context, double latitude, double longitude) {
        StringBuilder s = new StringBuilder();
        // The flag is read once so the type number and the lang suffix below always agree: type 8
        // with lang, type 2 without.
        boolean isLangInRequestEnable = RemoteConfigManager.getInstance().isLangInRequestEnabled();
        s.append("version=1").append("&");

        if (isLangInRequestEnable) {
            s.append("type=8");
        } else {
            s.append("type=2");
        }

        s.append("&").append("app_id=").append("com.weather.radar.forecast.localdaily");
        // request is the last field, so the embedded URL's own '?' and parameters come after all
        // the proxy fields.
        s.append("&").append("request=").append("https://api.forecast.io/forecast/");
        s.append("TOH_KEY").append("/");
        // Coordinates use Double.toString form: 21.0 prints as "21.0" and 0.0001 as "1.0E-4".
        s.append(latitude).append(",");
        s.append(longitude);
        if (isLangInRequestEnable) {
            // The embedded URL has no query at this point, so lang starts with '?'.
            s.append("?").append("lang=").append(LocaleHelper.getLocale(context.getResources()));
        }
        // Encoding covers the whole inner string, while the debug log below shows it before
        // encoding.
        String encodedString = AppUtils.encode(s.toString());
        DebugLog.logd("URL: " + s.toString());
        String url = "http://weatherapi.example/api.php?param=" + encodedString;
        return url.trim();
    }

    public static String getIpLocationUrl() {
        StringBuilder s = new StringBuilder();
        s.append("version=1").append("&");
        // There is no remote-config lookup here: the type is fixed and no language is added.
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

        // The embedded geocode URL already has a query, so language joins with '&'. With the flag
        // off, this builder and getGeocodeAddressUrl both send type 4.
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
        // The address is the only caller-supplied text, and the only value passed through
        // AppUtils.urlEncode. Every other value is appended raw.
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
        // The time is appended as its decimal digits, forming the third comma-separated segment
        // after latitude and longitude.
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
