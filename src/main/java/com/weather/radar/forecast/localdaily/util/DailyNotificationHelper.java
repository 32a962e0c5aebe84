/*
 * Schedules and cancels the app's weather notifications through JobManager. These are three tagged
 * daily jobs plus an ongoing notification that is kept by a service and a separate job. Scheduling
 * cancels the three tags first, so repeated calls do not leave older jobs under those tags. The
 * last three methods only forward to the ones above.
 */
package com.weather.radar.forecast.localdaily.util;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import com.evernote.android.job.JobManager;
import com.utility.UtilsLib;
import com.weather.radar.forecast.localdaily.job.DailyNotificationJob;
import com.weather.radar.forecast.localdaily.job.OngoingNotificationJob;
import com.weather.radar.forecast.localdaily.service.OngoingNotificationService;

public class DailyNotificationHelper {
    /**
     * The context parameter is unused: jobs are found only by these three tag strings, which must
     * match the tags passed to scheduleJob below.
     */
    public static void cancelDailyJobs(Context context) {
        JobManager.instance().cancelAllForTag("DailyNotificationJob_1");
        JobManager.instance().cancelAllForTag("DailyNotificationJob_2");
        JobManager.instance().cancelAllForTag("DailyNotificationJob_3");
    }

    public static void stopOngoingNotification(Context context) {
        // The notification is cancelled first, and the service is stopped only when UtilsLib
        // reports it running; the ongoing job is cancelled either way.
        NotificationManagerCompat.from(context).cancel(1122);
        if (UtilsLib.isServiceRunning(context, OngoingNotificationService.class))
            context.stopService(new Intent(context, OngoingNotificationService.class));
        OngoingNotificationJob.cancelOngoingJob();
    }

    public static void scheduleDailyNotifications(Context context) {
        // Cancelling first clears any jobs left from an earlier call under the same tags.
        cancelDailyJobs(context);

        // One job per time of day: 6, 12 and 18 o'clock
        DailyNotificationJob.scheduleJob("DailyNotificationJob_1", 6);
        DailyNotificationJob.scheduleJob("DailyNotificationJob_2", 12);
        DailyNotificationJob.scheduleJob("DailyNotificationJob_3", 18);
    }

    public static void startOngoingNotification(Context context) {
        // stopOngoingNotification undoes both steps: it stops the service and cancels the ongoing
        // job.
        OngoingNotificationService.start(context);
        OngoingNotificationJob.scheduleOngoingJob();
    }

    /**
     * Re-posts the ongoing notification, e.g. after a unit change; does nothing while it is off.
     */
    public static void updateNotification(Context context) {
        OngoingNotificationService.start(context);
    }

    // Other names callers use for the methods above.
    public static void startDailyNotification(Context context) {
        scheduleDailyNotifications(context);
    }

    public static void cancelDailyNotification(Context context) {
        cancelDailyJobs(context);
    }

    public static void cancelOngoingNotification(Context context) {
        stopOngoingNotification(context);
    }

}
