/*
 * Binds the remote schedule JSON fields, given in hours and minutes, to a SyncScheduleConfig held
 * in milliseconds. The constructor converts each duration before passing it to the superclass, and
 * toString shows the converted values.
 */
package com.amazon.adep.nimh.device.management.arcus;

import com.amazon.adep.nimh.device.management.scheduler.SyncScheduleConfig;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.concurrent.TimeUnit;

public class ArcusSyncScheduleConfig extends SyncScheduleConfig {
    /**
     * Jackson maps each JSON key to a parameter. Hours and minutes become milliseconds: for
     * example, 48 analyzerRepeatIntervalHours gives 172800000 and 15
     * configSyncFirstIntervalMinutes gives 900000. TimeUnit.convert saturates at Long.MAX_VALUE
     * rather than wrapping. The retry limit is passed on unchanged.
     */
    @JsonCreator
    public ArcusSyncScheduleConfig(@JsonProperty("analyzerRepeatIntervalHours")
                                       long analyzerRepeatIntervalHours,
                                   @JsonProperty("configSyncFirstIntervalMinutes")
                                       long firstSyncInterval,
                                   @JsonProperty("configSyncRetryIntervalMinutes")
                                       long syncRetryInterval,
                                   @JsonProperty("configSyncRepeatIntervalHours")
                                       long syncRepeatInterval,
                                   @JsonProperty("syncMaxDurationMinutes")
                                       long maxSyncDuration,
                                   @JsonProperty("configSyncRetryAttemptLimit")
                                       int maxRetryAttempts) {
        super(
                TimeUnit.MILLISECONDS.convert(analyzerRepeatIntervalHours, TimeUnit.HOURS),
                TimeUnit.MILLISECONDS.convert(firstSyncInterval, TimeUnit.MINUTES),
                TimeUnit.MILLISECONDS.convert(syncRetryInterval, TimeUnit.MINUTES),
                TimeUnit.MILLISECONDS.convert(syncRepeatInterval, TimeUnit.HOURS),
                TimeUnit.MILLISECONDS.convert(maxSyncDuration, TimeUnit.MINUTES),
                maxRetryAttempts);
    }
    /**
     * Prints the getter values, which are in milliseconds, so the numbers shown differ from the
     * hour and minute values in the JSON.
     */
    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this)
                .add("firstSyncInterval", getFirstSyncInterval())
                .add("syncRepeatInterval", getSyncRepeatInterval())
                .add("syncRetryInterval", getSyncRetryInterval())
                .add("maxSyncDuration", getMaxSyncDuration())
                .add("maxRetryAttempts", getMaxRetryAttempts())
                .add("analyzerRepeatInterval", getAnalyzerRepeatInterval());
        return helper.toString();
    }
}
