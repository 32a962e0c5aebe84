/*
 * Dialog for editing temperature, clock, date, wind speed, pressure and precipitation settings.
 * loadSettings copies the stored values into working fields and onto the views; toggles and list
 * pickers then change only those fields, and nothing is persisted until Done runs
 * saveUnitSettings, which writes every setting, fires the matching AdConfig notifiers and hands
 * off to the activity's back handling. The context field must be set in onCreate before
 * onCreateView, because binding, loading and the pickers read it.
 */
package com.weather.radar.forecast.localdaily.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;

import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.radar.forecast.localdaily.R;
import com.weather.radar.forecast.localdaily.analytics.AdConfig;
import com.weather.radar.forecast.localdaily.database.PreferenceHelper;
import com.weather.radar.forecast.localdaily.models.Precipitation;
import com.weather.radar.forecast.localdaily.models.Pressure;
import com.weather.radar.forecast.localdaily.models.WindSpeed;
import com.weather.radar.forecast.localdaily.util.AppUtils;
import com.weather.radar.forecast.localdaily.util.DailyNotificationHelper;
import com.weather.radar.forecast.localdaily.util.DateFormats;

import java.util.ArrayList;
import java.util.List;

import com.afollestad.materialdialogs.MaterialDialog;

public class UnitSettingsDialog extends DialogFragment implements View.OnClickListener {

    private ToggleButton temperatureToggle;
    private ToggleButton timeFormatToggle;
    private TextView dateFormatText;
    private TextView pressureText;
    private TextView precipitationFormatText;
    private TextView distanceText;
    private TextView precipitationText;
    private View distanceRow;
    private View pressureRow;
    private View precipitationRow;
    private View dateFormatRow;
    private View doneButton;
    private View rootView;

    /**
     * Working copy of the settings; pickers and toggles write here and saveUnitSettings persists
     * them all at once.
     */
    boolean isFahrenheit = false;
    boolean is12HourFormat = false;
    String dateFormat = "";
    String windSpeedUnit = "";
    String pressureUnit = "";
    String precipitationUnit = "";

    /**
     * Builds the options as the system date first, then today's date rendered in each
     * DateFormats.FORMATS pattern with the pattern in brackets, and preselects the entry that
     * matches the working dateFormat.
     */
    private void showDateFormatPicker() {
        List<String> list = new ArrayList();
        list.add(getSystemDateFormat() + " (" + getContext().getString(R.string.lbl_system) + ")");
        for (int i = 0; i < DateFormats.FORMATS.length; i++) {
            list.add(UtilsLib.getDateTime(System.currentTimeMillis(), DateFormats.FORMATS[i]) + " (" + DateFormats.FORMATS[i] + ")");
        }

        // Index 0 is the system format, so stored formats are shifted by one
        int selectedIndex = 0;
        // No break, so a pattern listed twice resolves to its later position; an empty or
        // "SYSTEM_DATE_FORMAT" value matches nothing and keeps 0. Example: dateFormat equal to
        // FORMATS[2] gives selectedIndex 3.
        for (int i = 0; i < DateFormats.FORMATS.length; i++) {
            if (dateFormat.equals(DateFormats.FORMATS[i])) {
                selectedIndex = i + 1;
            }
        }
        MaterialDialog.Builder b = new MaterialDialog.Builder(getActivity());
        b.title(R.string.lbl_choose_date_format);
        b.items(list);
        // Position 0 stores the "SYSTEM_DATE_FORMAT" marker that loadSettings shows as the system
        // label; any other position maps back to FORMATS[which - 1], e.g. 3 to FORMATS[2].
        // Returning true accepts the choice.
        b.itemsCallbackSingleChoice(selectedIndex, (dialog, itemView, which, text) -> {
            if (which == 0) {
                dateFormat = "SYSTEM_DATE_FORMAT";
                dateFormatText.setText(getContext().getString(R.string.lbl_system));
            } else {
                dateFormat = DateFormats.FORMATS[which - 1];
                dateFormatText.setText(UtilsLib.getDateTime(System.currentTimeMillis(), dateFormat));
            }
            return true;
        });
        b.negativeText(R.string.button_cancel);
        b.build().show();

    }

    private void showPrecipitationUnitPicker() {
        // Built on first use and kept for the dialog's lifetime, using the context captured in
        // onCreate.
        if (precipitationList == null) {
            precipitationList = Precipitation.getList(context);
        }
        int selectedIndex = 0;
        // Assumes the picker list is ordered like Precipitation.values(); a stored unit matching
        // no constant preselects position 0.
        for (int i = 0; i < Precipitation.values().length; i++) {
            if (precipitationUnit.equals(Precipitation.values()[i].toString())) {
                selectedIndex = i;
            }
        }
        MaterialDialog.Builder b = new MaterialDialog.Builder(getActivity());
        b.title(R.string.lbl_choose_precipitation_unit);
        b.items(precipitationList);
        b.itemsCallbackSingleChoice(selectedIndex, (dialog, itemView, which, text) -> {
            // Only positions 0 and 1 are mapped, to mm and in; any other position leaves the
            // working unit and its label unchanged.
            if (which == 0) {
                precipitationUnit = Precipitation.mm.toString();
                precipitationFormatText.setText(AppUtils.getPrecipitationLabel(context, Precipitation.mm));
            } else if (which == 1) {
                precipitationUnit = Precipitation.in.toString();
                precipitationFormatText.setText(AppUtils.getPrecipitationLabel(context, Precipitation.in));
            }
            return true;
        });
        b.negativeText(R.string.button_cancel);
        b.build().show();

    }

    private void showPressureUnitPicker() {
        if (pressureList == null) {
            pressureList = Pressure.getList(context);
        }
        int selectedIndex = 0;
        // Same index match as the precipitation picker, against Pressure.values().
        for (int i = 0; i < Pressure.values().length; i++) {
            if (pressureUnit.equals(Pressure.values()[i].toString())) {
                selectedIndex = i;
            }
        }

        MaterialDialog.Builder b = new MaterialDialog.Builder(getActivity());
        b.title(R.string.lbl_choose_pressure_unit);
        b.items(pressureList);
        b.itemsCallbackSingleChoice(selectedIndex, (dialog, itemView, which, text) -> {
            // Positions 0 to 3 are tied to mmHg, inHg, hPa and mbar, so pressureList must be in
            // this order for the shown and stored units to agree.
            if (which == 0) {
                pressureUnit = Pressure.mmHg.toString();
                pressureText.setText(AppUtils.getPressureLabel(context, Pressure.mmHg));
            } else if (which == 1) {
                pressureUnit = Pressure.inHg.toString();
                pressureText.setText(AppUtils.getPressureLabel(context, Pressure.inHg));
            } else if (which == 2) {
                pressureUnit = Pressure.hPa.toString();
                pressureText.setText(AppUtils.getPressureLabel(context, Pressure.hPa));
            } else if (which == 3) {
                pressureUnit = Pressure.mbar.toString();
                pressureText.setText(AppUtils.getPressureLabel(context, Pressure.mbar));
            }
            return true;
        });
        b.negativeText(R.string.button_cancel);
        b.build().show();

    }

    private void showWindSpeedUnitPicker() {
        if (windSpeedList == null) {
            windSpeedList = WindSpeed.getList(context);
        }
        int selectedIndex = 0;
        for (int i = 0; i < WindSpeed.values().length; i++) {
            if (windSpeedUnit.equals(WindSpeed.values()[i].toString())) {
                selectedIndex = i;
            }
        }
        MaterialDialog.Builder b = new MaterialDialog.Builder(getActivity());
        b.title(R.string.lbl_choose_wind_speed_unit);
        b.items(windSpeedList);
        // Positions 0 to 4 map to Mph, Kmh, Ms, Knot and Fts; the label goes to distanceText, the
        // text in the distance row that shows wind speed.
        b.itemsCallbackSingleChoice(selectedIndex, (dialog, itemView, which, text) -> {
            if (which == 0) {
                windSpeedUnit = WindSpeed.Mph.toString();
                distanceText.setText(AppUtils.getWindSpeedLabel(context, WindSpeed.Mph));
            } else if (which == 1) {
                windSpeedUnit = WindSpeed.Kmh.toString();
                distanceText.setText(AppUtils.getWindSpeedLabel(context, WindSpeed.Kmh));
            } else if (which == 2) {
                windSpeedUnit = WindSpeed.Ms.toString();
                distanceText.setText(AppUtils.getWindSpeedLabel(context, WindSpeed.Ms));
            } else if (which == 3) {
                windSpeedUnit = WindSpeed.Knot.toString();
                distanceText.setText(AppUtils.getWindSpeedLabel(context, WindSpeed.Knot));
            } else if (which == 4) {
                windSpeedUnit = WindSpeed.Fts.toString();
                distanceText.setText(AppUtils.getWindSpeedLabel(context, WindSpeed.Fts));
            }
            return true;
        });
        b.negativeText(R.string.button_cancel);
        b.build().show();

    }

    /**
     * Persists every working value and fires every notifier, whether or not that value changed.
     */
    private void saveUnitSettings() {
        // Runs before the writes below, since afterwards stored and working values would always
        // match; only a change of temperature unit or 12-hour flag refreshes the daily
        // notification, when enabled, and calls AppUtils.onUnitFormatChanged. Comparing the
        // String.valueOf results amounts to comparing the booleans.
        if (String.valueOf(isFahrenheit).equals(String.valueOf(AppUtils.isFahrenheit(context))) == false || String.valueOf(is12HourFormat).equals(String.valueOf(AppUtils.is12HourFormat(context))) == false) {
            if (AppUtils.isNotificationEnabled(context)) {
                DailyNotificationHelper.updateNotification(getActivity());
            }
            AppUtils.onUnitFormatChanged(getContext());
        }
        // Stored as "true" or "false" text, which loadSettings and BaseFragment read back with
        // Boolean.parseBoolean.
        PreferenceHelper.saveStringSPR("KEY_TEMPERATURE_F", String.valueOf(isFahrenheit), getActivity());
        // Each notifier fires right after its own write, so a listener that reads the preference
        // when notified gets the new value.
        AdConfig.TemperatureUnitNotifier.notifyChanged();
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", String.valueOf(is12HourFormat), getActivity());
        AdConfig.ClockNotifier.notifyTimeFormatChanged();
        // Stores a pattern from DateFormats.FORMATS, the "SYSTEM_DATE_FORMAT" marker, or the empty
        // string loaded when nothing was saved.
        SharedPreference.setString(getActivity(), "DATE_FORMAT", dateFormat);
        AdConfig.ClockNotifier.notifyDateFormatChanged();
        // Unit strings are the enum constants' toString values, which loadSettings passes to the
        // enum's valueOf.
        SharedPreference.setString(getActivity(), "WIND_SPEED_UNIT", windSpeedUnit);
        AdConfig.WindSpeedUnitNotifier.notifyChanged();
        SharedPreference.setString(getActivity(), "PRESSURE_UNIT", pressureUnit);
        AdConfig.PressureUnitNotifier.notifyChanged();
        SharedPreference.setString(getActivity(), "PRECIPITATION_UNIT", precipitationUnit);
        AdConfig.PrecipitationUnitNotifier.notifyChanged();
        // Closes by handing control to the host activity's back handling rather than dismissing
        // the dialog directly.
        getActivity().onBackPressed();
    }

    /**
     * Returns today's date as text, not a pattern: formatted with the system DATE_FORMAT setting
     * when it is present, otherwise with the locale's medium date format, then trimmed for
     * display.
     */
    private String getSystemDateFormat() {
        String format = android.provider.Settings.System.getString(getContext().getContentResolver(), android.provider.Settings.System.DATE_FORMAT);
        String dateFormat;

        if (TextUtils.isEmpty(format)) {
            dateFormat = android.text.format.DateFormat.getMediumDateFormat(getContext().getApplicationContext()).format(System.currentTimeMillis());
        } else {
            // SimpleDateFormat throws IllegalArgumentException if the system setting is not a
            // valid pattern.
            dateFormat = new java.text.SimpleDateFormat(format).format(System.currentTimeMillis());
        }
        return dateFormat.trim();
    }

    /**
     * Must run before loadSettings, which writes into these views; the rows and the Done button
     * route through onClick, while the toggles write straight into the working fields.
     */
    private void bindViews() {
        temperatureToggle = (ToggleButton) rootView.findViewById(R.id.tg_temperature);
        timeFormatToggle = (ToggleButton) rootView.findViewById(R.id.tg_time_format);
        dateFormatText = (TextView) rootView.findViewById(R.id.tv_date_format);
        pressureText = (TextView) rootView.findViewById(R.id.tv_pressure_format);
        precipitationFormatText = (TextView) rootView.findViewById(R.id.tv_precipitation_format);
        precipitationText = (TextView) rootView.findViewById(R.id.tv_precipitation);
        distanceText = (TextView) rootView.findViewById(R.id.tv_distance_format);
        distanceRow = rootView.findViewById(R.id.rl_distance_format);
        pressureRow = rootView.findViewById(R.id.rl_pressure_format);
        precipitationRow = rootView.findViewById(R.id.rl_precipitation_format);
        dateFormatRow = rootView.findViewById(R.id.rl_date_format);
        doneButton = rootView.findViewById(R.id.btn_done);

        dateFormatRow.setOnClickListener(this);
        distanceRow.setOnClickListener(this);
        pressureRow.setOnClickListener(this);
        precipitationRow.setOnClickListener(this);
        doneButton.setOnClickListener(this);

        // Attached before loadSettings calls setChecked, so that call fires the listener and
        // writes the loaded value back into the same field.
        temperatureToggle.setOnCheckedChangeListener((buttonView, isChecked) -> isFahrenheit = isChecked);
        timeFormatToggle.setOnCheckedChangeListener((buttonView, isChecked) -> is12HourFormat = isChecked);

        // Removes every colon from the shared label, e.g. a label ending in ":" loses it.
        precipitationText.setText(context.getString(R.string.details_weather_precipitation).replaceAll(":", ""));
    }

    /**
     * Attaches an empty argument bundle; the dialog reads all its state from preferences.
     */
    public static UnitSettingsDialog newInstance() {
        Bundle args = new Bundle();
        UnitSettingsDialog fragment = new UnitSettingsDialog();
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Missing units fall back to km/h, mbar and mm, a missing date format to the empty string, and
     * the booleans are false unless the stored text is "true". valueOf throws
     * IllegalArgumentException if a stored unit string names no constant.
     */
    private void loadSettings() {
        is12HourFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE_F", context));
        dateFormat = SharedPreference.getString(context, "DATE_FORMAT", "");

        windSpeedUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        pressureUnit = SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString());
        precipitationUnit = SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString());

        timeFormatToggle.setChecked(is12HourFormat);
        temperatureToggle.setChecked(isFahrenheit);

        // Empty and the "SYSTEM_DATE_FORMAT" marker, in any case, both show the system label; any
        // other value is used as a pattern and shows today's date in it.
        dateFormatText.setText(dateFormat.isEmpty() || dateFormat.equalsIgnoreCase("SYSTEM_DATE_FORMAT")
                ? context.getString(R.string.lbl_system)
                : UtilsLib.getDateTime(System.currentTimeMillis(), dateFormat));

        distanceText.setText(AppUtils.getWindSpeedLabel(context, WindSpeed.valueOf(windSpeedUnit)));
        pressureText.setText(AppUtils.getPressureLabel(context, Pressure.valueOf(pressureUnit)));
        precipitationFormatText.setText(AppUtils.getPrecipitationLabel(context, Precipitation.valueOf(precipitationUnit)));
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are bound before loadSettings fills them.
        rootView = inflater.inflate(R.layout.dialog_unit_settings, container, false);
        bindViews();
        loadSettings();
        Dialog dialog = getDialog();
        // Requested here, before the DialogFragment sets the returned view as the dialog's
        // content, since a window feature cannot be requested once content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Starts from the window's current attributes and makes the dialog full width, content
        // height and centered; the dialog's window exists by this point.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        Window window = getDialog().getWindow();
        params.copyFrom(window.getAttributes());

        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
        // Reloading replaces the working fields with stored values, so picks not yet saved with
        // Done are lost when the dialog is paused and resumed.
        loadSettings();
    }

    private Context context;
    /**
     * Picker labels, built lazily the first time each picker opens.
     */
    private List<String> windSpeedList;
    private List<String> pressureList;
    private List<String> precipitationList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate; the fragment is already attached here, so getActivity returns
        // the host, and every later use of context relies on this value.
        context = getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onClick(View view) {
        // Only the four rows and Done are routed here; the toggles use their own listeners set in
        // bindViews.
        switch (view.getId()) {
            case R.id.btn_done:
                saveUnitSettings();
                break;
            case R.id.rl_distance_format:
                showWindSpeedUnitPicker();
                break;
            case R.id.rl_date_format:
                showDateFormatPicker();
                break;
            case R.id.rl_pressure_format:
                showPressureUnitPicker();
                break;
            case R.id.rl_precipitation_format:
                showPrecipitationUnitPicker();
                break;

        }
    }
}
