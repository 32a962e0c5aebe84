/*
 * Settings screen for the app's widgets. onCreate binds the views and enables up navigation.
 * loadSwitchStates then copies each WidgetSettings flag onto its switch, and applyDarkBackground
 * restyles the screen from a stored preference. Each switch's checked listener writes its flag
 * back to WidgetSettings; only the show-setting switch also refreshes placed widgets at once.
 * Tapping the opacity row shows ChangeOpacityFragment and changes the title, and onBackPressed
 * restores the title while the back stack is not empty. A banner ad loads on every resume when the
 * feature flag allows.
 */
package com.weather.radar.forecast.localdaily.widget_guide;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.utility.SharedPreference;
import com.weather.radar.forecast.localdaily.FeatureFlags;
import com.weather.radar.forecast.localdaily.R;
import com.weather.radar.forecast.localdaily.analytics.AdConfig;
import com.weather.radar.forecast.localdaily.util.AppUtils;
import com.weather.radar.forecast.localdaily.util.FragmentUtils;
import com.weather.radar.forecast.localdaily.util.LocaleHelper;
import com.weather.radar.forecast.localdaily.util.ads.AdLoader;
import com.weather.radar.forecast.localdaily.widgets.WidgetSettings;

public class AppWidgetSettingActivity extends AppCompatActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.switch_show_setting_on_widget)
    SwitchCompat switchShowSettingOnWidget;
    @BindView(R.id.switch_open_calendar)
    SwitchCompat switchOpenCalendar;
    @BindView(R.id.switch_open_alarm)
    SwitchCompat switchOpenAlarm;
    @BindView(R.id.fr_ads_container)
    FrameLayout frAdsContainer;
    @BindView(R.id.iv_dark_background)
    ImageView ivDarkBackground;
    @BindView(R.id.iv_arrow_widget_opacity)
    AppCompatImageView ivArrowWidgetOpacity;
    @BindView(R.id.tv_change_opacity)
    TextView tvChangeOpacity;
    @BindView(R.id.tv_show_setting_option)
    TextView tvShowSettingOption;
    @BindView(R.id.tv_open_calendar)
    TextView tvOpenCalendar;
    @BindView(R.id.tv_open_alarm)
    TextView tvOpenAlarm;
    @BindView(R.id.switch_show_current_location)
    SwitchCompat switchShowCurrentLocation;
    @BindView(R.id.switch_show_date_time)
    SwitchCompat switchShowDateTime;
    @BindView(R.id.tv_show_current_location)
    TextView tvShowCurrentLocation;

    @Override
    protected void attachBaseContext(Context newBase) {
        // This runs before super.attachBaseContext, so whatever LocaleHelper does to newBase is
        // already in place when the activity takes it as its base.
        LocaleHelper.applyLocale(newBase);
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_widget_settings);

        // bind must follow setContentView, because it looks the views up in the layout just set.
        // The toolbar used on the next line comes from it.
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);

        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.getClass();
        supportActionBar.setDisplayHomeAsUpEnabled(true);

        // bind has already attached the checked listeners. So whenever a stored flag differs from
        // the switch's layout state, setChecked fires the handler: it writes the same value back,
        // and for the show-setting switch it also calls updateAllWidgets.
        loadSwitchStates();

        applyDarkBackground();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is checked on every resume, so coming back to the screen loads the banner again.
        if (FeatureFlags.adsEnabled) {
            AdLoader.loadBanner(frAdsContainer, AdConfig.widgetBannerId);
        }
    }

    @OnCheckedChanged(R.id.switch_show_setting_on_widget)
    void onCheckedChangeShowSetting(CompoundButton buttonView, boolean isChecked) {
        WidgetSettings.setShowSettingOnWidget(this, isChecked);

        // Only this flag refreshes placed widgets immediately. The other switches only store their
        // value.
        AppUtils.updateAllWidgets(this);
    }

    @OnClick(R.id.rl_change_opacity)
    void onChangeOpacity() {
        // onBackPressed sets the title back to lbl_widget_settings when the fragment is closed.
        getSupportActionBar().setTitle(R.string.lbl_change_opacity);
        FragmentUtils.addFragment(ChangeOpacityFragment.newInstance(),
                true,
                "ChangeOpacityFragment",
                getSupportFragmentManager(),
                R.id.fragment_container);
    }

    @OnCheckedChanged(R.id.switch_open_calendar)
    void onCheckedChangeOpenCalendar(CompoundButton buttonView, boolean isChecked) {
        WidgetSettings.setOpenCalendarOnDateClick(this, isChecked);
    }

    @OnCheckedChanged(R.id.switch_open_alarm)
    void onCheckedChangeOpenAlarm(CompoundButton buttonView, boolean isChecked) {
        WidgetSettings.setOpenAlarmOnClickTime(this, isChecked);
    }

    @OnCheckedChanged(R.id.switch_show_current_location)
    void onCheckedChangeShowCurrentLocationName(CompoundButton buttonView, boolean isChecked) {
        WidgetSettings.setShowCurrentLocationName(this, isChecked);
    }

    @OnCheckedChanged(R.id.switch_show_date_time)
    void onCheckedChangeShowDateTime(CompoundButton buttonView, boolean isChecked) {
        WidgetSettings.setShowDateTime(this, isChecked);
    }

    public void applyDarkBackground() {
        // The default is false, so with no stored value the dark image is hidden and the normal
        // text colours stay.
        boolean isDarkBackground = SharedPreference.getBoolean(this, "KEY_DARK_BACKGROUND_ENABLE", false);

        if (!isDarkBackground) {
            ivDarkBackground.setVisibility(View.GONE);
        } else {
            // In dark mode the five labels and the opacity arrow switch to white versions to sit
            // on the dark image. The light branch never changes them, so it relies on the layout's
            // own colours.
            ivDarkBackground.setVisibility(View.VISIBLE);
            tvChangeOpacity.setTextColor(Color.WHITE);
            tvShowSettingOption.setTextColor(Color.WHITE);
            tvOpenCalendar.setTextColor(Color.WHITE);
            tvOpenAlarm.setTextColor(Color.WHITE);
            tvShowCurrentLocation.setTextColor(Color.WHITE);
            ivArrowWidgetOpacity.setImageResource(R.drawable.ic_arrow_right_white_24dp);
        }
    }

    public void loadSwitchStates() {
        switchShowSettingOnWidget.setChecked(WidgetSettings.isShowSettingOnWidget(this));
        switchOpenCalendar.setChecked(WidgetSettings.isOpenCalendarOnDateClick(this));
        switchOpenAlarm.setChecked(WidgetSettings.isOpenAlarmOnClickTime(this));
        switchShowCurrentLocation.setChecked(WidgetSettings.isShowCurrentLocationName(this));
        switchShowDateTime.setChecked(WidgetSettings.isShowDateTime(this));
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        // The count is read before super.onBackPressed pops the entry. A non-zero count means a
        // fragment, such as the opacity one, is closing, so the screen's own title comes back.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            ActionBar supportActionBar = getSupportActionBar();
            supportActionBar.getClass();
            supportActionBar.setTitle(R.string.lbl_widget_settings);
        }
        super.onBackPressed();
    }
}
