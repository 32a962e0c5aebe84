// Stand-in for com.tohsoft.lib.LibInitializer (the app maker's library set-up, not available): the
// stand-in libraries need no set-up, so init does nothing.
package com.tohsoft.lib;

import android.app.Activity;

public class LibInitializer {

    public static void init(Activity activity) {
    }
}
