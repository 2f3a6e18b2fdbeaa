/*
 * Stand-in for the Firebase JobDispatcher library (com.firebase.jobdispatcher, not served), which
 * scheduled through Google Play services; this one schedules on Android's own JobScheduler.
 * Driver: what hands a job to a scheduler.
 */
package com.firebase.jobdispatcher;

public interface Driver {

    /** One of the FirebaseJobDispatcher.SCHEDULE_RESULT_* codes. */
    int schedule(Job job);
}
