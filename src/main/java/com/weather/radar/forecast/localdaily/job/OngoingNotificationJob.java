package com.weather.radar.forecast.localdaily.job;

import com.evernote.android.job.i_2;
import com.evernote.android.job.m;
import com.utility.UtilsLib;
import com.weather.radar.forecast.localdaily.service.OngoingNotificationService;
import com.weather.radar.forecast.localdaily.util.AppUtils;

import java.util.concurrent.TimeUnit;

/**
 * Restarts the ongoing notification service when notifications are enabled; the job reports
 * SUCCESS whether or not it started anything.
 */
public class OngoingNotificationJob extends com.evernote.android.job.c_2 {

    public static final String JOB_ONGOING_NOTIFICATION_TAG = "job_ongoing_notification_tag";

    @Override
    protected c_3 a(b params) {
        // The running check keeps a second start call from being made while the service is up.
        if (AppUtils.isNotificationEnabled(b()) && !UtilsLib.isServiceRunning(b(), OngoingNotificationService.class)) {
            OngoingNotificationService.start(b());
        }
        return c_3.SUCCESS;
    }

    public static void scheduleOngoingJob() {
        // Scheduling failures are only printed, so callers never see them.
        try {
            m.d_2 jobRequest = new m.d_2(JOB_ONGOING_NOTIFICATION_TAG);
            // Fifteen and five minutes in milliseconds: 900,000 and 300,000.
            jobRequest.b(TimeUnit.MINUTES.toMillis(15), TimeUnit.MINUTES.toMillis(5));
            jobRequest.a(m.e_2.CONNECTED);
            jobRequest.a(true);
            jobRequest.a().C();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels by the same tag used when scheduling.
     */
    public static void cancelOngoingJob() {
        i_2.f().a(JOB_ONGOING_NOTIFICATION_TAG);
    }
}
