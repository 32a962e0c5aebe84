// Stand-in for com.patloew.rxlocation.RxLocation (an RxJava wrapper around Play services location, which
// is absent under Robolectric). Entry point: location() gives the FusedLocation whose updates(...) stream
// comes from the platform LocationManager. setDefaultTimeout bounds the wait for the first location.
package com.patloew.rxlocation;

import android.content.Context;

import java.util.concurrent.TimeUnit;

public class RxLocation {

    private final Context context;
    private final FusedLocation fusedLocation;
    private Long timeoutTime;
    private TimeUnit timeoutUnit;

    public RxLocation(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.fusedLocation = new FusedLocation(this);
    }

    /** Time allowed until the first location; after it the stream fails with a TimeoutException. */
    public void setDefaultTimeout(long time, TimeUnit timeUnit) {
        if (timeUnit == null) {
            throw new IllegalArgumentException("timeUnit must not be null");
        }
        this.timeoutTime = time;
        this.timeoutUnit = timeUnit;
    }

    public FusedLocation location() {
        return fusedLocation;
    }

    Context getContext() {
        return context;
    }

    Long getTimeoutTime() {
        return timeoutTime;
    }

    TimeUnit getTimeoutUnit() {
        return timeoutUnit;
    }
}
