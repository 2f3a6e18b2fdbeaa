/*
 * Stand-in for the Firebase JobDispatcher library (com.firebase.jobdispatcher, not served), which
 * scheduled through Google Play services; this one schedules on Android's own JobScheduler.
 * Constraint: the bits a job's constraints combine.
 */
package com.firebase.jobdispatcher;

public final class Constraint {

    public static final int ON_UNMETERED_NETWORK = 1;
    public static final int ON_ANY_NETWORK = 2;
    public static final int DEVICE_CHARGING = 4;
    public static final int DEVICE_IDLE = 8;

    private Constraint() {
    }
}
