/*
 * Launches outward intents: a feedback email, store pages for rating, the developer listing and a
 * paid version, and a share chooser. Store links try the market scheme first and fall back to a
 * web address when no activity handles it. developerPath is shared state: openMoreApps fills it
 * once from MoreAppsLoader, later calls reuse it, and openDeveloperPage reads it. shareApp builds
 * one targeted send intent per keyword and offers the ones that matched an installed app in a
 * single chooser.
 */
package com.weather.radar.forecast.localdaily.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;

import com.utility.SharedPreference;
import com.weather.radar.forecast.localdaily.R;
import com.weather.radar.forecast.localdaily.consent.config.RemoteConfigManager;
import com.weather.radar.forecast.localdaily.network.MoreAppsLoader;

import java.util.ArrayList;
import java.util.List;

public class ShareUtils {
    /**
     * Stays empty until MoreAppsLoader delivers a path. While it is empty, openMoreApps runs the
     * loader, and openDeveloperPage would use a default developer path.
     */
    public static String developerPath = "";

    public static void sendFeedbackEmail(Context context) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The chooser lets the user pick a mail app, with the recipient and a subject made of the
        // report-problem label and app name filled in.
        emailIntent.setType("text/email");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@weatherapp.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.lbl_report_problem) + " " + context.getString(R.string.app_name));
        context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.lbl_report_problem)));
    }

    /**
     * Only persists the path under MORE_APPS_INFO; it does not change developerPath.
     */
    public static void saveMoreAppsInfo(Context context, String path) {
        SharedPreference.setString(context, "MORE_APPS_INFO", path);
    }

    private static void openDeveloperPage(Context context) {
        String path = developerPath;
        if (TextUtils.isEmpty(path)) {
            path = "developer?id=Example+Developer";
        }
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // The same path follows the market scheme here and the web store prefix in the
            // fallback, so it must be valid in both forms.
            viewIntent.setData(Uri.parse("market://" + path));
            context.startActivity(viewIntent);
        } catch (ActivityNotFoundException e) {
            try {
                viewIntent.setData(Uri.parse("https://play.google.com/store/apps/" + path));
                context.startActivity(viewIntent);
            } catch (Exception e1) {
            }
        }
    }
    public static void openRateApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            intent.setData(Uri.parse("market://details?id=com.weather.radar.forecast.localdaily"));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.weather.radar.forecast.localdaily"));
                context.startActivity(intent);
            } catch (Exception e1) {
            }
        }
    }

    /**
     * A null context returns at once.
     */
    public static void shareApp(final Context context) {
        if (context == null) {
            return;
        }
        List<Intent> intentList = new ArrayList<>();
        Intent intent;
        String[] packages = {
                "facebook",
                "twitter",
                "plus",
                "line",
                "zalo",
                "gmail",

        };

        for (String packageName : packages) {
            intent = buildShareIntent(context, packageName);
            if (intent != null) {
                intentList.add(intent);
            }
        }

        // If no keyword matched an installed app, nothing is shown.
        if (!intentList.isEmpty()) {
            // if have app installed in mobile
            try {
                // The first matched intent becomes the chooser's main target and the rest go in
                // EXTRA_INITIAL_INTENTS, so every matched app appears as a choice.
                intent = Intent.createChooser(intentList.remove(0), "Share app");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // put all app in intent
                intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[intentList.size()]));
                context.startActivity(intent);
            } catch (Exception e) {
            }
        }

    }

    public static void openMoreApps(final Context context) {
        if (!TextUtils.isEmpty(developerPath)) {
            openDeveloperPage(context);
        } else {
            AppUtils.showProgress(context, context.getString(R.string.lbl_please_wait));
            MoreAppsLoader moreAppsLoader = new MoreAppsLoader(
                    context,
                    path -> {
                        // The path is stored before openDeveloperPage runs, because that method
                        // reads the field; later calls then skip the loader.
                        developerPath = path;
                        openDeveloperPage(context);
                        AppUtils.hideProgress();
                    }
            );
            moreAppsLoader.loadMoreApps();
        }
    }

    public static void openFullVersion(Context context) {
        openProVersion(context);
    }

    public static void reportProblem(Context context) {
        sendFeedbackEmail(context);
    }

    public static void openProVersion(Context context) {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String proAppUrl = RemoteConfigManager.getInstance().getProAppUrl();
        // An empty remote-config value falls back to the built-in store address.
        if (TextUtils.isEmpty(proAppUrl)) {
            proAppUrl = "http://play.google.com/store/apps/details?id=com.weather.radar.forecast.localdaily.pro";
        }
        try {
            viewIntent.setData(Uri.parse(proAppUrl));
            context.startActivity(viewIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Intent buildShareIntent(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (packageName.equals("gmail")) {
            intent.setType("*/*");
        } else {
            intent.setType("text/plain");
        }

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(intent, 0);
        if (!activityList.isEmpty()) {
            boolean found = false;
            for (final ResolveInfo app : activityList) {
                // A match is a substring test on the lowercased package or activity name, so a
                // short keyword can match unrelated apps. The first match in the resolver's order
                // wins, and the intent is bound to that package.
                if (((app.activityInfo.packageName.toLowerCase().contains(packageName))
                        || app.activityInfo.name.toLowerCase().contains(packageName))) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Android Weather app");
                    intent.putExtra(Intent.EXTRA_TEXT,
                            "http://play.google.com/store/apps/details?id=com.weather.radar.forecast.localdaily");
                    intent.setPackage(app.activityInfo.packageName);
                    found = true;
                    break;
                }
            }

            // No match, or no activity for the type at all, yields null, so shareApp skips that
            // keyword.
            if (!found) {
                intent = null;
            }
        } else {
            intent = null;
        }
        return intent;
    }
}
