// Stand-in for com.utility.UtilsLib (the app maker's own helper library, not available): the small
// static helpers the app calls — list/service/network checks, date formatting, toasts, soft keyboard,
// dp/px conversion and a crash guard that logs uncaught exceptions before the normal handler runs.
package com.utility;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class UtilsLib {

    private static boolean crashGuardInstalled;

    public static boolean isEmptyList(List<?> list) {
        return list == null || list.isEmpty();
    }

    /** Whether a service of the given class is running in this app's process list. */
    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) {
                return false;
            }
            List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
            if (services == null) {
                return false;
            }
            for (ActivityManager.RunningServiceInfo info : services) {
                if (info.service != null && serviceClass.getName().equals(info.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return false;
    }

    /** Whether there is an active, connected network. */
    @SuppressWarnings("deprecation")
    public static boolean isNetworkConnect(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return false;
            }
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            DebugLog.loge(e);
            return false;
        }
    }

    /** Formats epoch milliseconds with a SimpleDateFormat pattern in the default locale and zone. */
    public static String getDateTime(long timeMillis, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeMillis));
        } catch (Exception e) {
            DebugLog.loge(e);
            return "";
        }
    }

    public static void showToast(Context context, String message) {
        if (context == null || message == null) {
            return;
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int messageResId) {
        if (context == null) {
            return;
        }
        Toast.makeText(context, messageResId, Toast.LENGTH_SHORT).show();
    }

    public static void hideKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Activity activity, EditText editText) {
        if (activity == null || editText == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** dp to whole pixels for the context's display density. */
    public static int convertDPtoPixel(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /** Pixels to dp for the context's display density. */
    public static float convertPixelsToDp(Context context, float px) {
        float density = context.getResources().getDisplayMetrics().density;
        return px / density;
    }

    /**
     * Installs (once) a default uncaught-exception handler that logs the crash and then hands it on
     * to the handler that was there before.
     */
    public static synchronized void preventCrashError(Context context) {
        if (crashGuardInstalled) {
            return;
        }
        crashGuardInstalled = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            DebugLog.loge(throwable);
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        });
    }
}
