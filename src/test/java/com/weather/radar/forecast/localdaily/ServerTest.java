package com.weather.radar.forecast.localdaily;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.weather.radar.forecast.localdaily.activities.SettingActivity;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import server.StandInServer;

/** Starts the stand-in server and points the app's hosts at it (the weather.server setting). */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected static StandInServer server;
    protected Context context;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(0);
        System.setProperty("weather.server", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("weather.server");
        server.stop();
    }

    @Before
    public void setUpContext() {
        context = RuntimeEnvironment.getApplication();
    }

    /** Work left on the main looper (e.g. ButterKnife's click re-enabling) must not leak into the next test. */
    @After
    public void idleMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the app as a person does: the launcher intent (onboarding on a first launch, Done), then
     * the MainActivity it starts, run until the splash is over and the first page has its forecast.
     */
    protected MainActivity launchHome() throws InterruptedException {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        SettingActivity onboarding = Robolectric.buildActivity(SettingActivity.class, launcher).setup().get();
        if (!onboarding.isFinishing()) {
            runFor(1500);
            onboarding.findViewById(R.id.tvDone).performClick();
        }
        Intent next = shadowOf(onboarding).getNextStartedActivity();
        MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        runFor(4000);
        return home;
    }

    /** As on a device: an update naming one widget provider reaches only it. */
    protected static void widgetUpdatesReachOnlyTheNamedProvider() {
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof AppWidgetProvider) w.intentFilter = new IntentFilter();
        }
    }

    /** A Xiaomi phone with its auto-start manager installed; gives back the manager's component. */
    protected ComponentName xiaomiAutoStartManager() {
        ShadowBuild.setManufacturer("Xiaomi");
        ComponentName manager = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(manager);
        return manager;
    }

    /** Runs ms of app time on the main looper in 100 ms steps, letting background threads work. */
    protected static void runFor(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /** Runs the main looper until done holds (network and Rx work runs on real threads). */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
