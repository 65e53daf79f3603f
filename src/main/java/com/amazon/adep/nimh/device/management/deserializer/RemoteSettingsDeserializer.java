/*
 * Turns a JSON string into RemoteSettings with the supplied Jackson mapper; on an IO or argument
 * failure it logs, records a metric and returns null, so callers must check for null.
 */
package com.amazon.adep.nimh.device.management.deserializer;

import android.util.Log;

import com.amazon.adep.nimh.device.management.DMComponent;
import com.amazon.adep.nimh.device.management.arcus.RemoteSettings;
import com.amazon.adep.nimh.device.management.helper.LogHelper;
import com.amazon.adep.nimh.device.management.metrics.MetricsLogger;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Utility to help deserialize the payload in string into RemoteSettings.
 */
public class RemoteSettingsDeserializer implements JsonDeserializer<RemoteSettings> {

    private static final String TAG = LogHelper.getTag(RemoteSettingsDeserializer.class);

    private final ObjectMapper mObjectMapper;

    MetricsLogger metricsLogger;

    public RemoteSettingsDeserializer(ObjectMapper objectMapper) {
        mObjectMapper = objectMapper;
        // The logger comes from the DMComponent singleton, so that component must be ready before
        // this constructor runs.
        metricsLogger = DMComponent.getInstance().metricsLogger();
    }

    @Override
    public RemoteSettings deserialize(String payload) {
        try {
            return mObjectMapper.readValue(payload, RemoteSettings.class);
        } catch (IOException | IllegalArgumentException ex) {
            Log.e(TAG, "Exception is hit while de-serializing " + ex.getMessage());
            // Recorded for both caught exception kinds under the name
            // "IoExceptionDeserializingRemoteSettingsDeserializer".
            metricsLogger.recordMetric(
                    "IoExceptionDeserializing" + RemoteSettingsDeserializer.class.getSimpleName());
        }

        return null;
    }
}
