/*
 * Stand-in for the Firebase JobDispatcher library (com.firebase.jobdispatcher, not served), which
 * scheduled through Google Play services; this one schedules on Android's own JobScheduler.
 * JobService: the base of a job's service. It is a platform JobService (declare it in the
 * manifest with android.permission.BIND_JOB_SERVICE); the platform's start and stop calls are
 * handed on with the job's tag and extras.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;
import android.os.PersistableBundle;

public abstract class JobService extends android.app.job.JobService {

    static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";
    static final String EXTRA_USER = "com.firebase.jobdispatcher.EXTRAS";

    /** True while the job goes on in the background. */
    public abstract boolean onStartJob(JobParameters job);

    /** True when the job should be run again. */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public final boolean onStartJob(android.app.job.JobParameters params) {
        return onStartJob(toJob(params));
    }

    @Override
    public final boolean onStopJob(android.app.job.JobParameters params) {
        return onStopJob(toJob(params));
    }

    private static JobParameters toJob(android.app.job.JobParameters params) {
        final PersistableBundle platformExtras = params.getExtras();
        final PersistableBundle user = platformExtras.getPersistableBundle(EXTRA_USER);
        final Bundle extras = user == null ? new Bundle() : new Bundle(user);
        return new JobParameters() {
            @Override
            public String getTag() {
                return platformExtras.getString(EXTRA_TAG);
            }

            @Override
            public Bundle getExtras() {
                return extras;
            }
        };
    }
}
