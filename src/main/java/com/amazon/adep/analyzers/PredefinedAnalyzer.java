/*
 * Adds a fixed set of predefined metric keys, such as software version, model and device ID, to a
 * metric event through MetricUtility, logging and swallowing any failure.
 */
package com.amazon.adep.analyzers;

import android.content.Context;
import android.util.Log;

import com.amazon.adep.common.metrics.MetricUtility;
import com.amazon.minerva.client.api.MetricEvent;
import com.amazon.minerva.client.api.Predefined;

/**
 * Predefined Analyzer
 */

public class PredefinedAnalyzer extends GenericAnalyzer {

    static final String TAG = PredefinedAnalyzer.class.getCanonicalName();

    // Predefined Metrics List
    final static Predefined[] ALL_PREDEFINED_METRICS = new Predefined[]{
            Predefined.SOFTWARE_VERSION,
            Predefined.BUILD_TYPE,
            Predefined.PLATFORM,
            Predefined.MODEL,
            Predefined.HARDWARE,
            Predefined.DEVICE_TYPE,
            Predefined.COUNTRY_OF_RESIDENCE,
            Predefined.MARKETPLACE_ID,
            Predefined.OTA_GROUP_NAME,
            Predefined.DEVICE_ID
    };

    /**
     * Only the context is set; trigger type keeps the REGORDEMAND default from GenericAnalyzer's
     * field initializer and the inference list starts empty.
     */
    public PredefinedAnalyzer(Context context) {
        super(context);
    }

    @Override
    public MetricEvent provideMetrics(MetricEvent metricEvent) {

        try {
            // The passed event is returned whether or not recording succeeds; recordEvent's return
            // value is not used.
            MetricUtility.recordEvent(metricEvent, ALL_PREDEFINED_METRICS);
        }catch(Exception e) {
            Log.e(TAG, "Error when running metric recording!");
        }
        return metricEvent;
    }

}
