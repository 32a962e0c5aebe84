/*
 * Drives the navigation drawer opened from the home screen. openDrawer launches home for a city,
 * taps the toolbar's menu button and clears activities started so far. view, click and checked
 * then find and press rows inside the drawer fragment. Each test checks effects through what
 * Robolectric records: the next started activity or service, the latest dialog or toast, saved
 * preferences, registered receivers and scheduled jobs. handles registers apps that resolve an
 * intent, and unlock sends the app's unlock broadcast so the drawer reads its state again. Tests
 * that change process-wide state, such as the language or remote-config defaults, restore it in
 * finally.
 */
package com.weather.radar.forecast.localdaily;

import static com.weather.radar.forecast.localdaily.database.PreferenceHelper.getBooleanSPR;
import static com.weather.radar.forecast.localdaily.database.PreferenceHelper.getStringKey;
import static com.weather.radar.forecast.localdaily.database.PreferenceHelper.isShareLocationData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.customview.widget.ViewDragHelper;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cuebiq.cuebiqsdk.CuebiqSDK;
import com.evernote.android.job.JobManager;
import com.utility.SharedPreference;
import com.weather.radar.forecast.localdaily.consent.config.RemoteConfigManager;
import com.weather.radar.forecast.localdaily.fragments.NavigationDrawerFragment;
import com.weather.radar.forecast.localdaily.receiver.LockScreenReceiver;
import com.weather.radar.forecast.localdaily.util.LocaleHelper;
import com.weather.radar.forecast.localdaily.util.ShareUtils;

import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class DrawerTest extends ServerTest {
    /**
     * Application id used to build the expected store links and the unlock broadcast action.
     */
    private static final String PKG = "com.weather.radar.forecast.localdaily";
    /**
     * Home activity launched by the latest openDrawer call. Checks of started activities go
     * through its shadow.
     */
    private MainActivity home;

    /** Home, then the menu button: no frames are drawn, so the slide starts but never ends. */
    private void openDrawer(String city) throws Exception {
        server.setPosition(city);
        home = launchHome();
        // The toolbar keeps its navigation button in a private field, so the test reaches it by
        // reflection to tap it.
        ReflectionHelpers.<View>getField(home.findViewById(R.id.toolbar), "mNavButtonView").performClick();
        assertEquals(ViewDragHelper.STATE_SETTLING, ReflectionHelpers.<ViewDragHelper>getField(NavigationDrawerFragment.drawerLayout, "mLeftDragger").getViewDragState());
        runFor(500);
        // Drops activities started during launch, so that started() in a test returns only those
        // caused by its own clicks.
        shadowOf((Application) context).clearNextStartedActivities();
    }

    /** home has an llLocation of its own */
    private View view(int id) {
        // Looks up the id inside the drawer fragment's view only.
        return MainActivity.navigationFragment.requireView().findViewById(id);
    }

    private boolean checked(int id) {
        return ((ToggleButton) view(id)).isChecked();
    }

    private void click(int id) {
        view(id).performClick();
        // Idles the main looper so click handlers and anything they post run before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent started() {
        return shadowOf(home).getNextStartedActivity();
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private String page(int id) {
        // FragmentPagerAdapter tags page fragments "android:switcher:<pager id>:<position>", so
        // this reads a view of the page at position 1.
        return ((TextView) home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1").requireView().findViewById(id)).getText().toString();
    }

    private void handles(Intent intent, String pkg) {
        // Tells the shadow package manager that the given package has an activity resolving the
        // intent, so choosers and resolution checks find it.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(intent, ShadowResolveInfo.newResolveInfo(pkg, pkg, pkg + ".Main"));
    }

    private boolean monitoring() {
        // The lock-screen monitor counts as running while a LockScreenReceiver is among the
        // registered receivers.
        return shadowOf((Application) context).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver instanceof LockScreenReceiver);
    }

    private void unlock() throws InterruptedException {
        context.sendBroadcast(new Intent(PKG + ".weather.unlock"));
        // Runs the looper for 100 ms so receivers of the broadcast can update the drawer.
        runFor(100);
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // wide enough for the banner
    public void rowsStartWhatTheyNameAndTheBannerShows() throws Exception {
        handles(new Intent(Intent.ACTION_SEND).setType("text/plain"), "com.facebook.katana");
        openDrawer("London");
        // The version row shows the version label followed by " 1.0".
        assertEquals(context.getString(R.string.app_version) + " 1.0", ((TextView) view(R.id.tv_version)).getText().toString());
        assertTrue(((ViewGroup) view(R.id.ll_banner_bottom_menu)).getChildAt(0) instanceof com.google.android.gms.ads.AdView);
        // The share-location row stays hidden unless remote config enables it, as in the last
        // test.
        assertEquals(View.GONE, view(R.id.rl_share_location_data).getVisibility());
        click(R.id.llLocation);
        assertTrue(started().getComponent().getClassName().endsWith(".MyLocationActivity"));
        // Opening My Location locks the drawer closed.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, NavigationDrawerFragment.drawerLayout.getDrawerLockMode(NavigationDrawerFragment.containerView));
        ViewPager pager = home.findViewById(R.id.pager);
        pager.setCurrentItem(2);
        // Home moves the pager from page 2 back to page 1.
        click(R.id.llHome);
        assertEquals(1, pager.getCurrentItem());
        click(R.id.ll_get_full_version);
        assertEquals("http://play.google.com/store/apps/details?id=" + PKG + ".pro", started().getDataString());
        click(R.id.llRate);
        assertEquals("market://details?id=" + PKG, started().getDataString());
        click(R.id.llShare);
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share row must target the package registered at the start of the test, with text
        // ending in the store id.
        assertTrue("com.facebook.katana".equals(share.getPackage()) && share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + PKG));
        click(R.id.ll_report_problem);
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@weatherapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // the path of the stand-in's moreapp reply, in the store and else on the web
        ShareUtils.developerPath = "";
        click(R.id.llMoreApp);
        // The more-apps link needs a server reply first, so the test waits until an activity is
        // started.
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals("market://developer?id=Weather+Apps", started().getDataString());
        String web = "https://play.google.com/store/apps/developer?id=Weather+Apps";
        handles(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), "com.android.browser");
        // With activity checking on, starting the market intent fails because no app resolves it,
        // so the code must fall back to the web address that was just registered. It is switched
        // off right after the click.
        shadowOf((Application) context).checkActivities(true); // no store app
        click(R.id.llMoreApp);
        shadowOf((Application) context).checkActivities(false);
        assertEquals(web, started().getDataString());
    }

    @Test
    public void unitSettingsSaveEachChoiceAndRedrawHome() throws Exception {
        openDrawer("Paris");
        // Captures the page's temperature unit and date text before any change, for comparison
        // after Done.
        String unit = page(R.id.tvTypeTemperature), date = page(R.id.tvDate);
        click(R.id.ll_unit_settings);
        runFor(600);
        View units = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog")).requireView();
        // Flips the temperature unit directly, since it is a toggle and not a list.
        units.findViewById(R.id.tg_temperature).performClick();
        // Pairs of a settings row and the position to pick in its list dialog. For example, date
        // format position 3 is expected to store "yyyy/MM/dd".
        int[][] picks = {{R.id.rl_date_format, 3}, {R.id.rl_distance_format, 2}, {R.id.rl_pressure_format, 0}, {R.id.rl_precipitation_format, 1}};
        for (int[] p : picks) {
            units.findViewById(p[0]).performClick();
            RecyclerView list = dialog().getRecyclerView();
            // OR-ing 2000 with EXACTLY builds an exact 2000-pixel measure spec. Measure and layout
            // are needed so the list creates view holders to click.
            list.measure(2000 | View.MeasureSpec.EXACTLY, 2000 | View.MeasureSpec.EXACTLY);
            list.layout(0, 0, 2000, 2000); // no frames are drawn
            list.findViewHolderForAdapterPosition(p[1]).itemView.performClick();
        }
        units.findViewById(R.id.btn_done).performClick();
        runFor(500);

        assertEquals("yyyy/MM/dd", SharedPreference.getString(context, "DATE_FORMAT", ""));
        // Both the unit and the date text must differ from before, since the temperature toggle
        // and the date format both changed.
        assertFalse(unit.equals(page(R.id.tvTypeTemperature)) || date.equals(page(R.id.tvDate)));
        assertTrue(page(R.id.tvWind).contains(context.getString(R.string.distance_ms)) && page(R.id.tvPressure).contains("mmHg"));
        assertTrue(page(R.id.tvPrecipitation).endsWith(context.getString(R.string.unit_in)));
    }

    @Test
    public void languagePickerListsTheCountrysLanguageAndRestarts() throws Exception {
        openDrawer("Paris");
        // Clears the country code from IP before the picker opens.
        SharedPreference.setString(context, "KEY_COUNTRY_CODE_BY_IP", "");
        click(R.id.ll_languages_settings);
        // The item list is filled after the dialog appears, so the test waits until more than five
        // items are present.
        await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && dialog().getItems() != null && dialog().getItems().size() > 5);
        assertEquals("[English, Français, Deutsch, Español, Italiano, Português (Brasil), Tiếng Việt, Русский, 中文 (中国), 日本語, 한국어]",
                dialog().getItems().subList(1, 12).toString());
        try {
            // Index 2 is Français in the list above, so the saved language must become "fr".
            dialog().setSelectedIndex(2);
            dialog().getActionButton(DialogAction.POSITIVE).performClick();
            assertEquals("fr", LocaleHelper.getLanguage(context));
            // Waits past the delay before the app restarts itself.
            runFor(3100);
            Intent restart = started();
            assertTrue(restart.getComponent().getClassName().endsWith(".MainActivity"));
            int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
            // Masks out other flags and requires both NEW_TASK and CLEAR_TASK, so the restart
            // clears the old task.
            assertEquals(flags, restart.getFlags() & flags);
        } finally {
            // Puts the language back to "auto" so later tests run in the default locale.
            LocaleHelper.setLanguage(context, "auto");
        }
    }

    @Test
    public void backgroundLocationAndAutoStartRowsShowAndPrompt() throws Exception {
        ComponentName manager = xiaomiAutoStartManager();
        // Set before launch so the drawer builds with the auto-start row visible.
        SharedPreference.setBoolean(context, "KEY_AUTO_START_MANAGER_OPENED", true);
        openDrawer("Berlin");
        assertEquals(View.VISIBLE, view(R.id.rl_auto_start_manager).getVisibility());
        assertEquals(View.GONE, view(R.id.fr_background_location).getVisibility());
        // Granting fine location alone does not show the background-location row. It appears only
        // after the unlock broadcast makes the drawer check again.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        unlock();
        assertEquals(View.VISIBLE, view(R.id.fr_background_location).getVisibility());

        click(R.id.fr_background_location);
        assertEquals(context.getString(R.string.title_request_location_popup), dialog().getTitleView().getText().toString());
        dialog().dismiss();
        click(R.id.iv_auto_start_description);
        assertEquals(context.getString(R.string.lbl_enable_auto_start_content), dialog().getContentView().getText().toString());
        click(R.id.ll_auto_start_manager);
        // The auto-start row must open exactly the component prepared at the start of the test.
        assertEquals(manager, started().getComponent());
    }

    @Test
    public void lockToggleSavesStartsAndStopsTheMonitor() throws Exception {
        // Clears the static receiver so the app behaves as if its process had just started.
        ReflectionHelpers.setStaticField(BaseApplication.class, "screenStateReceiver", null); // a new process
        openDrawer("Madrid");
        click(R.id.tg_lock_screen);
        // Without overlay permission, the toggle sends the user to the overlay settings screen and
        // does not save the setting yet.
        Intent ask = started();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        assertFalse(getBooleanSPR("KEY_LOCK_SCREEN", context));
        ShadowSettings.setCanDrawOverlays(true);
        // Returning from settings with the permission now granted must save the setting, start the
        // monitor and check the toggle.
        shadowOf(home).receiveResult(ask, Activity.RESULT_OK, null);
        assertTrue(getBooleanSPR("KEY_LOCK_SCREEN", context) && monitoring() && checked(R.id.tg_lock_screen));

        // The second and third taps need no permission round trip. They stop and then restart the
        // monitor directly.
        click(R.id.tg_lock_screen);
        assertFalse(getBooleanSPR("KEY_LOCK_SCREEN", context) || monitoring());
        click(R.id.tg_lock_screen);
        assertTrue(getBooleanSPR("KEY_LOCK_SCREEN", context) && monitoring());
        assertEquals(context.getString(R.string.msg_lock_screen_on), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_lock_home, shadowOf(((ImageView) home.findViewById(R.id.iv_lock_home)).getDrawable()).getCreatedFromResId());
        unlock();
        // The toggle must still be on after the unlock broadcast makes the drawer read its state
        // again.
        assertTrue(checked(R.id.tg_lock_screen));
    }

    @Test
    public void otherTogglesDoWhatTheyNameAndShowItAfterReopening() throws Exception {
        openDrawer("Rome");
        click(R.id.tg_alarm);
        assertEquals("true", getStringKey("KEY_DAILY_NOTIFICATION", context));
        // Enabling the daily notification schedules one job for each of the tags
        // DailyNotificationJob_1 through _3.
        for (int i = 1; i <= 3; i++) assertEquals(1, JobManager.instance().getAllJobRequestsForTag("DailyNotificationJob_" + i).size());
        // Empties the started-services queue so the next assertion sees only the service started
        // by the ongoing-notification toggle.
        shadowOf((Application) context).clearStartedServices();
        click(R.id.tg_notifi_ongoing);
        assertTrue(getBooleanSPR("KEY_ONGOING_NOTIFICATION", context));
        assertTrue(shadowOf((Application) context).getNextStartedService().getComponent().getClassName().endsWith(".OngoingNotificationService"));
        click(R.id.tg_dark_background);
        assertTrue(SharedPreference.getBoolean(context, "KEY_DARK_BACKGROUND_ENABLE", false));
        assertEquals(View.VISIBLE, home.findViewById(R.id.iv_dark_background).getVisibility());
        click(R.id.tg_daily_weather_news);
        dialog().getActionButton(DialogAction.NEGATIVE).performClick(); // confirms turning news off
        // The unlock broadcast makes the drawer read its state again, and the three toggles turned
        // on must survive it.
        unlock();
        int[] on = {R.id.tg_alarm, R.id.tg_notifi_ongoing, R.id.tg_dark_background};
        for (int id : on) assertTrue(checked(id));

        // Launches home again, so the toggles are read back from storage and not from views that
        // are still live.
        openDrawer("Rome");
        for (int id : on) assertTrue(checked(id));
        assertFalse(checked(R.id.tg_daily_weather_news));
        click(R.id.tg_dark_background);
        assertEquals(View.GONE, home.findViewById(R.id.iv_dark_background).getVisibility());
    }

    @Test
    public void shareLocationToggleUpdatesConsent() throws Exception {
        RemoteConfigManager.getInstance().fetchRemoteConfig(context);
        // Reaches the remote config's defaults map by reflection so flags can be switched on
        // without a network fetch. The finally block sets them back to "0".
        Map<String, String> config = ReflectionHelpers.getField(ReflectionHelpers.getField(RemoteConfigManager.getInstance(), "remoteConfig"), "defaults");
        config.put("enable_share_location_data", "1");
        config.put("enable_cuebiq_sdk", "1");
        try {
            openDrawer("Toronto");
            assertEquals(View.VISIBLE, view(R.id.rl_share_location_data).getVisibility());
            boolean was = checked(R.id.tg_share_location_data);
            // Taps twice, first to the opposite of the starting state and then back. Each time the
            // saved preference and the SDK's data collection must both match the toggle.
            for (boolean now : new boolean[]{!was, was}) {
                click(R.id.tg_share_location_data);
                assertTrue(now == isShareLocationData(context) && now == CuebiqSDK.isDataCollectionEnabled(context));
            }
        } finally {
            config.put("enable_share_location_data", "0");
            config.put("enable_cuebiq_sdk", "0");
        }
    }
}
