/*
 * Every screen extends this class. The locale is applied when the base context is attached and
 * again after each configuration change. A static field holds the most recently created or resumed
 * screen, and SettingActivity uses it as a context. Activity results are passed to the attached
 * fragments. A touch that ends outside a focused EditText closes the keyboard. The back key goes
 * through finishOnce, whose flag is cleared again in onStop.
 */
package com.weather.radar.forecast.localdaily.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.weather.radar.forecast.localdaily.network.RequestCallback;
import com.weather.radar.forecast.localdaily.network.RequestType;
import com.weather.radar.forecast.localdaily.analytics.AdConfig.TemperatureUnitNotifier;
import com.weather.radar.forecast.localdaily.common.callbacks.TemperatureUnitListener;
import com.weather.radar.forecast.localdaily.util.LocaleHelper;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Base for the app's screens. It applies the chosen locale, stays registered with TemperatureUnitNotifier
 * from onCreate to onDestroy, records the latest created or resumed activity, and supplies empty
 * callbacks for subclasses to override.
 */
public class BaseActivity extends AppCompatActivity implements RequestCallback, Response.ErrorListener, TemperatureUnitListener {

    /**
     * Set by finishOnce and cleared in onStop, so repeated back presses call finish at most once
     * while the screen is visible.
     */
    private boolean finishRequested = false;
	/**
	 * Static and shared by all subclasses. It is written in onCreate and onResume and is not
	 * cleared here.
	 */
	private static BaseActivity instance;

	@Override
	protected void attachBaseContext(Context newBase) {
		// The locale is applied to the incoming context before super attaches it, so this
		// activity's resources resolve in the chosen language.
		LocaleHelper.applyLocale(newBase);
		super.attachBaseContext(newBase);
	}


	public static BaseActivity getCurrentInstance() {
		return BaseActivity.instance;
	}

	public Context asContext() {
		return this;
	}

	public Context getContext() {
		return this;
	}


	// Hides the soft keyboard when a touch ends outside the focused EditText.
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
        boolean ret = false;
        try {


            View v = getCurrentFocus();
            // Focus is read before dispatch to learn whether an EditText was focused, and again
            // after dispatch to measure the view that now has focus, if any.
            ret = super.dispatchTouchEvent(event);
            if (v instanceof EditText && getCurrentFocus() != null) {
                View w = getCurrentFocus();
                int scrcoords[] = new int[2];
                w.getLocationOnScreen(scrcoords);
                // Converts the raw screen touch point into the coordinates of w's parent. Example:
                // raw x 150, w at screen x 100 with left 20 gives x = 150 + 20 - 100 = 70, which
                // is then tested against left and right.
                float x = event.getRawX() + w.getLeft() - scrcoords[0];
                float y = event.getRawY() + w.getTop() - scrcoords[1];
                // The keyboard is hidden only when the finger lifts and the point lies outside the
                // focused view's bounds.
                if (event.getAction() == MotionEvent.ACTION_UP
                        && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w
                        .getBottom())) {
                    try {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
                    } catch (Exception ignored) {

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If anything above throws, the method returns the result of a plain super dispatch.
            return super.dispatchTouchEvent(event);
        }
		return ret;
 	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
		    // Each non-null fragment gets the result before super handles it. Any exception during
		    // forwarding is ignored.
		    for (Fragment fragment : getSupportFragmentManager().getFragments()) {
		        if (fragment != null) {
		        	fragment.onActivityResult(requestCode, resultCode, data);
		        }
            }
        } catch (Exception ignored) {

        }

		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the saved locale after super, so the new configuration keeps the chosen
        // language.
        LocaleHelper.applyLocale(this);
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // Saved state is not restored.
        super.onCreate(null);
        instance = this;

		// Paired with the unregister call in onDestroy.
		TemperatureUnitNotifier.register(this);

	}

	@Override
    protected void onDestroy() {
        TemperatureUnitNotifier.unregister(this);
        super.onDestroy();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys other than back get default handling. Back calls finishOnce and returns false.
		if (KeyEvent.KEYCODE_BACK != keyCode) {
			return super.onKeyDown(keyCode, event);
		}
		finishOnce();
		return false;
	}

	@Override
    protected void onResume() {
        super.onResume();
		instance = this;

    }

	@Override
	protected void onStop() {
        super.onStop();
		// Clearing the flag here lets a back press finish the screen again after it becomes
		// visible again.
		finishRequested = false;
 	}

	/**
	 * The flag check and the update happen under the activity's lock, so only the first call after
	 * onStop reaches finish.
	 */
	protected synchronized void finishOnce() {
		if (finishRequested) {
			return;
		}
		finishRequested = true;
		super.finish();
 	}

	/**
	 * The four callbacks below do nothing here. Subclasses override the ones they need.
	 */
	@Override
	public void onError(RequestType requestType, int errorCode, String errorReason) {
	}


	@Override
	public void onResponse(RequestType requestType, String sResponse, String tag) {

	}

	@Override
	public void onErrorResponse(VolleyError error) {

	}

	@Override
	public void onTemperatureUnitChanged() {

	}

}
