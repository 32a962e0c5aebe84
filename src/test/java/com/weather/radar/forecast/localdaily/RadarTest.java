/*
 * Checks the radar screen opened from the home drawer: the WebView URL built from the current
 * address and the unit settings, and the JavaScript interface named Android through which the page
 * reports its layers and links. Tests feed that bridge either the JSON the server's page embeds,
 * read over HTTP by pageReport(), or hand-written JSON, then look at the visible views, the last
 * URL loaded and the activities started. open() fixes the wind unit to m/s and the temperature to
 * Celsius before opening, so the expected URLs and metric strings do not depend on onboarding
 * defaults.
 */
package com.weather.radar.forecast.localdaily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.utility.SharedPreference;
import com.weather.radar.forecast.localdaily.analytics.AdConfig;
import com.weather.radar.forecast.localdaily.database.ApplicationModules;
import com.weather.radar.forecast.localdaily.database.PreferenceHelper;
import com.weather.radar.forecast.localdaily.models.Location.Address;
import com.weather.radar.forecast.localdaily.models.WindSpeed;
import com.weather.radar.forecast.localdaily.radar.RadarActivity;
import com.weather.radar.forecast.localdaily.radar.RadarJsBridge;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RadarTest extends ServerTest {

    /**
     * The intent home used to start the radar; kept so a test can build a second RadarActivity
     * from it and check what the app remembered.
     */
    private Intent radarIntent;

    /** Home, then the drawer's radar row; builds the RadarActivity the app starts. */
    private RadarActivity open() throws Exception {
        server.setPosition("New York");
        MainActivity home = launchHome();
        // Units as the unit settings store them (the onboarding's country defaults vary with timing).
        SharedPreference.setString(context, "WIND_SPEED_UNIT", WindSpeed.Ms.toString());
        PreferenceHelper.saveStringSPR("KEY_TEMPERATURE_F", "false", context);
        click(home.findViewById(R.id.llWeatherRadar));
        // The start is read from the shadow instead of being launched, so the test builds the
        // activity itself.
        radarIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(RadarActivity.class.getName(), radarIntent.getComponent().getClassName());
        return Robolectric.buildActivity(RadarActivity.class, radarIntent).setup().get();
    }

    /** Clicks, then runs the main looper (ButterKnife's click debounce re-arms there). */
    private static void click(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String lastUrl(RadarActivity radar) {
        // The shadow records every URL passed to loadUrl, including javascript: URLs, which is how
        // tests see the scripts sent to the page.
        return shadowOf((WebView) radar.findViewById(R.id.web_view_radar)).getLastLoadedUrl();
    }

    private static RadarJsBridge bridge(RadarActivity radar) {
        // Null when the activity registered no interface under the name Android.
        return (RadarJsBridge) shadowOf((WebView) radar.findViewById(R.id.web_view_radar)).getJavascriptInterface("Android");
    }

    /** What the stand-in page's script hands to Android.returnAndroid. */
    private static String pageReport(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // 13 is the length of the marker text, so start points just past the equals sign and
            // its following space.
            int start = html.indexOf("var REPORT = ") + 13;
            // The value runs up to the next semicolon and newline and is a JSON string literal, so
            // Gson turns it into the raw JSON text the page would pass on.
            return new Gson().fromJson(html.substring(start, html.indexOf(";\n", start)), String.class);
        }
    }

    private static String text(RadarActivity radar, int id) {
        return ((TextView) radar.findViewById(id)).getText().toString();
    }

    @Test
    public void drawerOpensRadarPageForTheCurrentAddress() throws Exception {
        RadarActivity radar = open();
        String name = radarIntent.getStringExtra("ADDRESS_NAME");
        assertTrue(name, name.startsWith("New York"));
        assertEquals(name, text(radar, R.id.tv_address_radar));
        Address address = ApplicationModules.getAddressByName(context, name);
        // The expected URL carries the address's coordinates, wind as the overlay, and ms for the
        // m/s wind unit that open() stored.
        assertEquals(server.baseUrl() + "/en/apiv2/radarWeather.php?lat=" + address.getGeometry().getLocation().getLat()
                + "&lng=" + address.getGeometry().getLocation().getLng()
                + "&overlay=wind&metricWind=ms&application_id=com.weather.radar.forecast.localdaily", lastUrl(radar));
        assertTrue(bridge(radar) != null);
        assertEquals("{\"layouts\":[{\"name\":\"wind\"}]}", pageReport(lastUrl(radar)));
    }

    @Test
    public void reportedLayersShowMenuAndTitleAndLinksOpen() throws Exception {
        RadarActivity radar = open();
        // Before the page reports anything, the layer menu button stays hidden.
        assertEquals(View.GONE, radar.findViewById(R.id.btn_drop_menu_radar).getVisibility());
        // Hands the page's own report to the bridge, as the page's script would.
        bridge(radar).returnAndroid(pageReport(lastUrl(radar)));
        // The short run lets work the bridge posts to the main looper reach the views.
        runFor(100);
        assertEquals(View.VISIBLE, radar.findViewById(R.id.btn_drop_menu_radar).getVisibility());
        assertEquals(View.VISIBLE, radar.findViewById(R.id.tv_type_radar).getVisibility());
        assertEquals("Wind", text(radar, R.id.tv_type_radar));

        // A report with a url key instead opens that address in an external viewer.
        bridge(radar).returnAndroid("{\"url\":\"https://example.org/radar-info\"}");
        Intent link = shadowOf(radar).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.org/radar-info", link.getDataString());

        // An empty layer list hides the menu button again.
        bridge(radar).returnAndroid("{\"layouts\":[]}");
        runFor(100);
        assertEquals(View.GONE, radar.findViewById(R.id.btn_drop_menu_radar).getVisibility());
    }

    @Test
    public void layerMenuChoiceSetsTitleSendsJsAndIsKeptOnReopen() throws Exception {
        RadarActivity radar = open();
        bridge(radar).returnAndroid("{\"layouts\":[{\"name\":\"wind\"},{\"name\":\"temp\"}]}");
        runFor(100);
        click(radar.findViewById(R.id.iv_drop_menu));
        ViewGroup items = radar.findViewById(R.id.ll_overlay_menu);
        assertEquals(2, items.getChildCount());
        assertEquals("Temperature", ((TextView) items.getChildAt(1).findViewById(R.id.tv_overlay_title)).getText().toString());
        click(items.getChildAt(1));
        assertEquals("Temperature", text(radar, R.id.tv_type_radar));
        // Choosing a layer sends its script to the page through loadUrl, with °C because open()
        // stored Celsius.
        assertEquals("javascript:W.overlays.temp.setMetric('°C')", lastUrl(radar));
        assertEquals(View.GONE, radar.findViewById(R.id.fr_drop_menu_radar).getVisibility());

        // A new activity built from the same intent must start on the chosen layer, carried in its
        // URL as overlay=temp with metric=C.
        RadarActivity again = Robolectric.buildActivity(RadarActivity.class, radarIntent).setup().get();
        assertEquals("Temperature", text(again, R.id.tv_type_radar));
        assertTrue(lastUrl(again), lastUrl(again).contains("&overlay=temp&metric=C&"));

        // With no active network, the menu button shows a toast and the menu stays closed.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        click(again.findViewById(R.id.iv_drop_menu));
        assertEquals(context.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, again.findViewById(R.id.fr_drop_menu_radar).getVisibility());
    }

    @Test
    public void reloadBackAndStoreLinks() throws Exception {
        RadarActivity radar = open();
        WebView web = radar.findViewById(R.id.web_view_radar);
        web.loadUrl("about:blank");
        click(radar.findViewById(R.id.btn_radar_reload));
        // After a blank page is loaded, reload leaves the wind overlay's metric script as the last
        // URL.
        assertEquals("javascript:W.overlays.wind.setMetric('m/s')", lastUrl(radar));

        // Store links are taken over and opened with the market scheme, links to the other listed
        // site open outside unchanged, and any other host returns false and stays in the WebView.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://play.google.com/store/apps/details?id=com.example.app"));
        assertEquals("market://details?id=com.example.app", shadowOf(radar).getNextStartedActivity().getDataString());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.windy.com/about"));
        assertEquals("https://www.windy.com/about", shadowOf(radar).getNextStartedActivity().getDataString());
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/"));
        assertNull(shadowOf(radar).getNextStartedActivity());

        click(radar.findViewById(R.id.btn_back_radar));
        assertTrue(radar.isFinishing());
    }

    @Test
    public void temperatureUnitChangeWhileOpenSendsMetricJs() throws Exception {
        RadarActivity radar = open();
        PreferenceHelper.saveStringSPR("KEY_TEMPERATURE_F", "true", context);
        // Changing the saved unit and notifying makes the open radar send the Fahrenheit metric
        // script at once.
        AdConfig.TemperatureUnitNotifier.notifyChanged();
        assertEquals("javascript:W.overlays.temp.setMetric('°F')", lastUrl(radar));
    }
}
