/*
 * Gives the app's activities shared behaviour: it applies the app locale when the base context is
 * attached and again after configuration changes, hides the soft keyboard when a touch ends
 * outside a focused text field, and passes activity results on to fragments. onCreate builds the
 * alert dialog and registers with the temperature and wind speed unit notifiers, and onDestroy
 * dismisses and clears the dialogs and undoes both registrations, so those calls are paired. The
 * unit callbacks and onViewAttached are empty hooks.
 */
package com.weather.radar.forecast.localdaily.radar.base;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.weather.radar.forecast.localdaily.analytics.AdConfig.WindSpeedUnitNotifier;
import com.weather.radar.forecast.localdaily.analytics.AdConfig.TemperatureUnitNotifier;
import com.weather.radar.forecast.localdaily.common.callbacks.TemperatureUnitListener;
import com.weather.radar.forecast.localdaily.common.callbacks.WindSpeedUnitListener;
import com.weather.radar.forecast.localdaily.util.AppUtils;
import com.weather.radar.forecast.localdaily.util.LocaleHelper;

/**
 * Base class for the activities of the application.
 */
public abstract class BaseActivity extends AppCompatActivity implements BaseView, TemperatureUnitListener, WindSpeedUnitListener {
    private ProgressDialog progressDialog;
    /**
     * Built in onCreate by initDialogs; dismissed and set to null in onDestroy.
     */
    private Dialog alertDialog;

    private void initDialogs() {
        alertDialog = AppUtils.createAlertDialog(this);
    }

    /**
     * Set activity locale
     */
    @Override
    protected void attachBaseContext(Context base) {
        LocaleHelper.setLocale(base);
        super.attachBaseContext(base);
    }

    /**
     * Hides keyboard on touching any view outside the focused edittext
     *
     * @param ev Event to process
     * @return True if the event was handled, false otherwise.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Focus is read before dispatch, so the keyboard is hidden only when an EditText held
        // focus as the touch arrived and some view still holds it after.
        View v = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(ev);
        if (v instanceof EditText && getCurrentFocus() != null) {
            View w = getCurrentFocus();
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            // Converts the raw screen position into w's parent coordinates so it can be compared
            // with getLeft and getRight: with w on screen at x 100 and left 20, a raw x of 50
            // gives 50 + 20 - 100 = -30, which lies left of the view.
            float x = ev.getRawX() + w.getLeft() - scrcoords[0];
            float y = ev.getRawY() + w.getTop() - scrcoords[1];
            // Only the lift of the finger is judged, at the position where the touch ends.
            if (ev.getAction() == MotionEvent.ACTION_UP && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom())) {
                // Any exception while hiding is ignored so the dispatch result is still returned.
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {

                }
            }
        }
        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands the result to each non-null fragment of the support fragment manager before the
        // activity's own handling.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The locale is applied again after super has processed the new configuration.
        LocaleHelper.setLocale(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDialogs();
        // Keep these two calls together with their counterparts in onDestroy.
        TemperatureUnitNotifier.register(this);
        WindSpeedUnitNotifier.init(this);
    }

    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        dismissAlertDialog();
        // Clearing after dismissal means a later dismiss call finds null and does nothing.
        alertDialog = null;
        progressDialog = null;
        TemperatureUnitNotifier.unregister(this);
        WindSpeedUnitNotifier.release(this);
        super.onDestroy();
    }

    /**
     * Dismisses only a showing dialog; an exception from dismiss is ignored.
     */
    public void dismissAlertDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            try {
                alertDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Empty, so subclasses override only the unit callbacks they need.
     */
    @Override
    public void onWindSpeedUnitChanged() {

    }

    @Override
    public void onTemperatureUnitChanged() {

    }

    /**
     * Called by BaseFrameLayout when it is constructed with this activity as its context; empty by
     * default.
     */
    public void onViewAttached() {
    }

    public Context asContext() {
        return this;
    }

}
