/*
 * Robolectric tests that place the app's home-screen widgets through the shadow AppWidgetManager
 * and check what each one draws and does. Weather and addresses come from the ServerTest base
 * class and saved preferences. The test calls place() before any view(), text(), row() or tap() on
 * the returned widget id. The first place() in a test registers every widget provider found in the
 * manifest. runRefreshJob stands in for the job scheduler: it runs the queued refresh in the
 * service on a worker thread, while the test thread keeps calling runFor.
 */
package com.weather.radar.forecast.localdaily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.AlarmClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.app.JobIntentService;
import androidx.fragment.app.DialogFragment;

import com.weather.radar.forecast.localdaily.activities.SettingActivity;
import com.weather.radar.forecast.localdaily.database.ApplicationModules;
import com.weather.radar.forecast.localdaily.database.Preference;
import com.weather.radar.forecast.localdaily.models.Location.Address;
import com.weather.radar.forecast.localdaily.models.Location.Geometry;
import com.weather.radar.forecast.localdaily.models.Location.Location;
import com.weather.radar.forecast.localdaily.models.weather.WeatherEntity;
import com.weather.radar.forecast.localdaily.service.WidgetDataService;
import com.weather.radar.forecast.localdaily.service.WidgetService;
import com.weather.radar.forecast.localdaily.util.AppUtils;
import com.weather.radar.forecast.localdaily.util.DateFormatUtils;
import com.weather.radar.forecast.localdaily.widgets.WidgetSettings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

public class WidgetsTest extends ServerTest {
    /**
     * P is the package with a trailing dot, so class names can be appended to it. TIME accepts any
     * text that starts with a clock such as "09:41 PM".
     */
    private static final String P = "com.weather.radar.forecast.localdaily.", TIME = "\\d\\d:\\d\\d.*", LONDON = "London, United Kingdom";

    private AppWidgetManager manager() {
        return AppWidgetManager.getInstance(context);
    }

    /** The launcher places a widget of provider P + "widgets." + name; the system knows them from the manifest. */
    @SuppressWarnings("unchecked")
    private int place(String name) throws Exception {
        // Providers are registered only when none are installed yet, so only the first place() in
        // a test does the setup below.
        if (manager().getInstalledProviders().isEmpty()) {
            // P minus its trailing dot is the package name, which limits the query to this app's
            // update receivers.
            Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(P.substring(0, P.length() - 1));
            for (ResolveInfo r : context.getPackageManager().queryBroadcastReceivers(update, 0)) {
                AppWidgetProviderInfo info = new AppWidgetProviderInfo();
                info.provider = new ComponentName(context, r.activityInfo.name);
                shadowOf(manager()).addInstalledProvider(info);
            }
            // There are 16 providers: the 8 sizes used below (4x1 to 5x4), each in a plain and a
            // transparent provider.
            assertEquals(16, manager().getInstalledProviders().size());
            // As on a device: an update naming one provider reaches only it, lists get their adapters,
            // JobIntentService holds no JobScheduler of an earlier test.
            widgetUpdatesReachOnlyTheNamedProvider();
            shadowOf(manager()).setAlwaysRecreateViewsDuringUpdate(true);
            // The field is private, so it is cleared through reflection.
            Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
            enqueuers.setAccessible(true);
            ((Map<?, ?>) enqueuers.get(null)).clear();
        }
        // The layout is derived from the provider name, for example
        // "transparent.WidgetTransparentProvider_5x4" gives "view_widget_transparent_5x4" and
        // "WidgetProvider_4x3" gives "view_widget_4x3". Only the transparent names start with "t".
        String layout = "view_widget_" + (name.startsWith("t") ? "transparent_" : "") + name.substring(name.length() - 3);
        // The provider class is loaded from its name, which is why the cast is unchecked.
        int id = shadowOf(manager()).createWidget((Class<? extends AppWidgetProvider>) Class.forName(P + "widgets." + name),
                context.getResources().getIdentifier(layout, "layout", context.getPackageName()));
        runFor(300);
        return id;
    }

    private View view(int id, int viewId) {
        return shadowOf(manager()).getViewFor(id).findViewById(viewId);
    }

    private String text(int id, int viewId) {
        return ((TextView) view(id, viewId)).getText().toString();
    }

    /** Row i of a widget's list as the host shows it. */
    private String row(int id, int list, int i) {
        ListView l = (ListView) view(id, list);
        // The adapter is asked directly for row i with no view to recycle. The row is read as
        // "<day or hour> <max temperature>".
        View row = l.getAdapter().getView(i, null, l);
        return ((TextView) row.findViewById(R.id.tv_day_item_widget_hourly)).getText() + " " + ((TextView) row.findViewById(R.id.tv_temp_max_item_widget_hourly)).getText();
    }

    private void tap(int id, int viewId) throws InterruptedException {
        // performClick returns true only when the view has a click listener, so this assertion
        // fails on a view the widget left without an action.
        assertTrue(view(id, viewId).performClick());
        runFor(300);
    }

    private boolean spinning(int id) {
        // The refresh shows as "spinning" while the animated icon is visible and the static
        // refresh icon is gone.
        return view(id, R.id.iv_refresh_widget_animation).getVisibility() == View.VISIBLE
                && view(id, R.id.iv_refresh_widget).getVisibility() == View.GONE;
    }

    private static Intent started() {
        // Each call takes the next started intent off the application's queue, so two calls never
        // return the same intent.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private Address save(String name, double lat, double lng) {
        Address a = new Address(name, false);
        a.setGeometry(new Geometry(new Location(lat, lng)));
        Preference.saveAddress(context, a);
        return a;
    }

    private long savedAt(Address a) {
        // The time the cached weather was saved tells whether a refresh job really fetched again
        // or reused the cache.
        return ApplicationModules.getInstants().getWeatherData(context, ApplicationModules.getAddressId(a)).getUpdatedTime();
    }

    /** The queued refresh runs as JobIntentService runs it: onHandleWork on a worker thread. */
    private void runRefreshJob(Address a) throws Exception {
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        assertNotNull("no refresh queued", jobs.getPendingJob(1104));
        // The pending job is cancelled so the scheduler never runs it as well. Cancelling it also
        // means a later getPendingJob(1104) can only see a newly queued refresh.
        jobs.cancel(1104);
        // The work intent is rebuilt with the refresh extra and the id of the address to refresh.
        Intent work = new Intent().putExtra(P + "WIDGET_REFRESH", P + "WIDGET_REFRESH").putExtra("ADDRESS_ID", ApplicationModules.getAddressId(a));
        WidgetDataService service = Robolectric.buildService(WidgetDataService.class).create().get();
        // onHandleWork is protected, so it is called through reflection.
        Method handle = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        FutureTask<Object> worker = new FutureTask<>(() -> handle.invoke(service, work));
        // The work runs off the test thread, so if it waits on work posted to the main looper, the
        // loop below can keep calling runFor. The loop gives up after 100 rounds of 200.
        new Thread(worker).start();
        for (int i = 0; i < 100 && !worker.isDone(); i++) runFor(200);
        assertTrue("worker still waiting", worker.isDone());
        // get() rethrows any exception from onHandleWork, so a failure inside the job fails the
        // test.
        worker.get();
        runFor(300);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void everySizeDrawsTheCachedForecastOfItsAddressAndItsExtras() throws Exception {
        server.setPosition("New York");
        WidgetSettings.setTransparentOpacity(context, 0.4f);
        // "android:switcher:<pager id>:1" is the tag FragmentPagerAdapter gives the page at
        // position 1.
        View page = launchHome().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView();
        String shown = ((TextView) page.findViewById(R.id.tvTemperature)).getText() + "|" + ((TextView) page.findViewById(R.id.tvSummary)).getText()
                + "|" + DateFormatUtils.formatDateWithDay(context, "America/New_York");  // on the home page
        for (String size : new String[]{"4x1", "4x2", "4x3", "4x4", "5x1", "5x2", "5x3", "5x4"}) {
            for (String where : new String[]{"WidgetProvider_" + size, "transparent.WidgetTransparentProvider_" + size}) {
                // The transparent widgets and the 5-wide plain ones use the tv_temp_max,
                // tv_temp_min, tv_wind and similar view ids. The 4-wide plain ones use tv_widget_*
                // ids.
                boolean clear = where.startsWith("t"), own = clear || size.startsWith("5");
                // The number of rows is the size's third character, for example "4x3" gives '3' -
                // '0' = 3.
                int id = place(where), rows = size.charAt(2) - '0', temperature = clear ? R.id.tv_temp : R.id.tv_widget_temperature;
                assertEquals(where, shown, text(id, temperature) + "|"
                        + text(id, clear ? R.id.tv_summary : R.id.tv_widget_summary) + "|" + text(id, R.id.tv_widget_date));
                assertTrue(where, text(id, clear ? R.id.tv_address_name : R.id.tv_widget_address_name).startsWith("New York") && text(id, R.id.tv_widget_hour).matches(TIME));
                assertNotNull(where, ((ImageView) view(id, clear ? R.id.iv_summary : R.id.iv_widget_summary)).getDrawable());
                // Only the plain 4x1 widget has no minimum and maximum temperatures to compare.
                if (own || rows > 1) assertTrue(where, Integer.parseInt(text(id, own ? R.id.tv_temp_max : R.id.tv_widget_temperature_max))
                        >= Integer.parseInt(text(id, own ? R.id.tv_temp_min : R.id.tv_widget_temperature_min)));
                if (rows > 1) {
                    assertTrue(where, own ? text(id, R.id.tv_wind).matches("\\d+ " + context.getString(R.string.distance_mi)) && text(id, R.id.tv_humidity).matches("\\d+%")
                            && text(id, R.id.tv_rain_probability).matches("\\(.+\\) \\d+%") && !text(id, R.id.tv_uv_index).equals("--")
                            : text(id, R.id.tv_widget_humidity).matches(".+ \\d+%") && text(id, R.id.tv_widget_chance_of_rain).matches(".+ \\d+%"));
                    // A transparent widget shows a moon-phase image and a plain 5-wide one shows
                    // the sunset time. A plain 4-wide widget passes this check without a check.
                    assertTrue(where, clear ? ((ImageView) view(id, R.id.iv_moon_phases)).getDrawable() != null : !own || text(id, R.id.tv_sunset).matches(TIME));
                }
                // The opacity 0.4 set above gives an alpha of 0.4 × 255 = 102. ">>> 24" takes the
                // alpha byte of the ARGB pixel, and the delta of 3 allows for rounding.
                if (clear) assertEquals(where, 102, ((BitmapDrawable) ((ImageView) view(id, R.id.iv_background_widget)).getDrawable())
                        .getBitmap().getPixel(50, 50) >>> 24, 3);  // alpha: the opacity set in the widget settings
                if (rows >= 3) {
                    // Widgets of three or more rows have hourly and daily lists of five rows each.
                    // Row 4 is the last one, for example "Mon. 12".
                    assertEquals(where, 5, ((ListView) view(id, R.id.widget_hourly_list)).getAdapter().getCount());
                    assertTrue(where, row(id, R.id.widget_hourly_list, 4).matches(TIME + " -?\\d+"));
                    assertTrue(where, row(id, R.id.widget_daily_list, 4).matches("\\p{L}{2,}\\.? -?\\d+"));
                }
            }
        }
    }

    @Test
    public void aForecastOfFourDaysFillsTheDailyList() throws Exception {
        server.setPosition("New York");
        launchHome();
        WeatherEntity w = ApplicationModules.getInstants().getWeatherData(context, "CURRENT_ADDRESS");
        // The daily forecast is cut to its first four days and saved back under the same key. The
        // widget must still draw rows 0 to 3.
        w.getDaily().getData().subList(4, w.getDaily().getData().size()).clear();
        ApplicationModules.getInstants().saveWeatherData(context, "CURRENT_ADDRESS", w);
        int id = place("WidgetProvider_4x3");
        for (int i = 0; i < 4; i++) assertTrue(row(id, R.id.widget_daily_list, i).matches("\\p{L}{2,}\\.? -?\\d+"));
    }

    @Test
    public void theReportedHeightPicksOneOfTheFourLayouts() throws Exception {
        save(LONDON, 51.51, -0.13);
        int id = place("transparent.WidgetTransparentProvider_5x4");
        // Robolectric's host tags the root view with the id of the layout it applied, so the tag
        // shows which layout each reported maximum height selected.
        int frame = context.getResources().getIdentifier("widget_frame", "id", "android");  // tags the applied layout
        int[][] cases = {{300, R.layout.view_widget_transparent_5x4}, {420, R.layout.view_widget_transparent_5x4_hl},
                {470, R.layout.view_widget_transparent_5x4_s8}, {600, R.layout.view_widget_transparent_5x4_note8}};
        for (int[] c : cases) {
            Bundle options = new Bundle();
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, c[0]);
            manager().updateAppWidgetOptions(id, options);
            runFor(300);
            assertEquals("height " + c[0], c[1], shadowOf(manager()).getViewFor(id).getTag(frame));
        }
    }

    @Test
    public void arrowsStepThroughTheAddressesAndANewAddressRedraws() throws Exception {
        save(LONDON, 51.51, -0.13);
        int id = place("WidgetProvider_4x1");
        // With London as the only saved address, there is nothing to step to.
        assertEquals(View.GONE, view(id, R.id.iv_next_widget).getVisibility());
        save("Paris, France", 48.86, 2.35);
        // Saving a second address must redraw the widget by itself, with no tap needed to show the
        // arrows.
        runFor(300);
        assertEquals(View.VISIBLE, view(id, R.id.iv_previous_widget).getVisibility());
        assertEquals(LONDON, text(id, R.id.tv_widget_address_name));
        tap(id, R.id.iv_next_widget);
        assertEquals("Paris, France", text(id, R.id.tv_widget_address_name));
        // Stepping wraps around: a second next from London comes back to London, and previous from
        // London goes to Paris.
        tap(id, R.id.iv_next_widget);
        assertEquals(LONDON, text(id, R.id.tv_widget_address_name));
        tap(id, R.id.iv_previous_widget);
        assertEquals("Paris, France", text(id, R.id.tv_widget_address_name));
    }

    @Test
    public void refreshFetchesAndRedrawsThenIsThrottledAndZeroLongitudeEnds() throws Exception {
        Address london = save(LONDON, 51.51, -0.13);
        int id = place("WidgetProvider_5x2");
        // Nothing is cached yet for London, so the widget shows "--" and the spinner until the
        // refresh job runs.
        assertEquals("--", text(id, R.id.tv_widget_temperature));
        assertTrue(spinning(id));
        runRefreshJob(london);
        long fetched = savedAt(london);
        assertTrue(text(id, R.id.tv_widget_temperature).matches("-?\\d+"));
        assertFalse(spinning(id));

        tap(id, R.id.iv_refresh_widget);
        // The temperature is still shown after the tap, because the refresh tap's update only
        // changes part of the widget.
        assertTrue(text(id, R.id.tv_widget_temperature).matches("-?\\d+"));  // the spinner's update is partial
        AppUtils.updateAllWidgets(context);  // which Robolectric's host drops: the next redraw shows it
        runFor(300);
        assertTrue(spinning(id));
        runRefreshJob(london);
        // An unchanged save time shows that the second job, run straight after the first, reused
        // the cache instead of fetching.
        assertEquals(fetched, savedAt(london));
        assertFalse(spinning(id));

        // Greenwich is a case of a refresh that must still end the spinner and must not queue
        // itself again at once.
        Address greenwich = save("Greenwich, United Kingdom", 51.48, 0.0);  // longitude exactly 0
        tap(id, R.id.iv_next_widget);
        runRefreshJob(greenwich);
        assertFalse(spinning(id));
        AppUtils.updateAllWidgets(context);
        runFor(300);
        // After a full redraw, no new refresh job may be pending for this address.
        assertNull("retried at once", context.getSystemService(JobScheduler.class).getPendingJob(1104));
    }

    @Test
    public void tapsOpenTheAppAtTheAddressTheAlarmsTheCalendarAndSettings() throws Exception {
        server.setPosition("New York");
        save(LONDON, 51.51, -0.13);
        launchHome();
        int id = place("WidgetProvider_4x1");
        // With the default settings, tapping the date opens the app at the current address.
        tap(id, R.id.tv_widget_date);
        assertEquals(ApplicationModules.getCurrentAddress(context).getFormatted_address(), started().getStringExtra("KEY_LOCATION_WIDGET"));

        tap(id, R.id.iv_next_widget);
        // Tapping the widget body starts SettingActivity. Building that activity from the intent,
        // and then MainActivity from the intent it starts, checks that the selected address
        // (London) reaches the home title.
        tap(id, R.id.rl_widget);
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, started()).setup().get();
        MainActivity home = Robolectric.buildActivity(MainActivity.class, shadowOf(setting).getNextStartedActivity()).setup().get();
        runFor(3000);
        assertEquals(LONDON, ((TextView) home.findViewById(R.id.tvTitle)).getText().toString());

        // With these two settings on, the clock and the date open the system alarms and the
        // calendar instead.
        WidgetSettings.setOpenAlarmOnClickTime(context, true);
        WidgetSettings.setOpenCalendarOnDateClick(context, true);
        tap(id, R.id.tv_widget_hour);
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, started().getAction());
        tap(id, R.id.tv_widget_date);
        assertTrue(started().getDataString().startsWith("content://com.android.calendar/time/"));
        tap(id, R.id.iv_widget_setting);
        assertEquals("OPEN_WIDGET_SETTINGS", started().getStringExtra("OPEN_WIDGET_SETTINGS"));
    }

    @Test
    public void minuteTickKeepsTheClockAndPowerSaveShowsTheWarning() throws Exception {
        save(LONDON, 51.51, -0.13);
        int id = place("WidgetProvider_4x1");
        Intent start;
        // Other services may be started first, so started services are skipped until WidgetService
        // comes up.
        do {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!WidgetService.class.getName().equals(start.getComponent().getClassName()));
        // When started, the service must post a foreground notification.
        assertNotNull(shadowOf(Robolectric.buildService(WidgetService.class, start).create().startCommand(0, 1).get()).getLastForegroundNotification());
        ((TextView) view(id, R.id.tv_widget_hour)).setText("");
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        runFor(300);
        assertTrue(text(id, R.id.tv_widget_hour).matches(TIME));

        assertEquals(View.GONE, view(id, R.id.iv_widget_warning).getVisibility());
        // Robolectric's PowerManager is switched to power-save mode, and the change is broadcast
        // as the system would do.
        shadowOf(context.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        context.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        runFor(300);
        assertEquals(View.VISIBLE, view(id, R.id.iv_widget_warning).getVisibility());
        tap(id, R.id.iv_widget_warning);
        assertEquals(context.getString(R.string.msg_power_save_mode_is_active), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aUnitChangeRedrawsEveryWidgetAndList() throws Exception {
        server.setPosition("New York");
        MainActivity home = launchHome();
        int plain = place("WidgetProvider_4x3"), clear = place("transparent.WidgetTransparentProvider_4x2");
        // The first character of "before" is the plain widget's temperature unit. The rest is the
        // transparent widget's temperature and the first daily row, which must all change with the
        // unit.
        String before = text(plain, R.id.tv_widget_temp_unit) + text(clear, R.id.tv_temp) + row(plain, R.id.widget_daily_list, 0);
        home.findViewById(R.id.ll_unit_settings).performClick();
        runFor(1000);
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog");
        ((ToggleButton) dialog.getView().findViewById(R.id.tg_temperature)).performClick();
        dialog.getView().findViewById(R.id.btn_done).performClick();
        runFor(500);
        assertNotEquals(before.charAt(0), text(plain, R.id.tv_widget_temp_unit).charAt(0));
        assertNotEquals(before.substring(1), text(clear, R.id.tv_temp) + row(plain, R.id.widget_daily_list, 0));
    }
}
