package com.weather.radar.forecast.localdaily.job;

import android.content.Intent;

import com.evernote.android.job.m;
import com.weather.radar.forecast.localdaily.service.DailyNotificationService;

import java.util.concurrent.TimeUnit;

/**
 * Posts the daily notification for one of three fixed slots; the slot comes from the job's tag
 * string, not from the time the job actually runs.
 */
public class DailyNotificationJob extends com.evernote.android.job.a {

    /**
     * The two values passed are intervalHours in milliseconds and five minutes more; intervalHours
     * 24 gives 86,400,000 and 86,700,000.
     */
    public static void scheduleJob(String tag, int intervalHours) {
        m.d_2 jobRequest = new m.d_2(tag);
        jobRequest.a(m.e_2.CONNECTED);
        jobRequest.a(true);
        com.evernote.android.job.a.a(jobRequest,
                TimeUnit.HOURS.toMillis(intervalHours),
                TimeUnit.HOURS.toMillis(intervalHours) + TimeUnit.MINUTES.toMillis(5));
    }

    @Override
    protected com.evernote.android.job.a.a_2 b(com.evernote.android.job.c_2.b params) {
        // The strings must match those in DailyNotificationJobCreator; the three map to hours 6,
        // 12 and 18, and any other string falls through both switches and keeps hour 6.
        int hourOfDay = 6, justNow = 0;
        switch (params.d()) {
            case "DailyNotificationJob_1":
                justNow = 0;
                break;
            case "DailyNotificationJob_2":
                justNow = 1;
                break;
            case "DailyNotificationJob_3":
                justNow = 2;
                break;
        }
        switch (justNow) {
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
        intent.putExtra("HOUR_OF_DAY", hourOfDay);
        DailyNotificationService.start(b(), intent);
        return com.evernote.android.job.a.a_2.SUCCESS;
    }
}
