// Stand-in for com.tohsoft.lib.LibInitializer (the app maker's library set-up, not available): the
// stand-in libraries need no set-up, so init only records that it ran.
package com.tohsoft.lib;

import android.app.Activity;

public class LibInitializer {

    private static volatile boolean initialized;

    public static void init(Activity activity) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
