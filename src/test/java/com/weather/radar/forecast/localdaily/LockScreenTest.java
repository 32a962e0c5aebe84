/*
 * Robolectric tests for the lock-screen overlay, driven the way the system would drive it. Each
 * test turns the lock on from the home screen, sends a screen broadcast, and then builds the
 * LockScreenService that the app asked to start from the recorded intent. It then checks the views
 * that service added to the window manager. The helpers share the application context and the main
 * looper. The screen() helper returns only once the overlay exists and shows a maximum
 * temperature, so every later lookup through overlay() and text() assumes an attached lock window.
 */
package com.weather.radar.forecast.localdaily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.weather.radar.forecast.localdaily.activities.SettingActivity;
import com.weather.radar.forecast.localdaily.database.ApplicationModules;
import com.weather.radar.forecast.localdaily.database.PreferenceHelper;
import com.weather.radar.forecast.localdaily.models.weather.DataDay;
import com.weather.radar.forecast.localdaily.models.weather.WeatherEntity;
import com.weather.radar.forecast.localdaily.receiver.LockScreenReceiver;
import com.weather.radar.forecast.localdaily.service.LockScreenService;
import com.weather.radar.forecast.localdaily.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class LockScreenTest extends ServerTest {

    /**
     * Clearing the static registration before each test means each one starts with no monitor, so
     * counts such as lockReceivers reflect only what that test triggered.
     */
    @Before
    public void forgetTheLastProcessScreenMonitor() {
        // The registered receiver is kept statically, as for one process; each test is a new process.
        BaseApplication.unregisterScreenStateMonitor(context);
    }

    /**
     * Grants overlay drawing, so Settings.canDrawOverlays reports true, and then clicks the home
     * lock row to switch the lock on; the launched home screen is returned for later checks.
     */
    private MainActivity homeWithLockOn() throws Exception {
        server.setPosition("London"); // a Celsius country, whenever onboarding hears of it
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity home = launchHome();
        home.findViewById(R.id.ll_lock_home).performClick();
        return home;
    }

    /** Sends the screen broadcast as the system does and starts the service the app asked for. */
    private ServiceController<LockScreenService> screen(String action) throws Exception {
        // Emptying the started-service queue first makes getNextStartedService below return the
        // start caused by this broadcast and not an earlier one.
        shadowOf((Application) context).clearStartedServices();
        context.sendBroadcast(new Intent(action));
        // Broadcast receivers run on the main looper, so it is drained before looking for the
        // started service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf((Application) context).getNextStartedService();
        // Fails if the broadcast started a different service; if it started none, started is null
        // and this line throws.
        assertEquals(LockScreenService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run a started service by itself, so the test builds it from the
        // recorded intent and calls onCreate, then onStartCommand with flags 0 and start id 1.
        ServiceController<LockScreenService> lock = Robolectric.buildService(LockScreenService.class, started).create().startCommand(0, 1);
        // The overlay may be attached before the forecast is bound, so the wait also requires the
        // maximum temperature text to be filled in.
        await(() -> overlay() != null && text(R.id.tv_temperature_max_lock).length() > 0);
        runFor(200); // a few frames: the overlay is laid out
        return lock;
    }

    /**
     * The lock screen is added straight to the window manager rather than shown by an activity, so
     * its views are found here.
     */
    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /**
     * Returns the first attached window whose root has the lock-screen layout id, or null when no
     * lock is showing.
     */
    private View overlay() {
        for (View v : windows()) if (v.getId() == R.id.view_main_lock_screen) return v;
        return null;
    }

    /**
     * Gives "" when the id is not inside the overlay; throws if no overlay is attached.
     */
    private String text(int id) {
        TextView view = overlay().findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    /** The clock as the app is set to show it: "hh:mm" with the AM/PM marker beside it, or "HH:mm" alone. */
    private void assertClockShowsNow() {
        // The 12-hour setting is stored as a string, and parseBoolean turns anything but "true"
        // (null included) into false, which means 24-hour mode.
        boolean twelveHour = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        Date now = new Date();
        assertEquals(new SimpleDateFormat(twelveHour ? "hh:mm" : "HH:mm").format(now), text(R.id.tv_time_hour_lock));
        // In 24-hour mode the AM/PM label must be empty.
        assertEquals(twelveHour ? new SimpleDateFormat("a").format(now) : "", text(R.id.tv_type_time_lock_home));
    }

    /**
     * Rounds the converted value to a whole number, halves going up, so a converted 15.5 is
     * expected as "16".
     */
    private static String celsius(double f) {
        return String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(f)));
    }

    /**
     * Counts only LockScreenReceiver instances listening for SCREEN_ON, ignoring any other
     * receivers the app registers.
     */
    private int lockReceivers() {
        int n = 0;
        for (BroadcastReceiver r : shadowOf((Application) context).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)))
            if (r instanceof LockScreenReceiver) n++;
        return n;
    }

    @Test
    public void screenOffStartsTheLockScreenInTheForegroundFromOneReceiver() throws Exception {
        homeWithLockOn();
        // Opening home a second time must not add another receiver, so the count stays exactly 1.
        launchHome(); // the app opened again asks for the monitor again
        assertEquals(1, lockReceivers());
        ServiceController<LockScreenService> lock = screen(Intent.ACTION_SCREEN_OFF);
        // The service must have called startForeground, and did so with notification id 113.
        assertEquals(113, shadowOf(lock.get()).getLastForegroundNotificationId());
    }

    @Test
    public void overlayShowsTheCachedForecastInCelsius() throws Exception {
        homeWithLockOn();
        screen(Intent.ACTION_SCREEN_ON);
        // The current-location forecast is cached under the "CURRENT_ADDRESS" key; the overlay is
        // expected to show exactly this data.
        WeatherEntity w = ApplicationModules.getInstants().getWeatherData(context, "CURRENT_ADDRESS");
        DataDay today = w.getDaily().getData().get(0);
        assertTrue(text(R.id.tv_address_lock), text(R.id.tv_address_lock).startsWith("London"));
        assertClockShowsNow();
        // The unit marker is the lower-case "c", and every temperature below is the cached value
        // converted from Fahrenheit.
        assertEquals("c", text(R.id.tv_type_temperate_lock));
        assertEquals(celsius(today.getTemperatureMin()), text(R.id.tv_temperature_min_lock));
        assertEquals(celsius(today.getTemperatureMax()), text(R.id.tv_temperature_max_lock));
        assertEquals(celsius(today.getTemperatureMax()), text(R.id.tv_temperature_max_lock_details));
        assertEquals(celsius(w.getCurrently().getDewPoint()), text(R.id.tvDewPoint));
        assertEquals(AppUtils.translateSummary(w.getCurrently().getSummary(), context), text(R.id.tv_summary_lock));
        RecyclerView days = overlay().findViewById(R.id.rv_day_lock_details);
        // The day list has one row per cached daily entry.
        assertEquals(w.getDaily().getData().size(), days.getAdapter().getItemCount());
    }

    @Test
    public void withNothingCachedTheServiceLocatesFetchesKeepsAndShowsTheForecast() throws Exception {
        // This path goes through onboarding only and never opens home, so no forecast is cached
        // when the service starts.
        server.setPosition("London");
        ShadowSettings.setCanDrawOverlays(true);
        SettingActivity onboarding = Robolectric.buildActivity(SettingActivity.class).setup().get();
        onboarding.findViewById(R.id.tgLock_settings).performClick();
        onboarding.findViewById(R.id.tvDone).performClick();
        // the system restarts the sticky service before the home screen has fetched anything
        Robolectric.buildService(LockScreenService.class).create().startCommand(0, 1);
        // The overlay can only fill in if the service itself located the device and fetched the
        // forecast.
        await(() -> overlay() != null && text(R.id.tv_temperature_max_lock).length() > 0);
        WeatherEntity kept = ApplicationModules.getInstants().getWeatherData(context, "CURRENT_ADDRESS");
        // The stored timezone shows that the fetched forecast, saved under the current-address
        // key, is for the London position.
        assertEquals("Europe/London", kept.getTimezone());
        assertTrue(text(R.id.tv_address_lock), text(R.id.tv_address_lock).startsWith("London"));
        assertEquals(celsius(kept.getDaily().getData().get(0).getTemperatureMax()), text(R.id.tv_temperature_max_lock));
    }

    @Test
    public void slidingTheUnlockBarTakesTheOverlayDown() throws Exception {
        homeWithLockOn();
        ServiceController<LockScreenService> lock = screen(Intent.ACTION_SCREEN_ON);
        View bar = overlay().findViewById(R.id.iv_unlock);
        long t = SystemClock.uptimeMillis();
        // Presses at the bar's vertical middle, half that height past the left padding; for an
        // 80px-tall bar with 10px padding that is x=30, y=40.
        float y = bar.getHeight() / 2f, x = bar.getPaddingLeft() + y / 2;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Dragging to twice the bar width ends well past its right edge, so the slide is complete
        // whatever the bar's size.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, bar.getWidth() * 2, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, bar.getWidth() * 2, y, 0));
        // The width goes in the failure message because a zero-width bar would make the drag
        // meaningless.
        assertTrue(bar.getWidth() + "px", shadowOf(lock.get()).isStoppedBySelf());
        int shown = windows().size();
        lock.destroy(); // what the system does after stopSelf
        assertEquals(shown - 2, windows().size()); // the lock screen and its touch blocker
        assertNull(overlay());
    }

    @Test
    public void overlayButtonsRateShareAndOpenTheApp() throws Exception {
        MainActivity home = homeWithLockOn();
        ServiceController<LockScreenService> lock = screen(Intent.ACTION_SCREEN_ON);
        // A fake share target that resolves for ACTION_SEND text/plain, so the share button has a
        // package it can aim at.
        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new ActivityInfo();
        twitter.activityInfo.packageName = "com.twitter.android";
        twitter.activityInfo.name = "com.twitter.ShareActivity";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), twitter);
        Application app = (Application) context;

        overlay().findViewById(R.id.iv_rate_details_lock).performClick();
        // Rating opens the market details page for this package.
        assertEquals("market://details?id=" + context.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        overlay().findViewById(R.id.iv_share_details_lock).performClick();
        // The started activity carries the real share intent in EXTRA_INTENT, and that intent
        // targets the registered package.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.twitter.android", share.getPackage());

        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home); // the app went to the background
        overlay().findViewById(R.id.iv_camera_lock).performClick();
        // The camera button finishes the paused home activity, starts a fresh MainActivity and
        // stops the lock service.
        assertTrue(home.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(lock.get()).isStoppedBySelf());
    }

    @Test
    public void settingsDialogTurnsTheLockScreenOffAndTheHomeIconFollows() throws Exception {
        MainActivity home = homeWithLockOn();
        ServiceController<LockScreenService> lock = screen(Intent.ACTION_SCREEN_ON);
        overlay().findViewById(R.id.iv_setting_lock).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        // Clicks the daily-notification toggle, then the lock-screen toggle, and confirms with
        // Done; the checks below expect notifications on and the lock off.
        settings.findViewById(R.id.tg_notifi_screen_menu).performClick();
        settings.findViewById(R.id.tg_lock_screen_menu).performClick();
        settings.findViewById(R.id.tvDoneLock).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PreferenceHelper.isLockScreenEnable(context));
        assertEquals("true", PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context));
        // Switching the lock off stops the running service, swaps the home icon to the unlocked
        // drawable, and unregisters the screen receiver.
        assertTrue(shadowOf(lock.get()).isStoppedBySelf());
        ImageView icon = home.findViewById(R.id.iv_lock_home);
        assertEquals(R.drawable.ic_unlock_home, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(0, lockReceivers());
    }

    @Test
    public void minuteTickRedrawsTheClockAndAUnitChangeTheTemperatures() throws Exception {
        MainActivity home = homeWithLockOn();
        screen(Intent.ACTION_SCREEN_ON);
        ((TextView) overlay().findViewById(R.id.tv_time_hour_lock)).setText("");
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        assertClockShowsNow();

        home.findViewById(R.id.ll_unit_settings).performClick();
        // Gives the unit dialog, tagged "dialog", time to appear before its views are used.
        runFor(800);
        DialogFragment units = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog");
        // Toggles the temperature unit from Celsius to Fahrenheit and confirms.
        units.requireView().findViewById(R.id.tg_temperature).performClick();
        units.requireView().findViewById(R.id.btn_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DataDay today = ApplicationModules.getInstants().getWeatherData(context, "CURRENT_ADDRESS").getDaily().getData().get(0);
        assertEquals("f", text(R.id.tv_type_temperate_lock));
        // In Fahrenheit the cached value is shown just rounded, with no conversion.
        assertEquals(String.valueOf(Math.round(today.getTemperatureMax())), text(R.id.tv_temperature_max_lock));
    }

    @Test
    public void withTheLockScreenOffNothingShows() throws Exception {
        MainActivity home = homeWithLockOn();
        // Clicking the row while the lock is on asks for confirmation, and the positive button
        // accepts the switch-off.
        home.findViewById(R.id.ll_lock_home).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PreferenceHelper.isLockScreenEnable(context));
        assertEquals(0, lockReceivers());
        shadowOf((Application) context).clearStartedServices();
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // With the lock off, screen-on starts no service at all.
        assertNull(shadowOf((Application) context).getNextStartedService());
        // a sticky restart after the switch-off stops at once and shows nothing
        ServiceController<LockScreenService> lock = Robolectric.buildService(LockScreenService.class).create().startCommand(0, 1);
        // The restarted service stops itself straight away and never adds an overlay.
        assertTrue(shadowOf(lock.get()).isStoppedBySelf());
        assertNull(overlay());
    }
}
