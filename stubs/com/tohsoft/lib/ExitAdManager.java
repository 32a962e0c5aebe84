// Stand-in for com.tohsoft.lib.ExitAdManager (the app maker's exit-ad library, not available). It has no
// exit ad to show: showExitAd returns false, so MainActivity uses its own exit dialog. It keeps the
// "exit ad closed" flag MainActivity polls, and the UI language MainActivity sets.
package com.tohsoft.lib;

import android.content.Context;

public class ExitAdManager {

    /** UI language for the exit ad (set by MainActivity). */
    public static String language = "en";

    private static volatile boolean exitAdClosed = false;

    public static boolean isExitAdClosed() {
        return exitAdClosed;
    }

    public static void setExitAdClosed(boolean closed) {
        exitAdClosed = closed;
    }

    /** Whether an exit ad was shown; the stand-in never shows one. */
    public static boolean showExitAd(Context context, int type, String adId, String appName) {
        return false;
    }
}
