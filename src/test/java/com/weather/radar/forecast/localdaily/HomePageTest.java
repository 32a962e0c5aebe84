/*
 * Checks the home screen's pages, lists and detail dialogs against the forecasts the app caches.
 * launchWith sets the server's position and saves addresses before launching home. page selects a
 * pager page, tap opens the hour or day list, row scrolls to a row, and dialog opens a row's
 * details link. Expected texts are recomputed from the cached WeatherEntity, with deg for the
 * temperature unit and time for the place's time zone, so they follow whatever units the settings
 * hold. Tests that send requests to the unreachable DOWN address or move the server clock reset
 * both in finally.
 */
package com.weather.radar.forecast.localdaily;

import static com.weather.radar.forecast.localdaily.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.*;
import android.view.*;
import android.widget.*;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.utility.SharedPreference;
import com.weather.radar.forecast.localdaily.activities.MyLocationActivity;
import com.weather.radar.forecast.localdaily.analytics.AdConfig;
import com.weather.radar.forecast.localdaily.database.*;
import com.weather.radar.forecast.localdaily.common.callbacks.ClockListener;
import com.weather.radar.forecast.localdaily.models.Location.*;
import com.weather.radar.forecast.localdaily.models.weather.*;
import com.weather.radar.forecast.localdaily.util.AppUtils;

import java.lang.reflect.Field;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

/** Native text measuring: list rows cut texts off and show their "more" link as on a phone. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomePageTest extends ServerTest {
    /**
     * NY is the name of a saved address and its cache id. HERE is the cache id of the current
     * address. DOWN is a loopback port with nothing listening, so requests to it fail.
     */
    private static final String NY = "New York, United States", HERE = "CURRENT_ADDRESS", DOWN = "http://127.0.0.1:1";

    private static View page(MainActivity home, int i) {
        ((ViewPager) home.findViewById(pager)).setCurrentItem(i);
        // The pager creates page fragments around the current item, so the page is selected before
        // its fragment is looked up by the adapter's tag.
        return home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager + ":" + i).getView();
    }

    private static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    /**
     * Reads the cached forecast stored under an address id, either HERE or a saved address's name.
     */
    private WeatherEntity cached(String id) { return ApplicationModules.getInstants().getWeatherData(context, id); }

    /**
     * Converts the Fahrenheit value unless the app shows Fahrenheit, then rounds. For example, 50
     * F gives (50 - 32) * 5 / 9 = 10, so "10".
     */
    private String deg(double f) { return String.valueOf(Math.round(AppUtils.isFahrenheit(context) ? f : (f - 32) * 5 / 9)); }

    private String time(long sec, String zone, String pattern) {
        // Formats Unix seconds in the place's zone with English names, matching how the app shows
        // times for that place.
        return DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH).format(Instant.ofEpochSecond(sec).atZone(ZoneId.of(zone)));
    }

    private MainActivity launchWith(String here, String... saved) throws Exception {
        server.setPosition(here);
        for (String name : saved) {
            Address a = new Address(name, false);
            // Every saved address gets the same New York coordinates, so each saved place's
            // forecast is fetched for New York.
            a.setGeometry(new Geometry(new Location(40.7128, -74.006)));
            Preference.saveAddress(context, a);
        }
        return launchHome();
    }

    /** Large text, as a person may set it: a list row's fields are then cut whatever the hour's weather, so each row shows its details link. */
    private MainActivity launchWithLargeText(String here, String... saved) throws Exception {
        RuntimeEnvironment.setFontScale(2f);
        return launchWith(here, saved);
    }

    private static View tap(MainActivity home, View v) throws Exception {
        v.performClick();
        // Runs three seconds so the list screen that replaces the pager is built and filled before
        // it is returned.
        runFor(3000);
        return home.findViewById(fragment_container);
    }

    private static View row(View screen, int list, int i) throws Exception {
        ListView lv = screen.findViewById(list);
        await(() -> lv.getChildCount() > 0);
        lv.setSelection(i);
        runFor(300);
        // After scrolling, list children are indexed from the first visible row, so the position
        // is shifted by getFirstVisiblePosition.
        return lv.getChildAt(i - lv.getFirstVisiblePosition());
    }

    private static View dialog(View link) throws Exception {
        // The link's parent must be visible before the click, or a click on a hidden link would
        // still pass.
        assertEquals(View.VISIBLE, ((View) link.getParent()).getVisibility());
        link.performClick();
        runFor(300);
        return ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
    }

    private static void assertBackHome(MainActivity home, String title) throws Exception {
        runFor(1000);
        // Back to home means the fragment container is empty, the pager shows, the title is
        // restored and the toolbar shows the menu icon again.
        assertNull(home.getSupportFragmentManager().findFragmentById(fragment_container));
        assertEquals(View.VISIBLE, home.findViewById(pager).getVisibility());
        assertEquals(title, text(home.findViewById(toolbar), tvTitle));
        assertEquals(R.drawable.ic_menu, shadowOf(((Toolbar) home.findViewById(toolbar)).getNavigationIcon()).getCreatedFromResId());
    }

    private void changeCache(String key, Object value) throws Exception {
        String store = "com.weather.radar.forecast.localdailyWEATHER_DATA";
        // The store is one JSON object whose HERE entry is itself a JSON string, so that string is
        // parsed, changed and written back as a string.
        JSONObject all = new JSONObject(SharedPreference.getString(context, store, "{}")), here = new JSONObject(all.getString(HERE));
        SharedPreference.setString(context, store, all.put(HERE, here.put(key, value).toString()).toString());
    }

    private static String shown(View page) { return text(page, tvTemperature) + text(page, tvSummary) + text(page, tvWind) + text(page, tvHumidity); }

    @Test
    public void pullToRefreshFetchesUsesTheCacheAndFallsBack() throws Exception {
        View page = page(launchWith("New York"), 1);
        SwipeRefreshLayout swipe = page.findViewById(swipe_refresh_layout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        OnRefreshListener pull = (OnRefreshListener) listener.get(swipe);
        String first = shown(page);
        // Moves the server's clock nine hours ahead, so a real new fetch returns values that
        // differ from the first ones.
        server.setClock(Clock.offset(Clock.systemUTC(), Duration.ofHours(9)));
        try {
            pull.onRefresh();
            runFor(1500);
            // Pulling within 15 minutes of the last update must leave the page unchanged.
            assertEquals("the fresh cache is used", first, shown(page));

            // Ages the cache by 20 minutes, past the 15-minute window, so the next pull fetches
            // again.
            changeCache("updatedTime", System.currentTimeMillis() - 20 * 60000);
            pull.onRefresh();
            await(() -> !first.equals(shown(page)));

            String fresh = shown(page);
            // Moves the cached latitude from about 40.71 to 40.8. That is roughly 0.09 degrees, or
            // about 10 km, so with the server down the cache may not stand in and a toast is
            // shown.
            changeCache("latitude", "40.8");
            System.setProperty("weather.server", DOWN);
            pull.onRefresh();
            await(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("a cache 10 km off is not used", context.getString(R.string.msg_forecast_not_updated), ShadowToast.getTextOfLatestToast());
            assertEquals(fresh, shown(page));
            assertFalse(swipe.isRefreshing());
        } finally {
            server.setClock(Clock.systemUTC());
            System.setProperty("weather.server", server.baseUrl());
        }
    }

    @Test
    public void hourlyListInThePlacesZoneAndOneHoursDialog() throws Exception {
        MainActivity home = launchWithLargeText("Tokyo", NY);
        View page = page(home, 2);
        runFor(3000);
        // First hour of New York's cached forecast, while the device's own position is Tokyo.
        DataHour hour = cached(NY).getHourly().getData().get(0);

        View row = row(tap(home, page.findViewById(llMoreHour)), lvHour, 0);
        // The row's time must be in New York's zone, not the device's.
        assertEquals(time(hour.getTime(), "America/New_York", AppUtils.getTimePattern(context)), text(row, tvTimeHour));
        assertEquals(deg(hour.getTemperature()), text(row, tvTemperature));
        assertNotNull(((ImageView) row.findViewById(ivWeather)).getDrawable());
        // For example, a probability of "0.35" gives " 35%".
        String rain = " " + (int) (Float.parseFloat(hour.getPrecipProbability()) * 100) + "%";
        assertTrue(text(row, tv_chance_of_rain).endsWith(rain));

        View dialog = dialog(row.findViewById(tv_detail_weather_item));
        for (int id : new int[]{tvTimeHour, tvTemperature, tvPressure, tvPrecipitation}) assertEquals(text(row, id), text(dialog, id));
        assertTrue(text(dialog, tv_chance_of_rain).endsWith(rain));

        String moon = text(row, tv_moon_phases);
        ShadowDialog.getLatestDialog().dismiss();
        home.findViewById(ll_unit_settings).performClick();
        runFor(1000);
        ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog")).requireView().findViewById(btn_done).performClick();
        runFor(1000);
        assertEquals("a settings update keeps the moon phase", moon, text(row(home.findViewById(fragment_container), lvHour, 0), tv_moon_phases));
    }

    @Test
    public void chartDailyListOneDaysDialogAndTheUpArrowBack() throws Exception {
        MainActivity home = launchWithLargeText("Tokyo");
        String title = text(home.findViewById(toolbar), tvTitle);
        RecyclerView chart = page(home, 1).findViewById(rvChartDaily);
        View list = tap(home, page(home, 1).findViewById(llMoreDay));
        // Tracks the first of the first four days with the highest precipIntensity. A later day
        // must be strictly wetter to replace it. Intensities 0.1, 0.4, 0.2, 0.4 give day 1.
        int wettest = 0;
        for (int i = 0; i < 4; i++) {
            DataDay day = cached(HERE).getDaily().getData().get(i);
            View column = chart.getChildAt(i), row = row(list, lvDay, i);
            // Chart columns add a suffix character after the temperature, while list rows show the
            // bare number.
            assertEquals(deg(day.getTemperatureMin()) + "\u1d52", text(column, tv_temp_min));
            assertEquals(deg(day.getTemperatureMax()) + "\u1d52", text(column, tv_temp_max));
            assertEquals(time(day.getTime(), "Asia/Tokyo", "EEEE"), text(row, tvTimeHour));
            assertEquals(deg(day.getTemperatureMin()), text(row, tvMinTemperature));
            assertEquals(deg(day.getTemperatureMax()), text(row, tvMaxTemperature));
            if (day.getPrecipIntensity() > cached(HERE).getDaily().getData().get(wettest).getPrecipIntensity()) wettest = i;
        }
        View row = row(list, lvDay, wettest);
        View dialog = dialog(row.findViewById(tv_detail_weather_item));
        assertEquals(text(row, tvTimeHour), text(dialog, tvDateHourly));
        for (int id : new int[]{tvMinTemperature, tvMaxTemperature, tvPrecipitation, tvPressure}) assertEquals(text(row, id), text(dialog, id));

        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(home).clickMenuItem(android.R.id.home);
        assertBackHome(home, title);
    }

    @Test
    public void aWeekdaysHoursBackAndTheCacheOnASecondOpen() throws Exception {
        MainActivity home = launchWith("Tokyo");
        String title = text(home.findViewById(toolbar), tvTitle);
        RecyclerView days = page(home, 1).findViewById(rvDay);
        DataDay day = cached(HERE).getDaily().getData().get(2);
        // Tapping a weekday on page 1 opens that day's hours, fetched for day.getTime().
        View hours = tap(home, days.getChildAt(2).findViewById(tv_day_of_week));
        WeatherEntity saved = ApplicationModules.getInstants().getHourlyWeatherData(context, day.getTime(), HERE);
        assertNotNull("cached under <time>_<address id>", saved);
        assertEquals(time(day.getTime(), "Asia/Tokyo", AppUtils.getTimePattern(context)), text(row(hours, lvHour, 0), tvTimeHour));

        // Sends the hardware back key to the activity, the second way back home after the up arrow
        // in the previous test.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertBackHome(home, title);
        // With the server unreachable, opening the same day again must fill the list from the
        // hourly cache saved above.
        System.setProperty("weather.server", DOWN);
        try {
            View again = tap(home, days.getChildAt(2).findViewById(tv_day_of_week)).findViewById(lvHour);
            assertEquals(saved.getHourly().getData().size(), ((ListView) again).getCount());
        } finally {
            System.setProperty("weather.server", server.baseUrl());
        }
    }

    @Test
    public void unitChangesRedrawThePageAndTheDialogsShowTheSame() throws Exception {
        MainActivity home = launchWith("Tokyo");
        View page = page(home, 1);
        boolean wasF = AppUtils.isFahrenheit(context);
        String date = text(page, tvDate);

        home.findViewById(ll_unit_settings).performClick();
        runFor(1000);
        View units = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
        units.findViewById(tg_temperature).performClick();
        units.findViewById(tg_time_format).performClick();
        // Pairs of a settings row and the position to pick in its list dialog.
        for (int[] pick : new int[][]{{rl_distance_format, 2}, {rl_pressure_format, 1}, {rl_precipitation_format, 1}, {rl_date_format, 2}}) {
            units.findViewById(pick[0]).performClick();
            runFor(300);
            RecyclerView choices = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
            // Each list dialog's RecyclerView is measured and laid out by hand at 900 pixels so
            // its rows exist and can be clicked.
            int size = View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY);
            choices.measure(size, size);
            choices.layout(0, 0, 900, 900);
            choices.getChildAt(pick[1]).performClick();
            runFor(300);
        }
        units.findViewById(btn_done).performClick();
        runFor(1000);

        WeatherEntity w = cached(HERE);
        // The temperature toggle flips the unit letter shown on the page.
        assertEquals(wasF ? "C" : "F", text(page, tvTypeTemperature));
        // 0.44704 converts miles per hour to metres per second. For example, 10 mph gives 4.47 and
        // rounds to 4, and the text before the first comma must be "4 " plus the unit.
        assertEquals(Math.round(w.getCurrently().getWindSpeed() * 0.44704) + " " + context.getString(R.string.distance_ms), text(page, tvWind).split(",")[0]);
        assertTrue(text(page, tvPressure).endsWith(context.getString(R.string.unit_inHg)));
        assertTrue(text(page, tvPrecipitation).endsWith(context.getString(R.string.unit_in)));
        String pattern = AppUtils.getTimePattern(context);
        assertEquals(time(w.getDaily().getData().get(0).getSunriseTime(), "Asia/Tokyo", pattern), text(page, tvSunrise));
        assertNotEquals(date, text(page, tvDate));
        assertEquals(deg(w.getHourly().getData().get(0).getTemperature()), text(((RecyclerView) page.findViewById(rvHour)).getChildAt(0), tvTemperature));

        View now = dialog(page.findViewById(tv_detail_currently));
        for (int id : new int[]{tvTemperature, tvTypeTemperature, tvMaxTemperature, tvMinTemperature, tv_rain_probability, tvWind, tvSummary}) assertEquals(text(page, id), text(now, id));
        View detail = dialog(page.findViewById(tv_detail_weather_detail));
        for (int id : new int[]{tvHumidity, tv_chance_of_rain, tvPrecipitation, tvWillHome, tvSunrise, tvDewPoint, tvCloudCover,
                tv_uv_index, tvPressure, tvSunset, tv_moon_phases}) assertEquals(text(page, id), text(detail, id));
        ShadowDialog.getLatestDialog().dismiss();
        ((TextView) page.findViewById(tvHour)).setText("");
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        runFor(200);
        // Compares only the first five characters of the formatted time with the page's clock
        // text.
        assertEquals(time(System.currentTimeMillis() / 1000, "Asia/Tokyo", pattern).substring(0, 5), text(page, tvHour));
    }

    @Test
    public void aClockListenerLeavingOnTheTickLeavesThePageClockRunning() throws Exception {
        // The listener removes itself while the notifier is delivering the tick. The page's own
        // clock must still be updated on that same tick.
        AdConfig.ClockNotifier.register(new ClockListener() {
            public void onTimeFormatChanged() {}
            public void onDateChanged() {}
            public void updateClock() { AdConfig.ClockNotifier.unregister(this); }
        });
        View page = page(launchWith("Tokyo"), 1);
        ((TextView) page.findViewById(tvHour)).setText("");
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        runFor(200);
        assertEquals(time(System.currentTimeMillis() / 1000, "Asia/Tokyo", AppUtils.getTimePattern(context)).substring(0, 5), text(page, tvHour));
    }

    @Test
    public void shareRateMyLocationsTheAdPageAndTheLockText() throws Exception {
        MainActivity home = launchWith("Paris", NY, "Rome", "Madrid");
        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new ActivityInfo();
        twitter.activityInfo.packageName = twitter.activityInfo.name = "com.twitter.android";
        // Registers an app that handles plain-text sends, so sharing from home opens a chooser.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), twitter);
        View page = page(home, 1);
        page.findViewById(iv_share_home).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(home).getNextStartedActivity().getAction());
        page.findViewById(iv_rate_home).performClick();
        assertEquals("market://details?id=" + context.getPackageName(), shadowOf(home).getNextStartedActivity().getDataString());
        page.findViewById(ll_click_location).performClick();
        assertEquals(MyLocationActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        assertEquals(View.VISIBLE, home.getLockTextView().getVisibility());
        // The assertion message gives the reason: the home temperature-unit toggle is wired only
        // in the full version.
        assertEquals("wired in the full version only", View.GONE, home.findViewById(tg_temperature_unit_home).getVisibility());
        // Page 5 shows ads in place of the weather block and must contain a native ad view.
        View ad = page(home, 5);
        runFor(3000);
        assertEquals(View.GONE, ad.findViewById(ll_home_weather).getVisibility());
        assertEquals(View.VISIBLE, ad.findViewById(ll_adsview).getVisibility());
        assertTrue(((ViewGroup) ad.findViewById(ll_native_home_page)).getChildCount() > 0);
        // Launching home with one saved address must hide the lock text. The launch above, with
        // three saved addresses, showed it.
        assertEquals(View.GONE, launchWith("Paris", "Berlin").getLockTextView().getVisibility());
    }
}
