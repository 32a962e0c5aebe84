/*
 * Checks and requests location permissions and opens this app's system settings screen. Requests
 * go through ActivityCompat and run only when the given context is an Activity. Every request uses
 * code 1004, so the Activity's result handler sees the same code for all of them. The request and
 * check for fine and coarse location are instance methods reached through a lazily created shared
 * instance; the rest are static.
 */
package com.weather.radar.forecast.localdaily.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

public class PermissionUtils {
    private static PermissionUtils instance;

    public static PermissionUtils getInstance() {
        // The instance is created on the first call, and later calls return the same object.
        if (instance == null) {
            instance = new PermissionUtils();
        }
        return instance;
    }

    public static boolean hasBackgroundLocationPermission(Context context) {
        return ActivityCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static void openAppSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package URI opens the settings screen on this app's own details page. A failure
            // to start it is printed, not thrown.
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            intent.setData(uri);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void requestBackgroundLocation(Context context) {
        if (context instanceof Activity) {
            // From Android 11 (API level 30), background location is requested on its own; on
            // earlier versions it is requested together with fine and coarse location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ActivityCompat.requestPermissions((Activity) context, new String[]{
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                }, 1004);
            } else {
                ActivityCompat.requestPermissions((Activity) context, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                }, 1004);
            }
        }
    }

    public void requestLocationPermissions(Context context) {
        if (context instanceof Activity) {
            String[] permissions = {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };

            ActivityCompat.requestPermissions((Activity) context, permissions, 1004);
        }
    }

    @TargetApi(23)
    public boolean hasLocationPermissions(Context context) {
        int fineResult = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseResult = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        return fineResult == PackageManager.PERMISSION_GRANTED && coarseResult == PackageManager.PERMISSION_GRANTED;
    }
}
