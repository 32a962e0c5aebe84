/*
 * Drives the home screen, MainActivity, under Robolectric and checks how it reacts to user and
 * system events: the Back key at each stage, the open-app and exit ads, the remote-config prompts,
 * broadcasts and the gift button. Each test moves time forward with runFor, because delayed work
 * and ad loads only happen as that time passes. Each test then reads the result from the dialogs
 * Robolectric has recorded. An ad counts as showing when any showing dialog holds a button whose
 * text is exactly "Close", and the exit dialog is recognised by its ad container view. Static ad
 * settings that a test changes are reset after each test, and remote-config and locale changes are
 * undone in finally blocks.
 */
package com.weather.radar.forecast.localdaily;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdsStandIn;
import com.utility.SharedPreference;
import com.weather.radar.forecast.localdaily.analytics.AdConfig;
import com.weather.radar.forecast.localdaily.consent.config.RemoteConfigManager;
import com.weather.radar.forecast.localdaily.database.Preference;
import com.weather.radar.forecast.localdaily.database.PreferenceHelper;
import com.weather.radar.forecast.localdaily.fragments.NavigationDrawerFragment;
import com.weather.radar.forecast.localdaily.models.Location.Address;
import com.weather.radar.forecast.localdaily.models.Location.Geometry;
import com.weather.radar.forecast.localdaily.models.Location.Location;
import com.weather.radar.forecast.localdaily.news.WeatherNewsHelper;
import com.weather.radar.forecast.localdaily.util.LocaleHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class HomeScreenEventsTest extends ServerTest {
    /**
     * Shared-preference key for an int that the pro-version prompt test reads and also overwrites
     * directly to steer when the prompt appears.
     */
    private static final String PRO = "GET_PRO_APP_VERSION";

    /** The Back key as the system delivers it: down, then up. */
    private static void back(MainActivity home) throws Exception {
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Lets work queued by the key run before the caller asserts, so a dialog or finish caused
        // by Back is already visible.
        runFor(100);
    }

    /** The app opened again (onboarding done), a few seconds in. */
    private static MainActivity start() throws Exception {
        // setup() takes the activity through create, start, resume and visible, and the 2500 ms
        // lets its launch-time work run, so each call models a fresh launch over the same stored
        // preferences.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        runFor(2500);
        return home;
    }

    /** Lets the drawer's slide end: Robolectric draws no frames by itself. */
    private static void settle(MainActivity home) throws Exception {
        runFor(500);
        View decor = home.getWindow().getDecorView();
        // Drawing the decor view into an offscreen bitmap of the window's size makes a draw pass,
        // which the drawer needs to move its slide forward; createBitmap rejects a zero width or
        // height.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        runFor(100);
    }

    /**
     * The ad settings are statics, which outlive a single test, so without this reset a delay or
     * failure set by one test would leak into the next.
     */
    @After
    public void adsBackToNormal() {
        AdsStandIn.failLoads = false;
        AdsStandIn.loadDelayMs = 0;
    }

    private static Stream<Dialog> shown() {
        // getShownDialogs also keeps dialogs that have since been dismissed, so only those still
        // showing count.
        return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing);
    }

    private static List<View> adCloseButtons() {
        ArrayList<View> close = new ArrayList<>();
        // findViewsWithText matches case-insensitively and on any part of the text, so the next
        // step keeps only Buttons whose whole text is Close.
        shown().forEach(d -> d.getWindow().getDecorView().findViewsWithText(close, "Close", View.FIND_VIEWS_WITH_TEXT));
        close.removeIf(v -> !(v instanceof Button) || !"Close".equals(((Button) v).getText().toString()));
        return close;
    }

    private static void closeAds() throws Exception {
        // Clicks every Close button found; with none showing it only waits 100 ms.
        adCloseButtons().forEach(View::performClick);
        runFor(100);
    }

    private static AlertDialog exitDialog() {
        // Returns null when no showing dialog holds ll_ads_container_exit, which the tests use to
        // assert that the exit dialog has not appeared yet.
        return (AlertDialog) shown().filter(d -> d.findViewById(R.id.ll_ads_container_exit) != null).findFirst().orElse(null);
    }

    private MaterialDialog prompt(int content) {
        // Several prompts share the MaterialDialog class, so a prompt is told apart by its body
        // text equalling the given string resource; null when none matches, for example once the
        // app stops prompting.
        return (MaterialDialog) shown().filter(d -> d instanceof MaterialDialog && ((MaterialDialog) d).getContentView() != null
                && context.getString(content).equals(((MaterialDialog) d).getContentView().getText().toString())).findFirst().orElse(null);
    }

    private Map<String, String> remoteConfig() {
        // The fetch runs first so the inner remoteConfig object exists; the map returned is that
        // object's defaults field itself, so a put changes what the app reads until the test puts
        // the old value back.
        RemoteConfigManager.getInstance().fetchRemoteConfig(context);
        return ReflectionHelpers.getField(ReflectionHelpers.getField(RemoteConfigManager.getInstance(), "remoteConfig"), "defaults");
    }

    private ShadowApplication app() {
        return shadowOf((Application) context);
    }

    private ConnectivityManager cm() {
        return (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
    }

    private static View page(MainActivity home) {
        // Tag under which the pager's adapter stores its fragment for position 1:
        // "android:switcher:" plus the pager id plus the position.
        return home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView();
    }

    @Test
    public void backWaitsOutSplashAndWaitDialogThenExitsByAdAndDialog() throws Exception {
        // With an 8 s load delay the first Back arrives while ads are still loading, and it must
        // neither finish the activity nor show the exit dialog.
        AdsStandIn.loadDelayMs = 8000;
        MainActivity home = launchHome();
        back(home);
        assertFalse("the wait dialog shows", home.isFinishing());
        assertNull(exitDialog());

        // Once loading has had time to finish, Back shows the exit interstitial first; after it is
        // closed, the exit dialog appears holding the dialog banner.
        runFor(5000);
        back(home);
        assertFalse("the exit interstitial", adCloseButtons().isEmpty());
        closeAds();
        AlertDialog exit = exitDialog();
        assertEquals(AdConfig.bannerDialogView, ((ViewGroup) exit.findViewById(R.id.ll_ads_container_exit)).getChildAt(0));
        assertEquals(View.VISIBLE, AdConfig.bannerDialogView.getVisibility());
        ((CheckBox) exit.findViewById(R.id.cb_never_show_again)).performClick();
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runFor(300);
        assertTrue(home.isFinishing());

        // A saved open-app ad time of 0 makes the next launch show its splash again; Back is
        // ignored during it, and after the ad is closed one Back finishes at once because
        // never-show-again was ticked.
        PreferenceHelper.saveTimeShowAdsOPA(context, 0);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.rl_splash).getVisibility());
        back(again);
        assertFalse(again.isFinishing());
        runFor(9000);
        closeAds();
        back(again);
        assertTrue("never show again is remembered", again.isFinishing());
    }

    @Test
    public void backPopsWithAnAdEveryThirdPopThenClosesTheDrawer() throws Exception {
        // Each loop pass moves time forward by about 2.1 s (1500 + 100 + 500), and with a 10 s
        // load delay the assertion expects the ad only on the fourth pop.
        AdsStandIn.loadDelayMs = 10000;
        MainActivity home = launchHome();
        runFor(3500);
        for (int pop = 1; pop <= 4; pop++) {
            // llMoreDay on the page pushes a fragment into fragment_container, and Back must pop
            // it, leaving the container empty.
            page(home).findViewById(R.id.llMoreDay).performClick();
            runFor(1500);
            back(home);
            runFor(500);
            assertNull(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
            assertEquals("the ad comes after pop 1 and shows at pop 4", pop == 4, !adCloseButtons().isEmpty());
        }
        closeAds();

        Toolbar bar = home.findViewById(R.id.toolbar);
        // Clicks every ImageButton child of the toolbar, the navigation icon among them, to open
        // the drawer.
        for (int i = 0; i < bar.getChildCount(); i++) if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        settle(home);
        assertTrue(NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START));
        // While the drawer is open, Back only closes it, and the exit dialog comes on the
        // following Back.
        back(home);
        settle(home);
        assertFalse(NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START));
        assertNull(exitDialog());
        back(home);
        assertNotNull(exitDialog());
    }

    @Test
    public void openAppAdIsCappedAndFailedAdsTryTheNextId() throws Exception {
        launchHome();
        assertFalse("open-app ad after the splash", adCloseButtons().isEmpty());
        closeAds();
        // After the first launch the main banner uses its first unit id and has been added to a
        // parent view.
        assertEquals(context.getString(R.string.banner_id_main), AdConfig.bannerMainView.getAdUnitId());
        assertNotNull(AdConfig.bannerMainView.getParent());

        start();
        // An immediate relaunch shows no open-app ad, because the saved show time is within 15
        // minutes.
        assertTrue("within 15 minutes", adCloseButtons().isEmpty());
        // Moving the saved time back to 16 minutes ago clears the 15-minute cap, so the next
        // launch shows the ad again.
        PreferenceHelper.saveTimeShowAdsOPA(context, System.currentTimeMillis() - 16 * 60000);
        start();
        assertFalse(adCloseButtons().isEmpty());
        closeAds();

        PreferenceHelper.saveTimeShowAdsOPA(context, 0);
        // With every load failing, each banner ends on its retry_2 unit id and stays hidden, while
        // the splash still closes and no ad shows.
        AdsStandIn.failLoads = true;
        MainActivity home = start();
        assertTrue(adCloseButtons().isEmpty());
        assertEquals(View.GONE, home.findViewById(R.id.rl_splash).getVisibility());
        assertEquals(context.getString(R.string.banner_id_main_retry_2), AdConfig.bannerMainView.getAdUnitId());
        assertEquals(context.getString(R.string.banner_medium_ad_page_retry_2), AdConfig.bannerPageView.getAdUnitId());
        assertEquals(context.getString(R.string.banner_medium_ad_dialog_retry_2), AdConfig.bannerDialogView.getAdUnitId());
        assertEquals(View.GONE, AdConfig.bannerMainView.getVisibility());
        assertEquals(View.GONE, AdConfig.listAdView.getVisibility());
    }

    @Test
    public void proPromptNeedsAProUrlAndStopsAfterOk() throws Exception {
        // The defaults map is taken before launch so that the pro_app_url put below reaches the
        // app.
        Map<String, String> config = remoteConfig();
        launchHome();
        closeAds();
        start();
        assertEquals("no pro url by default", 0, SharedPreference.getInt(context, PRO, 0));
        config.put("pro_app_url", "https://pro.example/app");
        try {
            // With a URL set, the first two launches show no prompt and the third does.
            start();
            start();
            assertNull(prompt(R.string.lbl_get_pro_version_title));
            start();
            prompt(R.string.lbl_get_pro_version_title).getActionButton(DialogAction.NEGATIVE).performClick();
            assertEquals("Later", 5, SharedPreference.getInt(context, PRO, 0));
            // Writing 9 makes the next launch prompt again, and its positive button opens the pro
            // URL as the data of the started intent.
            SharedPreference.setInt(context, PRO, 9);
            start();
            app().clearNextStartedActivities();
            prompt(R.string.lbl_get_pro_version_title).getActionButton(DialogAction.POSITIVE).performClick();
            assertEquals("https://pro.example/app", app().getNextStartedActivity().getDataString());
            // At 14 a launch leaves the value untouched, which is how the test checks that
            // prompting has stopped.
            SharedPreference.setInt(context, PRO, 14);
            start();
            assertEquals("no more prompts", 14, SharedPreference.getInt(context, PRO, 0));
        } finally {
            // The defaults map is shared by later tests, so the empty URL is put back even if an
            // assertion fails.
            config.put("pro_app_url", "");
        }
    }

    @Test
    public void newsPromptGrantsOrTwoCancelsTurnNewsOff() throws Exception {
        launchHome();
        closeAds();
        app().clearNextStartedActivities();
        // The positive button sends the user to the overlay-permission settings for this app's own
        // package, given as a package: URI.
        prompt(R.string.lbl_description_today_weather_news_permission).getActionButton(DialogAction.POSITIVE).performClick();
        Intent grant = app().getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, grant.getAction());
        assertEquals("package:" + context.getPackageName(), grant.getDataString());

        // Each Later on the news prompt adds one to the stored cancel count; after two, the next
        // launch shows no prompt and weather news is off.
        for (int i = 1; i <= 2; i++) {
            start();
            prompt(R.string.lbl_description_today_weather_news_permission).getActionButton(DialogAction.NEGATIVE).performClick();
            assertEquals(i, SharedPreference.getInt(context, "com.weather.radar.forecast.localdailyCOUNT_CANCEL_OVERLAY_PERMISSION", 0));
        }
        start();
        assertNull(prompt(R.string.lbl_description_today_weather_news_permission));
        assertFalse(WeatherNewsHelper.isWeatherNewsEnabled(context));
    }

    @Test
    public void autoStartWarningOpensTheManagerAndDarkLayerShows() throws Exception {
        // The component returned here is the one the warning dialog's positive button must start.
        ComponentName manager = xiaomiAutoStartManager();
        SharedPreference.setBoolean(context, "KEY_DARK_BACKGROUND_ENABLE", true);
        MainActivity home = launchHome();
        closeAds();
        assertEquals(View.VISIBLE, home.findViewById(R.id.iv_dark_background).getVisibility());
        View warning = home.findViewById(R.id.iv_warning_auto_start_manager);
        assertEquals(View.VISIBLE, warning.getVisibility());

        warning.performClick();
        // Cleared after the warning click, so the next started activity read is the one started by
        // the dialog's positive button.
        app().clearNextStartedActivities();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(manager, app().getNextStartedActivity().getComponent());
        // Once the manager has been opened, the warning icon is hidden.
        assertEquals(View.GONE, warning.getVisibility());
    }

    @Test
    public void connectivityAndLocationBroadcastsReloadPages() throws Exception {
        server.setPosition("Paris");
        MainActivity home = launchHome();
        closeAds();
        // The active network is kept so it can be put back; with no active network the
        // connectivity broadcast shows the network_not_found toast.
        NetworkInfo online = cm().getActiveNetworkInfo();
        shadowOf(cm()).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runFor(100);
        assertEquals(context.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
        TextView temperature = page(home).findViewById(R.id.tvTemperature);
        // The temperature is blanked so the await can only pass once the broadcast with the
        // network back has reloaded the page.
        temperature.setText("");
        shadowOf(cm()).setActiveNetworkInfo(online);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> temperature.getText().length() > 0);

        ViewPager pager = home.findViewById(R.id.pager);
        int pages = pager.getAdapter().getCount();
        Address london = new Address("London, United Kingdom", false);
        london.setGeometry(new Geometry(new Location(51.51, -0.13)));
        // Saving a new address and then sending the location-service broadcast must make the pager
        // gain pages.
        Preference.saveAddress(context, london);
        context.sendBroadcast(new Intent("com.weather.radar.forecast.localdailyBROADCAST_LOCATION_SERVICE_ACTION"));
        runFor(500);
        assertTrue(pager.getAdapter().getCount() > pages);
    }

    @Test
    public void systemLanguageChangeRestartsHome() throws Exception {
        MainActivity home = launchHome();
        closeAds();
        try {
            // The qualifiers switch the configuration to French; after the locale broadcast,
            // recreate must start a new MainActivity with FLAG_ACTIVITY_CLEAR_TASK, and that
            // activity must run in French.
            RuntimeEnvironment.setQualifiers("fr-rFR");
            context.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
            runFor(100);
            app().clearNextStartedActivities();
            home.recreate();
            runFor(100);
            Intent restart = app().getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
            // The mask keeps only the CLEAR_TASK bit, so other flags on the intent do not affect
            // the check.
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
            MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
            assertEquals("fr", LocaleHelper.getLocale(restarted.getResources()).getLanguage());
        } finally {
            // English is restored and reapplied so that later tests do not run in French.
            RuntimeEnvironment.setQualifiers("en-rUS");
            LocaleHelper.applyLocale(context);
        }
    }

    @Test
    public void giftShowsTheLateAdOnlineAndWifiSettingsOffline() throws Exception {
        Map<String, String> config = remoteConfig();
        // Gift ads are switched on through the defaults and ad loads are delayed 8 s; 5 s after
        // launch the gift icon must be showing.
        config.put("enable_gift_ads", "1");
        NetworkInfo online = cm().getActiveNetworkInfo();
        try {
            AdsStandIn.loadDelayMs = 8000;
            MainActivity home = launchHome();
            runFor(5000);
            View gift = home.findViewById(R.id.iv_gift_home);
            assertEquals(View.VISIBLE, gift.getVisibility());
            shadowOf(cm()).setActiveNetworkInfo(null);
            app().clearNextStartedActivities();
            // With no active network, a tap on the gift opens the Wi-Fi settings instead of an ad.
            gift.performClick();
            assertEquals(Settings.ACTION_WIFI_SETTINGS, app().getNextStartedActivity().getAction());

            shadowOf(cm()).setActiveNetworkInfo(online);
            // Back online, a tap shows the ad and hides the gift icon.
            gift.performClick();
            runFor(100);
            assertFalse(adCloseButtons().isEmpty());
            assertEquals(View.GONE, gift.getVisibility());
        } finally {
            config.put("enable_gift_ads", "0");
        }
    }
}
