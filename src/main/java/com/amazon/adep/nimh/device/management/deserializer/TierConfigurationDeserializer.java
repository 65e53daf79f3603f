/*
 * Turns a JSON string into TierConfiguration with an injected Jackson mapper and metrics logger;
 * on an IO or argument failure it records a metric, logs and returns null instead of throwing.
 */
package com.amazon.adep.nimh.device.management.deserializer;

import android.util.Log;

import com.amazon.adep.nimh.device.management.helper.LogHelper;
import com.amazon.adep.nimh.device.management.metrics.MetricsLogger;
import com.amazon.adep.nimh.device.management.tier.TierConfiguration;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class TierConfigurationDeserializer implements JsonDeserializer<TierConfiguration> {
    private static final String TAG = LogHelper.getTag(TierConfigurationDeserializer.class);
    private final ObjectMapper mObjectMapper;
    private final MetricsLogger metricsLogger;

    public TierConfigurationDeserializer(
            final ObjectMapper objectMapper,
            final MetricsLogger metricsLogger) {
        mObjectMapper = objectMapper;
        this.metricsLogger = metricsLogger;
    }

    @Override
    public TierConfiguration deserialize(String payload) {
        try {
            return mObjectMapper.readValue(payload, TierConfiguration.class);
        } catch (IOException | IllegalArgumentException ex) {
            // The metric name is "IoExceptionDeserializingTierConfigurationDeserializer", recorded
            // for both caught exception kinds.
            metricsLogger.recordMetric(
                    "IoExceptionDeserializing"
                            + TierConfigurationDeserializer.class.getSimpleName());
            Log.e(TAG, "Exception is hit while de-serializing " + ex.getMessage());
        }

        // Reached only after a caught failure, so null means the payload could not be read.
        return null;
    }
}
