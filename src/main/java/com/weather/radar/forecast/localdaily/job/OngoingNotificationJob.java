/*
 * Keeps the ongoing notification alive through a periodic job: each run starts
 * OngoingNotificationService when the setting is on and the service is not already running.
 * scheduleOngoingJob and cancelOngoingJob add and remove that job by its tag.
 */
package com.weather.radar.forecast.localdaily.job;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.utility.UtilsLib;
import com.weather.radar.forecast.localdaily.service.OngoingNotificationService;
import com.weather.radar.forecast.localdaily.util.AppUtils;

import java.util.concurrent.TimeUnit;

public class OngoingNotificationJob extends Job {

    public static final String JOB_ONGOING_NOTIFICATION_TAG = "job_ongoing_notification_tag";

    @Override
    protected Result onRunJob(Params params) {
        if (AppUtils.isOngoingNotificationEnabled(getContext()) && !UtilsLib.isServiceRunning(getContext(), OngoingNotificationService.class)) {
            OngoingNotificationService.start(getContext());
        }
        return Result.SUCCESS;
    }

    public static void scheduleOngoingJob() {
        try {
            JobRequest.Builder jobRequest = new JobRequest.Builder(JOB_ONGOING_NOTIFICATION_TAG);
            // Runs about every 15 minutes, with a 5-minute flex window at the end of each period.
            jobRequest.setPeriodic(TimeUnit.MINUTES.toMillis(15), TimeUnit.MINUTES.toMillis(5));
            jobRequest.setRequiredNetworkType(JobRequest.NetworkType.CONNECTED);
            jobRequest.setRequirementsEnforced(true);
            // Replaces the job of this tag scheduled at an earlier start instead of adding another.
            jobRequest.setUpdateCurrent(true);
            jobRequest.build().schedule();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void cancelOngoingJob() {
        JobManager.instance().cancelAllForTag(JOB_ONGOING_NOTIFICATION_TAG);
    }
}
