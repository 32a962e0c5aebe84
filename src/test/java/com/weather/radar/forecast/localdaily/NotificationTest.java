/*
 * Drives the app's ongoing and daily notifications end to end under Robolectric against the local
 * server: each test onboards with both notification toggles on, starts by hand the service the app
 * asked for, and then inspects what the shadow NotificationManager holds. The helpers work
 * together: started() drains the shadow application's queue of started services, posted() reads a
 * notification by id, and ongoingView() inflates the ongoing notification's RemoteViews so its
 * TextViews can be read. Jobs scheduled through android-job are run on the test thread with
 * runJob(), so each test decides when a job fires and then checks what it started.
 */
package com.weather.radar.forecast.localdaily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.utility.SharedPreference;
import com.weather.radar.forecast.localdaily.activities.SettingActivity;
import com.weather.radar.forecast.localdaily.database.ApplicationModules;
import com.weather.radar.forecast.localdaily.database.PreferenceHelper;
import com.weather.radar.forecast.localdaily.service.DailyNotificationService;
import com.weather.radar.forecast.localdaily.service.OngoingNotificationService;
import com.weather.radar.forecast.localdaily.util.AppUtils;

import java.time.Clock;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class NotificationTest extends ServerTest {
    /**
     * Tag of the periodic job that restarts the ongoing notification service; tests count requests
     * under this tag to check that exactly one is scheduled and that none is left once the toggle
     * is off.
     */
    private static final String ONGOING_JOB = "job_ongoing_notification_tag";
    /**
     * Home screen built by onboardWithNotifications(); tests that click drawer toggles need it to
     * be set first.
     */
    private MainActivity home;

    /** The onboarding with both notification toggles turned on, then home as launchHome() opens it. */
    private void onboardWithNotifications() throws InterruptedException {
        // Starting from the launcher intent builds the onboarding screen the way a first launch
        // would.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        SettingActivity onboarding = Robolectric.buildActivity(SettingActivity.class, launcher).setup().get();
        onboarding.findViewById(R.id.tgNotifi_settings).performClick();
        onboarding.findViewById(R.id.tg_notifi_second_settings).performClick();
        // Done ends the onboarding and starts MainActivity, whose intent is taken from the shadow
        // and built here.
        onboarding.findViewById(R.id.tvDone).performClick();
        home = Robolectric.buildActivity(MainActivity.class, shadowOf(onboarding).getNextStartedActivity()).setup().get();
        // Four seconds of app time let the splash pass and the first forecast arrive, which the
        // notification service reads later.
        runFor(4000);
    }

    /** The first start of this service the app asked for since the last call, or null. */
    private Intent started(Class<? extends Service> type) {
        // Each getNextStartedService() call removes one entry, so starts of other services are
        // thrown away while searching and later calls will not see them.
        for (Intent i; (i = shadowOf((Application) context).getNextStartedService()) != null; ) {
            // Starts without an explicit component are skipped, since they cannot be matched by
            // class name.
            if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    /**
     * Returns the notification the shadow manager holds under this id, or null if it was never
     * posted or has been cancelled.
     */
    private Notification posted(int id) {
        return shadowOf((NotificationManager) context.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private View ongoingView() {
        Notification n = posted(1122);
        // The RemoteViews are applied into a throwaway FrameLayout so the inflated views can be
        // queried; this returns null when no ongoing notification is posted.
        return n == null ? null : n.contentView.apply(context, new FrameLayout(context));
    }

    private String ongoingText(int viewId) {
        View v = ongoingView();
        // The cast assumes viewId names a TextView in the notification layout.
        return v == null ? null : ((TextView) v.findViewById(viewId)).getText().toString();
    }

    private long shownTemperature() {
        // Reads the cached forecast for the current address, so the expected number comes from the
        // same data the notification drew.
        double t = ApplicationModules.getInstants().getWeatherData(context, "CURRENT_ADDRESS").getCurrently().getTemperature();
        // The cached value is used as is in Fahrenheit mode and converted otherwise; Math.round
        // rounds halves up, so 71.5 in Fahrenheit mode gives 72.
        return Math.round(AppUtils.isFahrenheit(context) ? t : AppUtils.fahrenheitToCelsius(t));
    }

    /** Runs a scheduled job the way android-job's platform service does. */
    private Job.Result runJob(String tag) {
        // Takes the first request for the tag; if none is scheduled, next() throws
        // NoSuchElementException.
        JobRequest request = JobManager.instance().getAllJobRequestsForTag(tag).iterator().next();
        JobProxy.Common common = new JobProxy.Common(context, new JobCat("NotificationTest"), request.getJobId());
        // The two flags clean up orphaned jobs and mark the request as starting, as android-job
        // does before a run; the job then runs on this thread and its Result is returned.
        return common.executeJobRequest(common.getPendingRequest(true, true), null);
    }

    private ServiceController<OngoingNotificationService> showOngoing() throws InterruptedException {
        onboardWithNotifications();
        // The service is built from the exact intent the app used to start it, so its action and
        // extras match what the app sent.
        ServiceController<OngoingNotificationService> service =
                Robolectric.buildService(OngoingNotificationService.class, started(OngoingNotificationService.class)).create().startCommand(0, 1);
        // Waits until the temperature field exists and no longer shows the dashes placeholder,
        // meaning the service has drawn forecast data.
        await(() -> ongoingText(R.id.tv_temperature) != null && !"--".equals(ongoingText(R.id.tv_temperature)));
        // Two more seconds let redraws that follow the first one finish before the test asserts.
        runFor(2000);
        return service;
    }

    @Test
    public void ongoingNotificationShowsTheFirstAddressForecastAndOpensTheApp() throws Exception {
        // The server's position decides which address the app resolves, and the address-name check
        // below expects Paris.
        server.setPosition("Paris");
        showOngoing();
        long temp = shownTemperature();
        // Only the start is checked: the rounded number followed by a degree sign, whatever unit
        // letter comes after it.
        assertTrue(ongoingText(R.id.tv_temperature), ongoingText(R.id.tv_temperature).startsWith(temp + "\u00b0"));
        assertTrue(ongoingText(R.id.tv_address_name), ongoingText(R.id.tv_address_name).startsWith("Paris"));
        Notification n = posted(1122);
        // The small icon's resource name encodes the shown temperature, for example 23 gives f23
        // and -5 gives ft5.
        String icon = (temp < 0 ? "ft" : "f") + Math.abs(temp);
        assertEquals(icon, context.getResources().getResourceEntryName(n.getSmallIcon().getResId()));
        // FLAG_NO_CLEAR keeps the ongoing notification from being removed by a clear-all.
        assertTrue((n.flags & Notification.FLAG_NO_CLEAR) != 0);

        // Earlier activity starts are cleared so that the next started activity read below is the
        // one caused by the tap.
        shadowOf((Application) context).clearNextStartedActivities();
        n.contentIntent.send();
        Intent tap = shadowOf((Application) context).getNextStartedActivity();
        // The tap opens the launcher activity first, which for an onboarded user goes straight on
        // to MainActivity.
        assertEquals(SettingActivity.class.getName(), tap.getComponent().getClassName());
        SettingActivity opened = Robolectric.buildActivity(SettingActivity.class, tap).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(opened).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refreshButtonRefetchesAndTheMinuteTickRedraws() throws Exception {
        server.setPosition("New York");
        ServiceController<OngoingNotificationService> service = showOngoing();
        String before = ongoingText(R.id.tv_temperature);
        // the cache is 40 minutes old and the stand-in's weather has moved on by 9 hours
        String key = "com.weather.radar.forecast.localdailyWEATHER_DATA";
        // The current address's entry is itself a JSON string inside the outer object, so it is
        // parsed, its updatedTime is moved 40 minutes back, and it is stored again as a string.
        JSONObject all = new JSONObject(SharedPreference.getString(context, key, "{}"));
        JSONObject current = new JSONObject(all.getString("CURRENT_ADDRESS")).put("updatedTime", System.currentTimeMillis() - 40 * 60000);
        SharedPreference.setString(context, key, all.put("CURRENT_ADDRESS", current.toString()).toString());
        // Shifting the server's clock by nine hours makes it return different weather, so a real
        // refetch changes the shown temperature.
        server.setClock(Clock.offset(Clock.systemUTC(), Duration.ofHours(9)));
        try {
            // Clearing makes started() return the start caused by the refresh click, not the
            // service's first start.
            shadowOf((Application) context).clearStartedServices();
            // Clicking the applied RemoteViews fires the pending intent bound to the refresh
            // button.
            ongoingView().findViewById(R.id.iv_refresh_notification).performClick();
            Intent refresh = started(OngoingNotificationService.class);
            assertEquals("REFRESH_ONGOING_NOTIFICATION", refresh.getAction());
            // The running service receives the refresh intent as a second start, with start id 2.
            service.withIntent(refresh).startCommand(0, 2);
            // While the refetch is running, the notification shows the refresh animation image.
            assertEquals(View.VISIBLE, ongoingView().findViewById(R.id.iv_refresh_notification_animation).getVisibility());
            await(() -> !before.equals(ongoingText(R.id.tv_temperature)));
        } finally {
            // The clock is reset in finally so that a failed wait does not leave later tests
            // seeing shifted weather.
            server.setClock(Clock.systemUTC());
        }
        assertTrue(ongoingText(R.id.tv_temperature).startsWith(shownTemperature() + "\u00b0"));
        assertEquals(View.INVISIBLE, ongoingView().findViewById(R.id.iv_refresh_notification_animation).getVisibility());

        ((NotificationManager) context.getSystemService(NotificationManager.class)).cancel(1122);
        // The notification was cancelled just before, so only the ACTION_TIME_TICK broadcast can
        // post it again, which shows the service redraws on minute ticks.
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        runFor(200);
        assertNotNull("the minute tick redraws the notification", posted(1122));
    }

    @Test
    public void unitAndTimeFormatChangeRedrawIt() throws Exception {
        server.setPosition("London");
        ServiceController<OngoingNotificationService> service = showOngoing();
        boolean wasF = AppUtils.isFahrenheit(context);
        String clock = ongoingText(R.id.tv_time_system);
        // Opens the unit settings dialog, which is then found by its fragment tag after the looper
        // has run.
        home.findViewById(R.id.ll_unit_settings).performClick();
        runFor(1000);
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog");
        ((ToggleButton) dialog.getView().findViewById(R.id.tg_temperature)).performClick();
        ((ToggleButton) dialog.getView().findViewById(R.id.tg_time_format)).performClick();
        dialog.getView().findViewById(R.id.btn_done).performClick();
        // Done makes the app start the service again; that intent is passed to the running service
        // so it redraws.
        service.withIntent(started(OngoingNotificationService.class)).startCommand(0, 2);
        runFor(2000);
        assertFalse(wasF == AppUtils.isFahrenheit(context));
        // The unit letter must have flipped: if Fahrenheit was on before, the text now ends in °C,
        // and the other way round.
        assertTrue(ongoingText(R.id.tv_temperature), ongoingText(R.id.tv_temperature).startsWith(shownTemperature() + (wasF ? "\u00b0C" : "\u00b0F")));
        // A 12-hour time contains M from AM or PM and a 24-hour time does not, so the two readings
        // must differ on that test.
        assertFalse(clock + " / " + ongoingText(R.id.tv_time_system), clock.contains("M") == ongoingText(R.id.tv_time_system).contains("M"));
    }

    @Test
    public void drawerToggleOffCancelsTheNotificationAndItsJob() throws Exception {
        ServiceController<OngoingNotificationService> service = showOngoing();
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag(ONGOING_JOB).size());
        ToggleButton toggle = home.findViewById(R.id.tg_notifi_ongoing);
        assertTrue(toggle.isChecked());
        // Turning the drawer toggle off must cancel both the posted notification and the restart
        // job.
        toggle.performClick();
        runFor(200);
        assertNull(posted(1122));
        assertTrue(JobManager.instance().getAllJobRequestsForTag(ONGOING_JOB).isEmpty());
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        runFor(200);
        assertNull("stays off after a tick", posted(1122));
    }

    @Test
    public void keepAliveJobRestartsTheServiceAsAndroidJobRunsItAndDoesNotPileUp() throws Exception {
        onboardWithNotifications();
        // the process starts again: BaseApplication starts the notification and schedules the job again
        ((BaseApplication) context).onCreate();
        assertNotNull(started(OngoingNotificationService.class));
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag(ONGOING_JOB).size());
        JobRequest job = JobManager.instance().getAllJobRequestsForTag(ONGOING_JOB).iterator().next();
        // The job repeats every 15 minutes, which is android-job's smallest periodic interval.
        assertEquals(15 * 60000L, job.getIntervalMs());

        shadowOf((Application) context).clearStartedServices();
        assertEquals(Job.Result.SUCCESS, runJob(ONGOING_JOB));
        assertNotNull("the job restarts the service", started(OngoingNotificationService.class));

        // With the preference off, the same job must run without starting the service again.
        PreferenceHelper.saveBooleanSPR("KEY_ONGOING_NOTIFICATION", false, context);
        Thread.sleep(2100); // android-job skips a periodic job that finished under 2 s ago
        shadowOf((Application) context).clearStartedServices();
        runJob(ONGOING_JOB);
        assertNull("off: the job leaves it stopped", started(OngoingNotificationService.class));
    }

    @Test
    public void dailyJobPostsTheDaysNotificationAndTheDrawerCancelsTheJobs() throws Exception {
        server.setPosition("Tokyo");
        onboardWithNotifications();
        // Onboarding with notifications on schedules each of the three daily jobs once.
        for (String tag : new String[]{"DailyNotificationJob_1", "DailyNotificationJob_2", "DailyNotificationJob_3"}) {
            assertEquals(tag, 1, JobManager.instance().getAllJobRequestsForTag(tag).size());
        }
        shadowOf((Application) context).clearStartedServices();
        assertEquals(Job.Result.SUCCESS, runJob("DailyNotificationJob_2"));
        Intent start = started(DailyNotificationService.class);
        // The second job starts the service with HOUR_OF_DAY 12, which matches the midday subtitle
        // checked below.
        assertEquals(12, start.getIntExtra("HOUR_OF_DAY", 0));
        // After running, the job is scheduled again, so its tag still holds exactly one request.
        assertEquals("rescheduled for tomorrow", 1, JobManager.instance().getAllJobRequestsForTag("DailyNotificationJob_2").size());
        Robolectric.buildService(DailyNotificationService.class, start).create().startCommand(0, 1);
        // Waits until notification 1134 is posted, since the forecast fetch runs on other threads.
        await(() -> posted(1134) != null);
        Notification n = posted(1134);
        String title = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
        assertTrue(title, title.startsWith(shownTemperature() + "\u00b0") && title.contains("Tokyo"));
        assertEquals(context.getString(R.string.lbl_midday_forecast), n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertNull("the foreground placeholder is gone", posted(1133));
        shadowOf((Application) context).clearNextStartedActivities();
        n.contentIntent.send();
        assertEquals(SettingActivity.class.getName(), shadowOf((Application) context).getNextStartedActivity().getComponent().getClassName());

        ToggleButton alarm = home.findViewById(R.id.tg_alarm);
        assertTrue(alarm.isChecked());
        // Turning the drawer's alarm toggle off must remove all three daily jobs.
        alarm.performClick();
        assertTrue(JobManager.instance().getAllJobRequestsForTag("DailyNotificationJob_1").isEmpty());
        assertTrue(JobManager.instance().getAllJobRequestsForTag("DailyNotificationJob_2").isEmpty());
        assertTrue(JobManager.instance().getAllJobRequestsForTag("DailyNotificationJob_3").isEmpty());
    }
}
