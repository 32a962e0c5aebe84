/*
 * Maps job tags to job instances for the job library: the three daily tags share
 * DailyNotificationJob, and any unlisted tag gets null.
 */
package com.weather.radar.forecast.localdaily.job;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class DailyNotificationJobCreator implements JobCreator {

    @Override
    public Job create(String tag) {
        switch (tag) {
            case "DailyNotificationJob_1":
            case "DailyNotificationJob_2":
            case "DailyNotificationJob_3":
                return new DailyNotificationJob();

            case OngoingNotificationJob.JOB_ONGOING_NOTIFICATION_TAG:
                return new OngoingNotificationJob();
        }

        return null;
    }
}
