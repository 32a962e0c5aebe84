/*
 * Reports whether the app may post notifications by reading the post-notification app op through
 * AppOpsManager, reaching the op constant and checkOpNoThrow through reflection.
 */
package com.weather.radar.forecast.localdaily.util;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NotificationPermissionChecker {

    /**
     * The field is static, so each constructor call replaces the context that every instance uses,
     * and areNotificationsEnabled needs an instance to have been built first.
     */
    public static Context context;

    public NotificationPermissionChecker(Context context) {
        this.context = context;
    }

    /**
     * Only forwards to areNotificationsEnabled.
     */
    public boolean isNotificationEnabled() {
        return areNotificationsEnabled();
    }

    public boolean areNotificationsEnabled() {

        // Below KitKat there is no app-op check, and the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;

            Class appOpsClass = null;
            // The post-notification app op is read through reflection
            try {
                appOpsClass = Class.forName(AppOpsManager.class.getName());
                // checkOpNoThrow takes the op code, uid and package name and returns a mode
                // instead of throwing.
                Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
                Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

                // Only MODE_ALLOWED counts as enabled, so every other mode the call returns gives
                // false.
                int value = (int) opPostNotificationValue.get(Integer.class);
                return ((int) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);

            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

        } else {
            return true;
        }
        // Reached only after one of the caught reflection exceptions, so a failed lookup reports
        // notifications as disabled.
        return false;
    }
}
