package com.amazon.adep.nimh.device.management.scheduler;

import com.google.common.base.MoreObjects;

/**
 * A data structure which conveys Sync schedule information.
 */
public class SyncScheduleConfig {
    /**
     * All durations are in milliseconds. The constructor accepts zero and negative values
     * unchecked.
     */
    private long firstSyncIntervalMillis;
    private long syncRetryIntervalMillis;
    private long syncRepeatIntervalMillis;
    private long maxSyncDurationMillis;
    private int maxRetryAttempts;
    private long analyzerRepeatIntervalMillis;

    /**
     * The argument order differs from the field order: analyzerRepeatInterval comes first.
     * Swapping two long arguments still compiles.
     */
    public SyncScheduleConfig(final long analyzerRepeatInterval,
                              final long firstSyncInterval,
                              final long syncRetryInterval,
                              final long syncRepeatInterval,
                              final long maxSyncDuration,
                              final int maxRetryAttempts) {

        this.firstSyncIntervalMillis = firstSyncInterval;
        this.syncRetryIntervalMillis = syncRetryInterval;
        this.syncRepeatIntervalMillis = syncRepeatInterval;
        this.maxSyncDurationMillis = maxSyncDuration;
        this.maxRetryAttempts = maxRetryAttempts;
        this.analyzerRepeatIntervalMillis = analyzerRepeatInterval;
    }

    /**
     * A getter for analyzer repeat interval in milliseconds.
     *
     * @return Analyzer repeat interval in milliseconds
     */
    public long getAnalyzerRepeatInterval() { return analyzerRepeatIntervalMillis; }

    /**
     * A getter for first sync interval in milliseconds.
     *
     * @return First sync interval in milliseconds
     */
    public long getFirstSyncInterval() {
        return firstSyncIntervalMillis;
    }

    /**
     * A getter for the maximum retry attempts allowed for retrying remote configuration sync.
     *
     * @return Maximum number of retry attempts
     */
    public int getMaxRetryAttempts() {
        // Compared against the worker's run attempt count, which starts at 0.
        return maxRetryAttempts;
    }

    /**
     * A getter for maximum configuration sync duration in milliseconds.
     *
     * @return Maximum configuration sync duration in milliseconds
     */
    public long getMaxSyncDuration() {
        // ArcusSyncService waits this long for a callback. A value of 0 counts as a timeout unless
        // the callback already ran.
        return maxSyncDurationMillis;
    }

    /**
     * A getter for subsequent periodic sync interval in milliseconds.
     *
     * @return Subsequent periodic sync interval in milliseconds
     */
    public long getSyncRepeatInterval() {
        // Syncing is refused while less than this has passed since the last success. For example,
        // with 86,400,000, a success two hours earlier blocks a sync.
        return syncRepeatIntervalMillis;
    }

    /**
     * A getter for retry interval for remote configuration sync upon failure in milliseconds.
     *
     * @return Sync retry interval in milliseconds
     */
    public long getSyncRetryInterval() {
        // The same check, made against the last attempt whether or not it succeeded.
        return syncRetryIntervalMillis;
    }

    @Override
    public String toString() {
        // The labels drop the Millis suffix of the field names.
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("firstSyncInterval", firstSyncIntervalMillis);
        toStringHelper.add("syncRepeatInterval", syncRepeatIntervalMillis);
        toStringHelper.add("syncRetryInterval", syncRetryIntervalMillis);
        toStringHelper.add("maxSyncDuration", maxSyncDurationMillis);
        toStringHelper.add("maxRetryAttempts", maxRetryAttempts);
        toStringHelper.add("analyzerRepeatInterval", analyzerRepeatIntervalMillis);

        return toStringHelper.toString();
    }
}
