/*
 * Stand-in for the Firebase JobDispatcher library (com.firebase.jobdispatcher, not served), which
 * scheduled through Google Play services; this one schedules on Android's own JobScheduler.
 * GooglePlayDriver keeps the name the app uses and schedules on the platform JobScheduler: the
 * job id comes from the tag, so a job with the same tag replaces the scheduled one (or keeps it
 * when the job does not ask to replace it).
 */
package com.firebase.jobdispatcher;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;

public final class GooglePlayDriver implements Driver {

    private static final String TAG = "GooglePlayDriver";

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public int schedule(Job job) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return FirebaseJobDispatcher.SCHEDULE_RESULT_NO_DRIVER_AVAILABLE;
        }
        int id = job.getTag().hashCode();
        if (!job.shouldReplaceCurrent()) {
            for (JobInfo pending : scheduler.getAllPendingJobs()) {
                if (pending.getId() == id) {
                    return FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS;
                }
            }
        }
        try {
            return scheduler.schedule(toJobInfo(job, id)) == JobScheduler.RESULT_SUCCESS
                    ? FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS
                    : FirebaseJobDispatcher.SCHEDULE_RESULT_UNKNOWN_ERROR;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "job " + job.getTag() + " rejected", e);
            return FirebaseJobDispatcher.SCHEDULE_RESULT_UNKNOWN_ERROR;
        }
    }

    private JobInfo toJobInfo(Job job, int id) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString(JobService.EXTRA_TAG, job.getTag());
        extras.putPersistableBundle(JobService.EXTRA_USER, toPersistable(job.getExtras()));

        JobInfo.Builder builder = new JobInfo.Builder(id, new ComponentName(context, job.getService()))
                .setExtras(extras)
                .setPersisted(job.getLifetime() == Lifetime.FOREVER);
        JobTrigger trigger = job.getTrigger();
        if (job.isRecurring()) {
            // A recurring job runs once every windowEnd seconds and its windowStart goes unused.
            // Firebase's Play services driver used the gap between the two as the flex within each
            // period.
            builder.setPeriodic(trigger.getWindowEnd() * 1000L);
        } else {
            builder.setMinimumLatency(trigger.getWindowStart() * 1000L);
            builder.setOverrideDeadline(trigger.getWindowEnd() * 1000L);
        }
        int constraints = job.getConstraints();
        if ((constraints & Constraint.ON_UNMETERED_NETWORK) != 0) {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
        } else if ((constraints & Constraint.ON_ANY_NETWORK) != 0) {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        }
        builder.setRequiresCharging((constraints & Constraint.DEVICE_CHARGING) != 0);
        if ((constraints & Constraint.DEVICE_IDLE) != 0) {
            // an idle job takes no back-off policy
            builder.setRequiresDeviceIdle(true);
        } else {
            RetryStrategy retry = job.getRetryStrategy();
            builder.setBackoffCriteria(retry.getInitialBackoff() * 1000L,
                    retry.getPolicy() == RetryStrategy.RETRY_POLICY_LINEAR
                            ? JobInfo.BACKOFF_POLICY_LINEAR : JobInfo.BACKOFF_POLICY_EXPONENTIAL);
        }
        return builder.build();
    }

    // job extras hold plain values only, as the platform keeps them across reboots
    private static PersistableBundle toPersistable(Bundle bundle) {
        PersistableBundle result = new PersistableBundle();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value == null || value instanceof String) {
                result.putString(key, (String) value);
            } else if (value instanceof Integer) {
                result.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                result.putLong(key, (Long) value);
            } else if (value instanceof Double) {
                result.putDouble(key, (Double) value);
            } else if (value instanceof Boolean) {
                result.putBoolean(key, (Boolean) value);
            } else if (value instanceof String[]) {
                result.putStringArray(key, (String[]) value);
            } else {
                throw new IllegalArgumentException("Extra " + key + " of type "
                        + value.getClass().getName() + " cannot be kept with a job");
            }
        }
        return result;
    }
}
