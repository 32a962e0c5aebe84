/*
 * Base for the app's fragments: each instance subscribes to the unit and clock change notifiers
 * for its whole lifetime, applies the saved locale when attached, and gives subclasses no-op
 * callbacks for network results and setting changes to override. The preference helpers read
 * stored flags through getContext, which here returns the activity tracked by BaseActivity rather
 * than the fragment's own host.
 */
package com.weather.radar.forecast.localdaily.fragments;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.weather.radar.forecast.localdaily.MainActivity;
import com.weather.radar.forecast.localdaily.activities.BaseActivity;
import com.weather.radar.forecast.localdaily.analytics.AdConfig;
import com.weather.radar.forecast.localdaily.common.callbacks.ClockListener;
import com.weather.radar.forecast.localdaily.common.callbacks.PressureUnitListener;
import com.weather.radar.forecast.localdaily.common.callbacks.PrecipitationUnitListener;
import com.weather.radar.forecast.localdaily.common.callbacks.TemperatureUnitListener;
import com.weather.radar.forecast.localdaily.common.callbacks.WindSpeedUnitListener;
import com.weather.radar.forecast.localdaily.database.PreferenceHelper;
import com.weather.radar.forecast.localdaily.network.RequestCallback;
import com.weather.radar.forecast.localdaily.network.RequestType;
import com.weather.radar.forecast.localdaily.util.LocaleHelper;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Base fragment that registers with five AdConfig notifiers in onCreate and unregisters from the same
 * five in onDestroy. The listener methods are empty defaults for subclasses to override.
 */
public class BaseFragment extends Fragment implements RequestCallback, Response.ErrorListener, TemperatureUnitListener, WindSpeedUnitListener, ClockListener,
        PressureUnitListener, PrecipitationUnitListener {
    /**
     * Captured once when the fragment object is constructed, so it holds whatever
     * MainActivity.getInstance returned at that moment; showToast asks again on each call instead.
     */
    public MainActivity mainActivity = MainActivity.getInstance();

    @Override
    public void onDestroy() {
        // Mirrors the five registrations in onCreate; a notifier added there needs a matching unregister
        // here.
        AdConfig.TemperatureUnitNotifier.unregister(this);
        AdConfig.WindSpeedUnitNotifier.unregister(this);
        AdConfig.ClockNotifier.unregister(this);
        AdConfig.PressureUnitNotifier.unregister(this);
        AdConfig.PrecipitationUnitNotifier.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        // Runs before super.onAttach, so whatever LocaleHelper.applyLocale sets on the context is
        // in place when the fragment is attached.
        LocaleHelper.applyLocale(context);
        super.onAttach(context);

    }

    public void showToast(String message) {
        // Concatenating with an empty string turns a null message into the text "null" rather than
        // passing null to makeText.
        Toast.makeText(MainActivity.getInstance(), message + "", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens once per fragment instance, so notifications keep arriving while
        // the fragment's view is destroyed and recreated, until onDestroy.
        AdConfig.TemperatureUnitNotifier.register(this);
        AdConfig.WindSpeedUnitNotifier.register(this);
        AdConfig.ClockNotifier.register(this);
        AdConfig.PressureUnitNotifier.register(this);
        AdConfig.PrecipitationUnitNotifier.register(this);

    }

    @Override
    public void onResponse(RequestType type, String response, String requestData) {

    }

    @Override
    public void onError(RequestType type, int errorCode, String message) {

    }

    /**
     * Lets the fragment serve directly as a Volley error listener; unless a subclass overrides
     * this, errors are dropped.
     */
    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onWindSpeedUnitChanged() {

    }

    @Override
    public void onTemperatureUnitChanged() {

    }

    /**
     * Minute tick from AdConfig.ClockNotifier.
     */
    @Override
    public void updateClock() {

    }

    @Override
    public void onPressureUnitChanged() {

    }

    /**
     * The 12/24-hour setting changed (AdConfig.ClockNotifier).
     */
    @Override
    public void onTimeFormatChanged() {

    }

    /**
     * The date format setting changed (AdConfig.ClockNotifier).
     */
    @Override
    public void onDateChanged() {

    }

    @Override
    public void onPrecipitationUnitChanged() {

    }

    /**
     * The flag is stored as text; Boolean.parseBoolean gives true only for "true" in any case, so
     * a missing or malformed value reads as not 12-hour.
     */
    public boolean is12HourFormat() {
        String value = PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getContext());
        return Boolean.parseBoolean(value);
    }

    /**
     * Same text-to-boolean rule as is12HourFormat; false whenever the stored value is not "true".
     */
    public boolean isFahrenheit() {
        String value = PreferenceHelper.getStringKey("KEY_TEMPERATURE_F", getContext());
        return Boolean.parseBoolean(value);
    }

    /**
     * Returns the activity tracked by BaseActivity instead of the fragment's host, so every
     * getContext call in subclasses, including the two preference readers above, goes to that
     * shared instance.
     */
    @Override
    public Context getContext() {
        return BaseActivity.getCurrentInstance();
    }
}
