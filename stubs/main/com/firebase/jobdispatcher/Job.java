/*
 * Stand-in for the Firebase JobDispatcher library (com.firebase.jobdispatcher, not served), which
 * scheduled through Google Play services; this one schedules on Android's own JobScheduler.
 * Job: one job as the app describes it, made by FirebaseJobDispatcher.newJobBuilder().
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

public final class Job implements JobParameters {

    private static final int MAX_TAG_LENGTH = 100;

    private final Class<? extends JobService> service;
    private final String tag;
    private final Bundle extras;
    private final int lifetime;
    private final RetryStrategy retryStrategy;
    private final boolean recurring;
    private final boolean replaceCurrent;
    private final JobTrigger trigger;
    private final int constraints;

    private Job(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        extras = builder.extras == null ? new Bundle() : builder.extras;
        lifetime = builder.lifetime;
        retryStrategy = builder.retryStrategy;
        recurring = builder.recurring;
        replaceCurrent = builder.replaceCurrent;
        trigger = builder.trigger;
        constraints = builder.constraints;
    }

    public Class<? extends JobService> getService() {
        return service;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public Bundle getExtras() {
        return extras;
    }

    public int getLifetime() {
        return lifetime;
    }

    public RetryStrategy getRetryStrategy() {
        return retryStrategy;
    }

    public boolean isRecurring() {
        return recurring;
    }

    public boolean shouldReplaceCurrent() {
        return replaceCurrent;
    }

    public JobTrigger getTrigger() {
        return trigger;
    }

    public int getConstraints() {
        return constraints;
    }

    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private Bundle extras;
        private int lifetime = Lifetime.UNTIL_NEXT_BOOT;
        private RetryStrategy retryStrategy = RetryStrategy.DEFAULT_EXPONENTIAL;
        private boolean recurring;
        private boolean replaceCurrent;
        private JobTrigger trigger = Trigger.NOW;
        private int constraints;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            this.lifetime = lifetime;
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            this.retryStrategy = retryStrategy;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setTrigger(JobTrigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setConstraints(int... constraints) {
            this.constraints = 0;
            for (int constraint : constraints) {
                this.constraints |= constraint;
            }
            return this;
        }

        public Job build() {
            // Invalid jobs throw IllegalStateException here, whereas the library's builder reports
            // them through its ValidationEnforcer as a ValidationException.
            if (service == null) {
                throw new IllegalStateException("A job needs a service");
            }
            if (tag == null || tag.isEmpty() || tag.length() > MAX_TAG_LENGTH) {
                throw new IllegalStateException("A job needs a tag of 1 to " + MAX_TAG_LENGTH + " characters");
            }
            return new Job(this);
        }
    }
}
