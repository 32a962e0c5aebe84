/*
 * Schedules and runs a once-a-day job that starts DailyNotificationService with an hour-of-day
 * extra. scheduleJob registers a daily window under a given tag, and onRunDailyJob maps that tag
 * to 6, 12 or 18 before handing off to the service.
 */
package com.weather.radar.forecast.localdaily.job;

import android.content.Intent;

import com.evernote.android.job.DailyJob;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.weather.radar.forecast.localdaily.service.DailyNotificationService;

import java.util.concurrent.TimeUnit;

public class DailyNotificationJob extends DailyJob {

    /**
     * intervalHours is used as hours after midnight: 6 gives a daily window from 06:00 to 06:05,
     * run only while a network connection is present.
     */
    public static void scheduleJob(String tag, int intervalHours) {
        JobRequest.Builder jobRequest = new JobRequest.Builder(tag);
        jobRequest.setRequiredNetworkType(JobRequest.NetworkType.CONNECTED);
        jobRequest.setRequirementsEnforced(true);
        DailyJob.schedule(jobRequest,
                TimeUnit.HOURS.toMillis(intervalHours),
                TimeUnit.HOURS.toMillis(intervalHours) + TimeUnit.MINUTES.toMillis(5));
    }

    @Override
    protected DailyJobResult onRunDailyJob(Job.Params params) {
        // A tag outside the three listed keeps slot 0, so it is treated as the 6 o'clock run.
        int hourOfDay = 6, slot = 0;
        switch (params.getTag()) {
            case "DailyNotificationJob_1":
                slot = 0;
                break;
            case "DailyNotificationJob_2":
                slot = 1;
                break;
            case "DailyNotificationJob_3":
                slot = 2;
                break;
        }
        switch (slot) {
            case 0:
                hourOfDay = 6;
                break;
            case 1:
                hourOfDay = 12;
                break;
            case 2:
                hourOfDay = 18;
                break;
        }
        Intent intent = new Intent();
        intent.putExtra(DailyNotificationService.EXTRA_HOUR_OF_DAY, hourOfDay);
        DailyNotificationService.start(getContext(), intent);
        return DailyJobResult.SUCCESS;
    }
}
