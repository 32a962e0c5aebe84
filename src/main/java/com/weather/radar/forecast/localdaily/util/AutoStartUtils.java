/*
 * Finds the phone's vendor auto-start settings screen and leads the user to it once.
 * getAutoStartIntent scans the vendor table and returns the first screen whose vendor key appears
 * in the lower-cased manufacturer and whose activity the package manager resolves. The should/is
 * checks are all built on that lookup, and the warning checks also read a stored flag.
 * showAutoStartDialog asks the user first; its positive button calls openAutoStartManager, which
 * starts the screen, sets the flag and then calls the callback.
 */
package com.weather.radar.forecast.localdaily.util;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.utility.SharedPreference;
import com.weather.radar.forecast.localdaily.R;

/**
 * Auto-start managers exist only on some vendors' phones; they can stop the app's background work
 * (lock screen, notifications, widgets) unless the user allows it there.
 */
public class AutoStartUtils {
    /** Set once the user has been sent to the auto-start manager. */
    private static final String KEY_AUTO_START_OPENED = "KEY_AUTO_START_MANAGER_OPENED";

    /** Vendor (Build.MANUFACTURER, lower case) and its auto-start screens. */
    private static final String[][] AUTO_START_ACTIVITIES = {
            {"xiaomi", "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"redmi", "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"letv", "com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"},
            {"huawei", "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
            {"huawei", "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
            {"honor", "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
            {"oppo", "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"oppo", "com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"},
            {"oppo", "com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"},
            {"vivo", "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"vivo", "com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"},
            {"vivo", "com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"},
            {"asus", "com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity"},
            {"nokia", "com.evenwell.powersaving.g3", "com.evenwell.powersaving.g3.exception.PowerSaverExceptionActivity"},
    };

    /** Intent of this phone's auto-start manager, or null when there is none. */
    private static Intent getAutoStartIntent(Context context) {
        // A null context gives null, so every check built on this method reports false and
        // openAutoStartManager does nothing.
        if (context == null) return null;
        // A null manufacturer becomes the empty string, which contains no table key, so the loop
        // matches nothing. Lower-casing lets the lower-case keys match whatever case the build
        // reports.
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        PackageManager pm = context.getPackageManager();
        for (String[] entry : AUTO_START_ACTIVITIES) {
            // Matching is by substring, not equality, so a manufacturer string that includes a key
            // anywhere matches it. A vendor with several rows tries them in table order.
            if (!manufacturer.contains(entry[0])) continue;
            Intent intent = new Intent().setComponent(new ComponentName(entry[1], entry[2]));
            // Only an activity this phone can resolve is returned, so a screen its system lacks is
            // skipped and the next row is tried. A null package manager skips every row.
            if (pm != null && pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                return intent;
            }
        }
        return null;
    }

    public static boolean shouldShowEnableAutoStart(Context context) {
        // Runs the full table lookup again on each call; nothing is cached, so the answer follows
        // the installed system apps.
        return getAutoStartIntent(context) != null;
    }

    /** The warning shows until the user has opened the auto-start manager once. */
    public static boolean shouldShowWarningIcon(Context context) {
        // True only while a screen exists and the flag written by openAutoStartManager is still
        // unset; a flag that was never stored reads as false.
        return shouldShowEnableAutoStart(context)
                && !SharedPreference.getBoolean(context, KEY_AUTO_START_OPENED, false);
    }

    public static boolean isAutoStartCheckNeeded(Context context) {
        return shouldShowEnableAutoStart(context);
    }

    /** Background work may be stopped by the vendor until auto-start is allowed. */
    public static boolean isRestricted(Context context) {
        return shouldShowWarningIcon(context);
    }

    public static void showAutoStartDialog(final Context context, final MaterialDialog.SingleButtonCallback callback) {
        if (context == null) return;
        // Only the positive button has an action; the negative button just closes the dialog, and
        // the callback is not called.
        new MaterialDialog.Builder(context)
                .title(R.string.lbl_auto_start_title)
                .content(R.string.lbl_auto_start_content)
                .positiveText(R.string.lbl_auto_start_open)
                .negativeText(R.string.lbl_auto_start_later)
                .onPositive((dialog, which) -> openAutoStartManager(context, callback))
                .show();
    }

    /** Opens the auto-start manager, remembers it, then tells the callback (positive). */
    public static void openAutoStartManager(Context context, MaterialDialog.SingleButtonCallback callback) {
        // The intent is looked up again rather than passed in, so on a phone with no screen this
        // returns without calling the callback.
        Intent intent = getAutoStartIntent(context);
        if (intent == null) return;
        try {
            // NEW_TASK lets the start work from a context that is not an activity, such as a
            // service.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            // The flag is written only after startActivity returns without throwing, so a failed
            // start leaves the warning showing.
            SharedPreference.setBoolean(context, KEY_AUTO_START_OPENED, true);
            if (callback != null) {
                // The callback gets a null dialog, so a callback passed here must not use its
                // dialog argument.
                callback.onClick(null, DialogAction.POSITIVE);
            }
        } catch (ActivityNotFoundException | SecurityException e) {
            // A missing or refused activity is only logged; neither the flag nor the callback is
            // touched.
            e.printStackTrace();
        }
    }
}
