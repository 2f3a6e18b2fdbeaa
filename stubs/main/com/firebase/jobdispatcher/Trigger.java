/*
 * Stand-in for the Firebase JobDispatcher library (com.firebase.jobdispatcher, not served), which
 * scheduled through Google Play services; this one schedules on Android's own JobScheduler.
 * Trigger: makes the JobTriggers.
 */
package com.firebase.jobdispatcher;

public final class Trigger {

    /** Run as soon as the constraints allow. */
    public static final JobTrigger NOW = new JobTrigger(0, 0);

    private Trigger() {
    }

    public static JobTrigger executionWindow(int windowStart, int windowEnd) {
        if (windowStart < 0 || windowEnd < windowStart) {
            throw new IllegalArgumentException("Window start must be at least 0 and not after the window end");
        }
        return new JobTrigger(windowStart, windowEnd);
    }
}
