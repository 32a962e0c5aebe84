/*
 * Robolectric tests of what the home screen shows after start-up; each test sets the server's
 * position first and then launches the home screen. They cover the defaults written on the first
 * launch and the jump straight to MainActivity on the next one, one pager page per place with its
 * own forecast, and the saved forecast plus a network-settings message when there is no
 * connection.
 */
package com.weather.radar.forecast.localdaily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.utility.SharedPreference;
import com.weather.radar.forecast.localdaily.activities.SettingActivity;
import com.weather.radar.forecast.localdaily.database.Preference;
import com.weather.radar.forecast.localdaily.models.Location.Address;
import com.weather.radar.forecast.localdaily.models.Location.Geometry;
import com.weather.radar.forecast.localdaily.models.Location.Location;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class AppStartTest extends ServerTest {

    private static String text(MainActivity home, int page, int id) {
        // The tag follows FragmentPagerAdapter's "android:switcher:<pager id>:<position>" form, so
        // this finds the fragment only once that page has been created.
        Fragment f = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    private static String title(MainActivity home) {
        return ((TextView) home.findViewById(R.id.tvTitle)).getText().toString();
    }

    @Test
    public void firstLaunchAppliesIpDefaultsAndLaterLaunchesGoStraightHome() throws Exception {
        server.setPosition("New York");
        launchHome();
        assertEquals("Mph", SharedPreference.getString(context, "WIND_SPEED_UNIT", ""));

        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class, launcher).setup().get();
        // The second launch goes through the launcher activity, which must finish at once and
        // start MainActivity.
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeHasAPagePerPlaceWithItsOwnForecast() throws Exception {
        server.setPosition("New York");
        Address london = new Address("London, United Kingdom", false);
        london.setGeometry(new Geometry(new Location(51.51, -0.13)));
        // Saved before launch so the pager holds a second place: the test reads the current place
        // on page 1 and London on page 2.
        Preference.saveAddress(context, london);

        MainActivity home = launchHome();
        assertTrue(title(home), title(home).startsWith("New York"));
        // Temperature and summary together serve as the assertion message and as the value that
        // page 2 must differ from.
        String here = text(home, 1, R.id.tvTemperature) + text(home, 1, R.id.tvSummary);
        assertTrue(here, text(home, 1, R.id.tvTemperature).matches("-?\\d+"));

        ((androidx.viewpager.widget.ViewPager) home.findViewById(R.id.pager)).setCurrentItem(2);
        runFor(3000);
        assertEquals("London, United Kingdom", title(home));
        assertNotEquals(here, text(home, 2, R.id.tvTemperature) + text(home, 2, R.id.tvSummary));
    }

    @Test
    public void offlineShowsTheSavedForecastAndSaysSo() throws Exception {
        server.setPosition("Paris");
        MainActivity online = launchHome();
        String temperature = text(online, 1, R.id.tvTemperature);

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With no active network info the shadow ConnectivityManager reports no connection for the
        // second launch.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity offline = launchHome();
        assertEquals(temperature, text(offline, 1, R.id.tvTemperature));
        boolean said = false;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(android.R.id.message);
            // A dialog without a standard message view gives null here and is skipped; the |= lets
            // any one matching dialog pass.
            said |= d.isShowing() && message != null && message.getText().toString().equals(context.getString(R.string.msg_network_setttings));
        }
        assertTrue(said);
    }
}
