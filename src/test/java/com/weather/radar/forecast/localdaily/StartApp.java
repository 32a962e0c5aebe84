/*
 * Runs the app for a person to watch rather than asserting: it starts the local server at the
 * chosen city, gives the shadow LocationManager a GPS fix from the lat and lng properties, opens
 * the activity the launcher intent names, and follows the activities the app starts. On the
 * onboarding screen it clicks Done if there is one and follows again, then prints the visible
 * texts of the final screen and saves its drawn decor view as a PNG. The server is stopped in
 * finally, so a failure partway through does not leave it running.
 */
package com.weather.radar.forecast.localdaily;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import server.StandInServer;

/**
 * The start command: `mvn -B test -Dtest=StartApp` (optionally -Dcity=London -Dlat=51.51 -Dlng=-0.13:
 * this machine's position, by IP and by the device's location). Opens the app from the launcher intent
 * with the stand-in server running, runs a few seconds of app time, prints what the screen shows and
 * writes target/start-app.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String city = System.getProperty("city", "New York");
        StandInServer server = StandInServer.start(0);
        server.setPosition(city);
        // The app reads its host from this property, so it must be set before any activity is
        // built.
        System.setProperty("weather.server", server.baseUrl());
        try {
            LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(Double.parseDouble(System.getProperty("lat", "40.71")));
            here.setLongitude(Double.parseDouble(System.getProperty("lng", "-74.0")));
            here.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(here);

            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // The launcher intent names the first activity, and activityOf() loads that class by
            // name.
            Activity screen = Robolectric.buildActivity(activityOf(launcher), launcher).setup().get();
            // Five seconds is enough for the onboarding or any screen it starts straight away to
            // appear.
            screen = follow(screen, 5);
            System.out.println("== onboarding: " + screen.getClass().getSimpleName());
            print(screen.getWindow().getDecorView());
            View done = screen.findViewById(R.id.tvDone);
            if (done != null) {
                done.performClick();
                screen = follow(screen, 8);
            }
            TextView title = screen.findViewById(R.id.tvTitle);
            System.out.println("== " + screen.getClass().getSimpleName() + ", title: " + (title != null ? title.getText() : screen.getTitle()));
            print(screen.getWindow().getDecorView());
            View root = screen.getWindow().getDecorView();
            // Width and height are kept at least 1 because createBitmap rejects a size of zero,
            // which an unlaid-out view would report.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start-app.png")) {
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screenshot: target/start-app.png");
        } finally {
            server.stop();
        }
    }

    /** Runs app time for a few seconds, then moves to the activity it started last, if any. */
    private static Activity follow(Activity from, int seconds) throws InterruptedException {
        Activity current = from;
        // Each step is 100 ms of app time plus 20 ms of real sleep for background threads, so 5
        // seconds makes 50 steps.
        for (int i = 0; i < seconds * 10; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            Intent next = shadowOf(current).getNextStartedActivity();
            // Each start with a component replaces the current activity and becomes the one
            // watched, so a chain of starts in the window is followed to its end; starts without a
            // component are dropped.
            if (next != null && next.getComponent() != null) {
                current = Robolectric.buildActivity(activityOf(next), next).setup().get();
            }
        }
        return current;
    }

    static Class<? extends Activity> activityOf(Intent intent) {
        try {
            // asSubclass throws ClassCastException if the named class is not an Activity.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view) {
        // Hidden or gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank texts are skipped and newlines are flattened so each text prints on a single
            // line.
            if (text != null && text.toString().trim().length() > 0) System.out.println("  " + text.toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
