/*
 * Connects AppWidgetSettingActivity's bound fields and handler methods to the views of its layout.
 * The constructor resolves every id in source, and Utils fails if a view is missing or of the
 * wrong type. The five switches get checked-change listeners that call the matching activity
 * method with the same arguments, and the opacity row gets a debouncing click listener. Each view
 * with a listener is also kept in a field here, so unbind can detach the listeners after nulling
 * the activity's fields. unbind may run only once.
 */
package com.weather.radar.forecast.localdaily.widget_guide;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weather.radar.forecast.localdaily.R;

public class AppWidgetSettingActivity_ViewBinding implements Unbinder {
  /**
   * unbind clears this, and a null target marks the bindings as released.
   */
  private AppWidgetSettingActivity target;

  /**
   * These views are kept separately from the target's fields because unbind nulls those fields
   * first but still needs the views to remove their listeners.
   */
  private View showSettingOnWidgetView;
  private View openCalendarView;
  private View openAlarmView;
  private View showCurrentLocationView;
  private View showDateTimeView;
  /**
   * The change-opacity row has no field in the activity, so this is the only reference used later
   * to clear its click listener.
   */
  private View changeOpacityView;

  public AppWidgetSettingActivity_ViewBinding(AppWidgetSettingActivity target, View source) {
    this.target = target;

    // This is reused for each view that carries a listener. It is found first as a plain View and
    // then cast into the typed field.
    View view;
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    // The description names both the field and the method, so a failure message says what needed
    // the missing view.
    view = Utils.findRequiredView(source, R.id.switch_show_setting_on_widget, "field 'switchShowSettingOnWidget' and method 'onCheckedChangeShowSetting'");
    target.switchShowSettingOnWidget = Utils.castView(view, R.id.switch_show_setting_on_widget, "field 'switchShowSettingOnWidget'", SwitchCompat.class);
    showSettingOnWidgetView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        // The switch and its new state are passed to the activity unchanged.
        target.onCheckedChangeShowSetting(p0, p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.switch_open_calendar, "field 'switchOpenCalendar' and method 'onCheckedChangeOpenCalendar'");
    target.switchOpenCalendar = Utils.castView(view, R.id.switch_open_calendar, "field 'switchOpenCalendar'", SwitchCompat.class);
    openCalendarView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onCheckedChangeOpenCalendar(p0, p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.switch_open_alarm, "field 'switchOpenAlarm' and method 'onCheckedChangeOpenAlarm'");
    target.switchOpenAlarm = Utils.castView(view, R.id.switch_open_alarm, "field 'switchOpenAlarm'", SwitchCompat.class);
    openAlarmView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onCheckedChangeOpenAlarm(p0, p1);
      }
    });
    // Views with no handler are found and typed in one step.
    target.frAdsContainer = Utils.findRequiredViewAsType(source, R.id.fr_ads_container, "field 'frAdsContainer'", FrameLayout.class);
    target.ivDarkBackground = Utils.findRequiredViewAsType(source, R.id.iv_dark_background, "field 'ivDarkBackground'", ImageView.class);
    target.ivArrowWidgetOpacity = Utils.findRequiredViewAsType(source, R.id.iv_arrow_widget_opacity, "field 'ivArrowWidgetOpacity'", AppCompatImageView.class);
    target.tvChangeOpacity = Utils.findRequiredViewAsType(source, R.id.tv_change_opacity, "field 'tvChangeOpacity'", TextView.class);
    target.tvShowSettingOption = Utils.findRequiredViewAsType(source, R.id.tv_show_setting_option, "field 'tvShowSettingOption'", TextView.class);
    target.tvOpenCalendar = Utils.findRequiredViewAsType(source, R.id.tv_open_calendar, "field 'tvOpenCalendar'", TextView.class);
    target.tvOpenAlarm = Utils.findRequiredViewAsType(source, R.id.tv_open_alarm, "field 'tvOpenAlarm'", TextView.class);
    view = Utils.findRequiredView(source, R.id.switch_show_current_location, "field 'switchShowCurrentLocation' and method 'onCheckedChangeShowCurrentLocationName'");
    target.switchShowCurrentLocation = Utils.castView(view, R.id.switch_show_current_location, "field 'switchShowCurrentLocation'", SwitchCompat.class);
    showCurrentLocationView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onCheckedChangeShowCurrentLocationName(p0, p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.switch_show_date_time, "field 'switchShowDateTime' and method 'onCheckedChangeShowDateTime'");
    target.switchShowDateTime = Utils.castView(view, R.id.switch_show_date_time, "field 'switchShowDateTime'", SwitchCompat.class);
    showDateTimeView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onCheckedChangeShowDateTime(p0, p1);
      }
    });
    target.tvShowCurrentLocation = Utils.findRequiredViewAsType(source, R.id.tv_show_current_location, "field 'tvShowCurrentLocation'", TextView.class);
    // This looks up the view only for the onChangeOpacity handler; no field is assigned.
    view = Utils.findRequiredView(source, R.id.rl_change_opacity, "method 'onChangeOpacity'");
    changeOpacityView = view;
    // ButterKnife's DebouncingOnClickListener drops rapid repeat taps, so one burst of taps does
    // not add the opacity fragment several times.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onChangeOpacity();
      }
    });
  }

  @Override
  public void unbind() {
    AppWidgetSettingActivity target = this.target;
    // A second unbind throws here instead of being ignored.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.switchShowSettingOnWidget = null;
    target.switchOpenCalendar = null;
    target.switchOpenAlarm = null;
    target.frAdsContainer = null;
    target.ivDarkBackground = null;
    target.ivArrowWidgetOpacity = null;
    target.tvChangeOpacity = null;
    target.tvShowSettingOption = null;
    target.tvOpenCalendar = null;
    target.tvOpenAlarm = null;
    target.switchShowCurrentLocation = null;
    target.switchShowDateTime = null;
    target.tvShowCurrentLocation = null;

    ((CompoundButton) showSettingOnWidgetView).setOnCheckedChangeListener(null);
    showSettingOnWidgetView = null;
    ((CompoundButton) openCalendarView).setOnCheckedChangeListener(null);
    openCalendarView = null;
    ((CompoundButton) openAlarmView).setOnCheckedChangeListener(null);
    openAlarmView = null;
    ((CompoundButton) showCurrentLocationView).setOnCheckedChangeListener(null);
    showCurrentLocationView = null;
    ((CompoundButton) showDateTimeView).setOnCheckedChangeListener(null);
    showDateTimeView = null;
    // This is a plain click listener, so no CompoundButton cast is needed to remove it.
    changeOpacityView.setOnClickListener(null);
    changeOpacityView = null;
  }
}
