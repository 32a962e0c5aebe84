// Stand-in for com.utility.DebugLog (the app maker's own helper library, not available): debug logging
// through android.util.Log, switched by the static DEBUG flag (BaseApplication turns it off).
package com.utility;

import android.util.Log;

public class DebugLog {

    public static boolean DEBUG = true;

    private static final String TAG = "DebugLog";

    public static void logd(String message) {
        if (DEBUG) {
            Log.d(TAG, String.valueOf(message));
        }
    }

    public static void loge(String message) {
        if (DEBUG) {
            Log.e(TAG, String.valueOf(message));
        }
    }

    public static void loge(Throwable throwable) {
        if (DEBUG) {
            Log.e(TAG, String.valueOf(throwable), throwable);
        }
    }

    public static void loge(Object object) {
        if (DEBUG) {
            Log.e(TAG, String.valueOf(object));
        }
    }
}
