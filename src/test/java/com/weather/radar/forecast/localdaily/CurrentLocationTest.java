/*
 * Robolectric tests of how the app finds the device's location and shows it as page 1 of the home
 * pager. Readings are fed through the shadow LocationManager, permission answers are delivered
 * through the shadow activity, and dialogs are clicked through ShadowDialog. Most tests set the
 * server's position to a city other than the device's, so the title shows whether the device's
 * location or the server-side fallback was used. They cover the location button, a failed address
 * lookup, denied permission, location services off, the IP lookup, the background-location row and
 * LocationService following the device.
 */
package com.weather.radar.forecast.localdaily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.auto.link.textview.AutoLinkTextView;
import com.utility.SharedPreference;
import com.weather.radar.forecast.localdaily.database.ApplicationModules;
import com.weather.radar.forecast.localdaily.database.PreferenceHelper;
import com.weather.radar.forecast.localdaily.models.weather.WeatherEntity;
import com.weather.radar.forecast.localdaily.service.FetchAddressIntentService;
import com.weather.radar.forecast.localdaily.service.LocationService;
import com.weather.radar.forecast.localdaily.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

public class CurrentLocationTest extends ServerTest {
    /**
     * Fine and coarse are granted together in most tests; one test grants only coarse to check the
     * approximate-location path.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private ShadowLocationManager lm;

    /** No news prompt at start (overlay allowed); location on, GPS and network providers on. */
    @Before
    public void device() {
        ShadowSettings.setCanDrawOverlays(true);
        lm = shadowOf((LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE));
        lm.setLocationEnabled(true);
        gps(true);
    }

    /**
     * Only GPS follows the flag; the network provider stays enabled, and at() reports through that
     * provider.
     */
    private void gps(boolean on) {
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** The device is now at lat,lng. */
    private void at(double lat, double lng) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(10);
        // A current timestamp and 10 m accuracy give a recent, precise reading.
        fix.setTime(System.currentTimeMillis());
        lm.simulateLocation(fix);
    }

    private String current() {
        return ApplicationModules.getCurrentAddress(context).getFormatted_address();
    }

    /** Page 1 shows the stand-in's forecast for the place in zone, as the app keeps it for the current location. */
    private WeatherEntity pageOneShowsForecastOf(MainActivity home, String zone) throws Exception {
        await(() -> {
            // The condition holds once the forecast kept under "CURRENT_ADDRESS" carries the
            // expected timezone, which tells which place it was fetched for.
            WeatherEntity kept = ApplicationModules.getInstants().getWeatherData(context, "CURRENT_ADDRESS");
            return kept != null && zone.equals(kept.getTimezone());
        });
        WeatherEntity kept = ApplicationModules.getInstants().getWeatherData(context, "CURRENT_ADDRESS");
        double f = kept.getCurrently().getTemperature();
        // The kept temperature is Fahrenheit; in Celsius mode it is converted before rounding, so
        // a kept 68.4 is expected on page 1 as 20.
        assertEquals(Math.round(AppUtils.isFahrenheit(context) ? f : AppUtils.fahrenheitToCelsius(f)),
                Long.parseLong(text(home, 1, R.id.tvTemperature)));
        return kept;
    }

    private static String title(MainActivity home) {
        return ((TextView) home.findViewById(R.id.tvTitle)).getText().toString();
    }

    private static String text(MainActivity home, int page, int id) {
        Fragment f = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    private static void click(int which) {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        Dialog d = null;
        // The loop keeps the last showing match, so the newest dialog is clicked; other dialog
        // types are ignored.
        for (Dialog each : shown) if (each.isShowing() && (each instanceof MaterialDialog || each instanceof AlertDialog)) d = each;
        // For a MaterialDialog any value other than BUTTON_POSITIVE maps to the negative action.
        if (d instanceof MaterialDialog) {
            ((MaterialDialog) d).getActionButton(which == DialogInterface.BUTTON_POSITIVE ? DialogAction.POSITIVE : DialogAction.NEGATIVE).performClick();
        } else {
            ((AlertDialog) d).getButton(which).performClick();
        }
        // Idling the main looper runs what the click posted before the test goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void answer(MainActivity home, int result) {
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(1004, asked.requestCode);
        int[] results = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(results, result);
        // Granting on the application first makes later permission checks pass; the callback is
        // then delivered by hand with the same answer for every requested permission.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf((Application) context).grantPermissions(asked.requestedPermissions);
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    /** launchHome, then the open-app ad closed as a person does: the start's location request follows. */
    private MainActivity home() throws Exception {
        MainActivity home = launchHome();
        java.util.ArrayList<android.view.View> close = new java.util.ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing()) d.getWindow().getDecorView().findViewsWithText(close, "Close", android.view.View.FIND_VIEWS_WITH_TEXT);
        // Every view with the text "Close" in any showing dialog is clicked.
        close.forEach(android.view.View::performClick);
        runFor(1000);
        return home;
    }

    @Test
    public void locationButtonTurnsEachFixIntoPageOne() throws Exception {
        shadowOf((Application) context).grantPermissions(LOCATION);
        // The server says New York while the device is in Paris, so a Paris title proves the
        // device's location was used.
        server.setPosition("New York");
        at(48.8566, 2.3522);
        MainActivity home = home();
        await(() -> title(home).equals("Paris, \u00cele-de-France, France"));
        assertEquals("Paris, \u00cele-de-France, France", current());
        WeatherEntity paris = pageOneShowsForecastOf(home, "Europe/Paris");

        // With full addresses off, the Sydney title is expected without the city name.
        SharedPreference.setBoolean(context, "KEY_FULL_ADDRESS", false);
        at(-33.8688, 151.2093);
        home.findViewById(R.id.ivLocation).performClick();
        await(() -> title(home).equals("New South Wales, Australia"));
        WeatherEntity sydney = pageOneShowsForecastOf(home, "Australia/Sydney");
        // Different temperatures show that a Sydney forecast was fetched rather than the Paris one
        // being kept.
        assertNotEquals(paris.getCurrently().getTemperature(), sydney.getCurrently().getTemperature(), 0.001);
        assertEquals("AU", PreferenceHelper.getCountryCode(context));
        // The pager must stay on page 1, the current-location page.
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void fetcherIsFreeAgainAfterAFailedAddressLookup() throws Exception {
        shadowOf((Application) context).grantPermissions(LOCATION);
        server.setPosition("New York");
        MainActivity home = home();
        server.setPosition("Berlin");
        // Latitude 95 lies outside -90 to 90, so no address can be found for it; the title is
        // expected to fall back to the server's Berlin.
        at(95, 0);
        home.findViewById(R.id.ivLocation).performClick();
        await(() -> title(home).equals("Berlin,Germany"));
        // A valid Tokyo reading must still be looked up after that failure.
        at(35.6762, 139.6503);
        home.findViewById(R.id.ivLocation).performClick();
        await(() -> title(home).equals("Tokyo, Japan"));
    }

    @Test
    public void withoutPermissionTheButtonAsksAndTheAnswerDecides() throws Exception {
        server.setPosition("New York");
        at(48.8566, 2.3522);
        MainActivity home = home();
        server.setPosition("Berlin");
        home.findViewById(R.id.ivLocation).performClick();
        // Denying must fall back to the server's place and record the never-ask-again flag.
        answer(home, PackageManager.PERMISSION_DENIED);
        await(() -> title(home).equals("Berlin,Germany"));
        assertTrue(PreferenceHelper.isLocationPermissionNeverAskAgainSelected(context));

        home.findViewById(R.id.ivLocation).performClick();
        // A later grant must switch to the device's Paris location.
        answer(home, PackageManager.PERMISSION_GRANTED);
        await(() -> title(home).startsWith("Paris"));
    }

    @Test
    public void locationOffAsksForTheSettingsOrUsesTheIpLookup() throws Exception {
        shadowOf((Application) context).grantPermissions(LOCATION);
        gps(false);
        server.setPosition("New York");
        at(48.8566, 2.3522);
        MainActivity home = home();
        server.setPosition("Berlin");
        home.findViewById(R.id.ivLocation).performClick();
        // Cancelling the location-settings prompt falls back to the server's place.
        click(DialogInterface.BUTTON_NEGATIVE);
        await(() -> title(home).equals("Berlin,Germany"));

        home.findViewById(R.id.ivLocation).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        Intent settings;
        // Other activities started along the way are skipped until the location-settings one is
        // found.
        do settings = shadowOf(home).getNextStartedActivityForResult().intent;
        while (!Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(settings.getAction()));
        gps(true);
        // The result is CANCELED even though GPS is now on, so the test expects the app to check
        // the providers again rather than go by the result code.
        shadowOf(home).receiveResult(settings, android.app.Activity.RESULT_CANCELED, null);
        await(() -> title(home).startsWith("Paris"));
    }

    @Test
    public void ipLookupGivesTheServersPlaceOrOfflinePagesAndAToast() throws Exception {
        server.setPosition("New York");
        PreferenceHelper.saveApiKeyFindLocation(context, "not-a-key");
        // With the key "not-a-key" stored, the launch is expected to end offline and show the
        // failure toast.
        MainActivity offline = launchHome();
        await(() -> offline.isOffline);
        assertEquals("Detect current location failed.", ShadowToast.getTextOfLatestToast());
        offline.finish();

        PreferenceHelper.saveApiKeyFindLocation(context, "");
        MainActivity home = home();
        server.setPosition("Berlin");
        click(DialogInterface.BUTTON_NEGATIVE); // the location popup: Deny
        await(() -> title(home).equals("Berlin,Germany"));
        assertEquals("DE", PreferenceHelper.getCountryCode(context));
        // The key stored after the lookup must be one the server issued.
        assertTrue(server.isIssuedKey(PreferenceHelper.getApiKeyFindLocation(context)));
    }

    @Test
    public void backgroundLocationRowAsksWithItsPopup() throws Exception {
        shadowOf((Application) context).grantPermissions(LOCATION);
        server.setPosition("New York");
        at(48.8566, 2.3522);
        MainActivity home = home();
        await(() -> title(home).startsWith("Paris"));
        server.setPosition("Berlin");
        home.findViewById(R.id.fr_background_location).performClick();
        MaterialDialog popup = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.content_request_background_location_popup),
                ((AutoLinkTextView) popup.getCustomView()).getText().toString());
        // Declining the popup falls back to the server's place.
        popup.getActionButton(DialogAction.NEGATIVE).performClick();
        await(() -> title(home).equals("Berlin,Germany"));

        home.findViewById(R.id.fr_background_location).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        // Accepting asks for ACCESS_BACKGROUND_LOCATION; denying it below still leaves the
        // foreground grant, so the title returns to Paris.
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        answer(home, PackageManager.PERMISSION_DENIED);
        await(() -> title(home).startsWith("Paris"));
        assertTrue(PreferenceHelper.isLocationPermissionNeverAskAgainSelected(context));
        // Counting MaterialDialogs before and after the third click checks that no popup appears
        // once never-ask-again is set; the title then comes from the server's Tokyo.
        long popups = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof MaterialDialog).count();
        server.setPosition("Tokyo");
        home.findViewById(R.id.fr_background_location).performClick();
        await(() -> title(home).equals("Tokyo,Japan"));
        assertEquals(popups, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof MaterialDialog).count());
    }

    /** The next service the app started of the given class (as the system would start it), or null. */
    private Intent started(Class<?> service) {
        Intent next;
        // Entries are consumed while searching, so services of other classes started before the
        // match are dropped from the queue; null means none matched.
        do next = shadowOf((Application) context).getNextStartedService();
        while (next != null && !service.getName().equals(next.getComponent().getClassName()));
        return next;
    }

    /** The device moves to Sydney; the address lookup that LocationService starts is run. */
    private void moveToSydney() throws InterruptedException {
        at(-33.8688, 151.2093);
        runFor(500);
        Intent lookup = started(FetchAddressIntentService.class);
        assertNotNull(lookup);
        // Robolectric only records started services, so the address lookup is created and run here
        // by hand.
        Robolectric.buildService(FetchAddressIntentService.class, lookup).create().startCommand(0, 1);
    }

    @Test
    public void locationServiceFollowsTheDeviceToPageOne() throws Exception {
        shadowOf((Application) context).grantPermissions(LOCATION);
        gps(false);
        server.setPosition("New York");
        MainActivity home = home();
        // With GPS off the start shows a prompt; after it is cancelled, the LocationService the
        // app started is built here from its intent.
        click(DialogInterface.BUTTON_NEGATIVE); // the start's GPS prompt: Cancel
        LocationService service = Robolectric.buildService(LocationService.class, started(LocationService.class)).create().startCommand(0, 1).get();
        // The service must run in the foreground with a notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        runFor(500);

        moveToSydney();
        await(() -> title(home).equals("Sydney, New South Wales, Australia"));
        assertEquals("Sydney, New South Wales, Australia", current());
    }

    @Test
    public void locationServiceFollowsTheDeviceWithApproximateLocationOnly() throws Exception {
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Started without an intent and with no home screen, so the result is checked in the
        // stored current address instead of a title.
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        runFor(500);
        moveToSydney();
        // The null check comes first because current() would throw before any address is stored.
        await(() -> ApplicationModules.getCurrentAddress(context) != null && current().equals("Sydney, New South Wales, Australia"));
    }
}
