/*
 * Robolectric tests for the daily weather-news dialog that the app shows after the phone is
 * unlocked. The default time zone is shifted so that the device's local clock reads a chosen hour.
 * The last-shown date in shared preferences is moved back a day so the news is due again. unlock()
 * sends the screen-on and user-present broadcasts and builds whatever GetDataNewsService the app
 * started; the dialog is then found among the shown dialogs. Every service built this way is
 * destroyed after the test, and the saved zone is restored.
 */
package com.weather.radar.forecast.localdaily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.utility.SharedPreference;
import com.weather.radar.forecast.localdaily.database.ApplicationModules;
import com.weather.radar.forecast.localdaily.fragments.NavigationDrawerFragment;
import com.weather.radar.forecast.localdaily.models.Location.Address;
import com.weather.radar.forecast.localdaily.models.weather.Currently;
import com.weather.radar.forecast.localdaily.models.weather.DataDay;
import com.weather.radar.forecast.localdaily.models.weather.WeatherEntity;
import com.weather.radar.forecast.localdaily.news.GetDataNewsService;
import com.weather.radar.forecast.localdaily.news.WeatherNewsHelper;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

public class NewsTest extends ServerTest {
    /**
     * The zone the JVM had before the test, put back in restoreZone.
     */
    private TimeZone zone;
    private final List<ServiceController<GetDataNewsService>> services = new ArrayList<>();

    /** By default the device clock reads about noon, inside the hours the news may show. */
    @Before
    public void deviceAtNoon() {
        zone = TimeZone.getDefault();
        deviceAt(12);
    }

    /** Sets the device time zone so the local clock reads hour:mm (the date stays the same from noon). */
    private static void deviceAt(int hour) {
        // The current UTC hour, from 0 to 23; the local offset is hour minus this, so at 09:xx UTC
        // a target of 12 gives "GMT+3".
        long utcHour = System.currentTimeMillis() / 3600000L % 24;
        // "%+d" always prints a sign, so a zero offset becomes "GMT+0"; offsets are whole hours,
        // so the minutes stay as they are.
        TimeZone local = TimeZone.getTimeZone(String.format(Locale.US, "GMT%+d", hour - utcHour));
        TimeZone.setDefault(local);
        // Joda time keeps its own default zone, so it is set too, keeping both clocks on the same
        // local hour.
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(local));
    }

    @After
    public void restoreZone() {
        // Pending main-looper work is run before the services are torn down.
        shadowOf(Looper.getMainLooper()).idle();
        services.forEach(ServiceController::destroy); // as the system ends them, so none stays subscribed
        TimeZone.setDefault(zone);
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(zone));
    }

    /** The app was installed (and the news last marked) on an earlier day. */
    private void lastShownYesterday() {
        // Stores the date from 24 hours ago as dd/MM/yyyy under the news flag key, so today counts
        // as not yet shown.
        SharedPreference.setString(context, "com.utilityFLAG_SHOW_WEATHER_NEWS",
                DateTimeFormat.forPattern("dd/MM/yyyy").print(System.currentTimeMillis() - 86400000L));
    }

    /** The person unlocks the phone: returns the news service the system started, or null. */
    private GetDataNewsService unlock() {
        // Each call removes one queued start, so the empty loop runs until the queue is drained
        // and only this unlock's start is seen below.
        while (shadowOf((Application) context).getNextStartedService() != null) { }
        // A real unlock sends screen-on followed by user-present; both are sent in that order.
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf((Application) context).getNextStartedService();
        // Null means the app chose not to show the news this time.
        if (started == null) return null;
        assertEquals(GetDataNewsService.class.getName(), started.getComponent().getClassName());
        services.add(Robolectric.buildService(GetDataNewsService.class, started).create().startCommand(0, 1));
        return services.get(services.size() - 1).get();
    }

    /** The person closes the open-app ad the app shows on its start. */
    private static void closeStartAd() {
        ArrayList<View> close = new ArrayList<>();
        // Collects every view labelled "Close" in every showing dialog and clicks them all.
        ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing)
                .forEach(d -> d.getWindow().getDecorView().findViewsWithText(close, "Close", View.FIND_VIEWS_WITH_TEXT));
        close.forEach(View::performClick);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog shownNews() {
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && d.findViewById(R.id.container_weather_news) != null).findFirst().orElse(null);
    }

    private static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void unlockShowsTodaysForecastOnceADay() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        server.setPosition("New York");
        launchHome();
        closeStartAd();
        lastShownYesterday();

        GetDataNewsService service = unlock();
        assertNotNull(service);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        await(() -> shownNews() != null);
        Dialog news = shownNews();

        // The first saved address; its id is the key of the cached forecast the dialog should
        // show.
        Address first = ApplicationModules.getAddressList(context).get(0);
        WeatherEntity w = ApplicationModules.getInstants().getWeatherData(context, ApplicationModules.getAddressId(first));
        ZoneId there = ZoneId.of(w.getTimezone());
        LocalDate today = LocalDate.now(there);
        // Picks the daily entry whose epoch-second time falls on today in the forecast's own time
        // zone, which is not necessarily the first entry.
        DataDay day = w.getDaily().getData().stream()
                .filter(d -> Instant.ofEpochSecond(d.getTime()).atZone(there).toLocalDate().equals(today))
                .findFirst().get();
        Currently now = w.getCurrently();
        assertEquals(first.getFormatted_address(), text(news, R.id.tv_address_name));
        // The date text must include today's short weekday name in the device locale.
        assertTrue(text(news, R.id.tvDate), text(news, R.id.tvDate).contains(today.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.getDefault())));
        assertEquals(now.getSummary(), text(news, R.id.tvSummary));
        // A resource id of zero would mean no precipitation icon was set.
        assertNotEquals(0, shadowOf(((ImageView) news.findViewById(R.id.ivPrecipType)).getDrawable()).getCreatedFromResId());
        assertEquals(String.valueOf(Math.round(day.getTemperatureMax())), text(news, R.id.tv_temp_max));
        assertEquals(String.valueOf(Math.round(day.getTemperatureMin())), text(news, R.id.tv_temp_min));
        // A New York position gives Fahrenheit, labelled with a capital "F".
        assertEquals("F", text(news, R.id.tv_temp_max_unit));
        // Wind reads as some text with a digit, then ", " and a single direction word.
        assertTrue(text(news, R.id.tvWind), text(news, R.id.tvWind).matches(".*\\d.*, \\S+"));
        // The probability is a string fraction, with null taken as 0; for example "0.5" gives 50
        // and an expected ending of " 50%".
        int chance = (int) (Float.parseFloat(now.getPrecipProbability() == null ? "0" : now.getPrecipProbability()) * 100);
        assertTrue(text(news, R.id.tv_rain_probability), text(news, R.id.tv_rain_probability).endsWith(" " + chance + "%"));

        // The news was marked shown, so a second unlock the same day starts no service.
        assertNull("a second unlock the same day shows nothing", unlock());
    }

    @Test
    public void dialogButtonsCloseOpenTheAppAndItsSettings() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        server.setPosition("London");
        MainActivity home = launchHome();
        closeStartAd();
        // Pausing and stopping home puts the app in the background before the unlock.
        Instrumentation system = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
        system.callActivityOnPause(home);
        system.callActivityOnStop(home);
        Application app = (Application) context;

        lastShownYesterday();
        GetDataNewsService service = unlock();
        await(() -> shownNews() != null);
        click(shownNews(), R.id.btn_got_it);
        assertNull(shownNews());
        // "Got it" closes the dialog, stops the service and opens nothing.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(app).getNextStartedActivity());

        lastShownYesterday();
        unlock();
        await(() -> shownNews() != null);
        click(shownNews(), R.id.btn_more_details);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // More details opens MainActivity in a new task and closes the dialog.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(shownNews());

        lastShownYesterday();
        unlock();
        await(() -> shownNews() != null);
        click(shownNews(), R.id.tv_link_app_settings);
        Intent settings = shadowOf(app).getNextStartedActivity();
        // The settings link opens the app with an OPEN_APP_SETTINGS extra, and the activity built
        // from that intent is expected to open its drawer.
        assertTrue(settings.hasExtra("OPEN_APP_SETTINGS"));
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, settings).setup().get();
        // Drawer opening is animated, so the clock is run forward before and after a drawn frame.
        runFor(4000);
        View decor = opened.getWindow().getDecorView(); // a frame drawn lets the drawer settle
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        runFor(100);
        assertTrue(NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START));

        // Came to turn the news off: the drawer toggle does it at once, and the other screen follows.
        opened.findViewById(R.id.tg_daily_weather_news).performClick();
        assertFalse(WeatherNewsHelper.isWeatherNewsEnabled(context));
        // The toggle on the home screen left behind must also show the news as off.
        assertFalse(((ToggleButton) home.findViewById(R.id.tg_daily_weather_news)).isChecked());
    }

    @Test
    public void drawerTurnsNewsOffAfterConfirmingAndOnAgain() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity home = launchHome();
        ToggleButton toggle = home.findViewById(R.id.tg_daily_weather_news);
        // News is on by default after install.
        assertTrue("on from install", toggle.isChecked());

        // Turning it off leaves it on until the user confirms, and confirming is done with the
        // negative action.
        toggle.performClick();
        assertTrue(WeatherNewsHelper.isWeatherNewsEnabled(context));
        assertTrue(toggle.isChecked());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(WeatherNewsHelper.isWeatherNewsEnabled(context));
        assertFalse(toggle.isChecked());

        // Without overlay permission, turning the news on still enables it but shows the dialog
        // asking for that permission.
        ShadowSettings.setCanDrawOverlays(false);
        toggle.performClick();
        assertTrue(WeatherNewsHelper.isWeatherNewsEnabled(context));
        assertTrue(toggle.isChecked());
        String ask = context.getString(R.string.lbl_today_weather_news);
        assertTrue("asks for the overlay permission", ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && d instanceof MaterialDialog && ask.equals(((MaterialDialog) d).getTitleView().getText().toString())));
    }

    @Test
    public void newsOffOrNoOverlayShowsNothing() throws Exception {
        // Overlay permission is not granted here, so the service stops itself without showing
        // anything and leaves the day unmarked.
        launchHome();
        lastShownYesterday();
        GetDataNewsService service = unlock();
        await(() -> shadowOf(service).isStoppedBySelf());
        assertNull(shownNews());
        assertTrue("not marked shown", WeatherNewsHelper.shouldShowWeatherNews(context));

        ShadowSettings.setCanDrawOverlays(true);
        deviceAt(3);
        // At 3:00 the unlock starts no service, since the news is not shown before 5:00.
        assertNull("not before 5:00", unlock());
        deviceAt(12);
        // With news disabled, even a due day at noon starts no service.
        WeatherNewsHelper.setWeatherNewsEnabled(context, false);
        assertNull(unlock());
    }
}
