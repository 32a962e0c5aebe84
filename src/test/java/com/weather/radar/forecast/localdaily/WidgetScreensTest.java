/*
 * Exercises the widget screens reached from the app: the drawer's widgets guide with its preview
 * grid and four-step pager, and the widget settings screen opened through MainActivity's
 * OPEN_WIDGET_SETTINGS extra. Settings tests bind a 4x1 widget under a fixed id, then use
 * redrawn() to check that a change broadcast an update naming that id; each check clears the
 * broadcast log, so every assertion covers only the steps since the one before. One test also
 * creates real 4x1 widget views and reads their date and time views after each switch.
 */
package com.weather.radar.forecast.localdaily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.weather.radar.forecast.localdaily.widget_guide.AppWidgetSettingActivity;
import com.weather.radar.forecast.localdaily.widget_guide.AppWidgetsGuideActivity;
import com.weather.radar.forecast.localdaily.widgets.WidgetProvider_4x1;
import com.weather.radar.forecast.localdaily.widgets.WidgetSettings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

public class WidgetScreensTest extends ServerTest {
    /**
     * Id the placed widget is bound under, and the id redrawn() looks for in update broadcasts.
     */
    private static final int WIDGET_ID = 7;

    /** The activity of class c that a started, as the system would start it. */
    private static <T extends Activity> T started(Activity a, Class<T> c) {
        Intent i;
        // The empty loop drops started activities of other classes until one of class c turns up
        // or the queue runs out; the dropped ones are gone for later reads.
        while ((i = shadowOf(a).getNextStartedActivity()) != null && !c.getName().equals(i.getComponent().getClassName())) {
        }
        // i is null only when no activity of class c was started.
        assertNotNull(c.getSimpleName() + " not started", i);
        return Robolectric.buildActivity(c, i).setup().get();
    }

    private static String title(AppCompatActivity a) {
        // Assumes the activity has a support action bar with a title set.
        return a.getSupportActionBar().getTitle().toString();
    }

    /** Texts of the guide pages in the pager that show a picture. */
    private static List<String> pages(ViewPager pager) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // Pages without a picture are left out, and the pager only holds the pages it has
            // created, so the list covers the current page and its neighbours.
            if (((ImageView) page.findViewById(R.id.iv_step_of_guide)).getDrawable() != null) {
                texts.add(((TextView) page.findViewById(R.id.tv_step_description)).getText().toString());
            }
        }
        return texts;
    }

    /** A 4x1 widget placed on the home screen. */
    private void placeWidget() {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(context.getPackageName(), "com.weather.radar.forecast.localdaily.widgets.WidgetProvider_4x1");
        // Binding the id to the 4x1 provider makes AppWidgetManager report a placed widget.
        shadowOf(AppWidgetManager.getInstance(context)).addBoundWidget(WIDGET_ID, info);
    }

    /** Whether an update reached the placed widget since the last call. */
    private boolean redrawn() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // An update counts only when the first id it lists is WIDGET_ID.
        boolean sent = app.getBroadcastIntents().stream().anyMatch(i -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())
                && i.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0] == WIDGET_ID);
        // Clearing means the next call sees only broadcasts sent after this one.
        app.clearBroadcastIntents();
        return sent;
    }

    /** The widget's gear: MainActivity with OPEN_WIDGET_SETTINGS, which opens the settings once. */
    private AppWidgetSettingActivity openSettingsFromGear() throws Exception {
        // Home is launched first so the onboarding is already done when the gear intent arrives.
        launchHome();
        placeWidget();
        Intent gear = new Intent(context, MainActivity.class).putExtra("OPEN_WIDGET_SETTINGS", "OPEN_WIDGET_SETTINGS");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, gear).setup();
        AppWidgetSettingActivity settings = started(main.get(), AppWidgetSettingActivity.class);
        // The recreated activity still carries the extra, and must not open the settings a second
        // time.
        main.recreate();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        runFor(300);
        // Drains updates sent while opening, so later redrawn() calls reflect only the clicks
        // under test.
        redrawn();
        return settings;
    }

    @Test
    public void drawerWidgetsRowShowsThePreviewsAndTheFourStepGuide() throws Exception {
        MainActivity home = launchHome();
        home.findViewById(R.id.ll_weather_widgets).performClick();
        AppWidgetsGuideActivity guide = started(home, AppWidgetsGuideActivity.class);
        runFor(300);
        assertEquals(guide.getString(R.string.lbl_app_widgets), title(guide));
        RecyclerView grid = guide.findViewById(R.id.rv_app_widgets);
        // The grid lists 16 widget previews.
        assertEquals(16, grid.getAdapter().getItemCount());
        View card = grid.getChildAt(0);
        // The first card is the 4x1 widget, named by the widget label followed by its size.
        assertEquals(guide.getString(R.string.lbl_widget) + " [4x1]", ((TextView) card.findViewById(R.id.tv_widget_name)).getText().toString());
        assertNotNull(((ImageView) card.findViewById(R.id.iv_widget_preview)).getDrawable());
        // The ad container's first child must be a banner AdView.
        assertTrue(((ViewGroup) guide.findViewById(R.id.fr_ads_container)).getChildAt(0) instanceof AdView);

        card.performClick();
        runFor(300);
        assertEquals(guide.getString(R.string.lbl_how_to_add_widget), title(guide));
        ViewPager pager = guide.findViewById(R.id.pager_widget_guide);
        TextView next = guide.findViewById(R.id.tv_next_guide);
        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(pages(pager).toString(), pages(pager).contains(guide.getString(R.string.lbl_guide_app_widgets_step_0)));
        assertEquals(guide.getString(R.string.lbl_next), next.getText().toString());
        // Three Next clicks move the pager from page 0 to page 3, the last of the four.
        for (int i = 0; i < 3; i++) {
            guide.findViewById(R.id.ll_next_page).performClick();
            runFor(300);
        }
        assertEquals(3, pager.getCurrentItem());
        assertTrue(pages(pager).toString(), pages(pager).contains(guide.getString(R.string.lbl_guide_app_widgets_step_3)));
        // On the last page the button reads OK, got it instead of Next.
        assertEquals(guide.getString(R.string.lbl_ok_got_it), next.getText().toString());

        // On the last page the button closes the guide and returns to the widget list without
        // finishing the activity.
        guide.findViewById(R.id.ll_next_page).performClick();
        runFor(300);
        assertEquals(0, guide.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(guide.getString(R.string.lbl_app_widgets), title(guide));
        assertFalse(guide.isFinishing());
    }

    @Test
    public void settingsSwitchesShowTheSavedStateSaveChangesAndRedrawTheWidgets() throws Exception {
        // Known values are stored before the screen opens, so each switch's checked state can be
        // compared with them.
        WidgetSettings.setShowSettingOnWidget(context, false);
        WidgetSettings.setOpenAlarmOnClickTime(context, true);
        WidgetSettings.setShowCurrentLocationName(context, true);
        WidgetSettings.setShowDateTime(context, true);
        AppWidgetSettingActivity settings = openSettingsFromGear();
        assertEquals(settings.getString(R.string.lbl_widget_settings), title(settings));
        SwitchCompat gear = settings.findViewById(R.id.switch_show_setting_on_widget);
        SwitchCompat calendar = settings.findViewById(R.id.switch_open_calendar);
        SwitchCompat alarm = settings.findViewById(R.id.switch_open_alarm);
        SwitchCompat location = settings.findViewById(R.id.switch_show_current_location);
        SwitchCompat dateTime = settings.findViewById(R.id.switch_show_date_time);
        assertFalse(gear.isChecked());
        // The calendar option is not preset, so its unchecked state shows the stored default.
        assertFalse(calendar.isChecked());
        assertTrue(alarm.isChecked() && location.isChecked() && dateTime.isChecked());

        gear.performClick();
        assertTrue(WidgetSettings.isShowSettingOnWidget(context));
        assertTrue(redrawn());
        calendar.performClick();
        alarm.performClick();
        assertTrue(WidgetSettings.isOpenCalendarOnDateClick(context));
        assertFalse(WidgetSettings.isOpenAlarmOnClickTime(context));
        location.performClick();
        assertFalse(WidgetSettings.isShowCurrentLocationName(context));
        // Only one redrawn() check follows the calendar, alarm and location clicks, so it passes
        // if any of them sent an update.
        assertTrue(redrawn());
        dateTime.performClick();
        assertFalse(WidgetSettings.isShowDateTime(context));
        assertTrue(redrawn());
    }

    @Test
    public void dateTimeSwitchHidesAndShowsThePlacedWidgetsDateAndTime() throws Exception {
        WidgetSettings.setShowDateTime(context, true);
        AppWidgetSettingActivity settings = openSettingsFromGear();
        // Needed so that the update from the switch reaches only the 4x1 provider whose views are
        // read below.
        widgetUpdatesReachOnlyTheNamedProvider();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int id = widgets.createWidget(WidgetProvider_4x1.class, R.layout.view_widget_4x1);
        int[] dateAndTime = {R.id.tv_widget_date, R.id.tv_widget_hour, R.id.tv_widget_hour_type};
        // The first click turns the saved on state off, so the date, hour and hour-type views go
        // GONE; the second turns it back on and they must be VISIBLE again.
        for (int shown : new int[]{View.GONE, View.VISIBLE}) {
            settings.findViewById(R.id.switch_show_date_time).performClick();
            runFor(300);
            for (int view : dateAndTime) assertEquals(shown, widgets.getViewFor(id).findViewById(view).getVisibility());
        }
    }

    @Test
    public void opacityShowsTheSavedValuePreviewsAMoveAndAppliesIt() throws Exception {
        WidgetSettings.setTransparentOpacity(context, 0.4f);
        AppWidgetSettingActivity settings = openSettingsFromGear();
        settings.findViewById(R.id.rl_change_opacity).performClick();
        runFor(300);
        assertEquals(settings.getString(R.string.lbl_change_opacity), title(settings));
        SeekBar bar = settings.findViewById(R.id.seek_bar_opacity);
        ImageView preview = settings.findViewById(R.id.iv_background_preview);
        // The seek bar shows the stored fraction as a percentage, so 0.4 becomes progress 40, and
        // the preview's alpha matches it.
        assertEquals(40, bar.getProgress());
        assertEquals(0.4f, preview.getAlpha(), 0.001f);

        // Moving the bar only previews: alpha follows to 0.7 while the stored value stays 0.4
        // until Apply is pressed.
        bar.setProgress(70);
        assertEquals(0.7f, preview.getAlpha(), 0.001f);
        assertEquals(0.4f, WidgetSettings.getTransparentOpacity(context), 0.001f);
        settings.findViewById(R.id.btn_apply).performClick();
        assertEquals(0.7f, WidgetSettings.getTransparentOpacity(context), 0.001f);
        assertTrue(redrawn());
        assertEquals(settings.getString(R.string.msg_set_opacity_successfully), ShadowToast.getTextOfLatestToast());

        // Back closes the opacity screen, returning the title to widget settings and removing its
        // fragment.
        settings.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(settings.getString(R.string.lbl_widget_settings), title(settings));
        assertNull(settings.getSupportFragmentManager().findFragmentByTag("ChangeOpacityFragment"));
    }
}
