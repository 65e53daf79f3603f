/*
 * Builds and fills metric events for the Minerva client. The instance getters each create a
 * MetricEvent from one fixed event id and a different schema id. The static recordEvent overloads
 * copy inference metadata and codes as string fields, or predefined entries, into a given event
 * and return that same event. The held AmazonMinerva client is used here only by shutdown.
 */
package com.amazon.adep.common.metrics;

import com.amazon.adep.analyzers.GenericInference;
import com.amazon.minerva.client.api.AmazonMinerva;
import com.amazon.minerva.client.api.MetricEvent;
import com.amazon.minerva.client.api.Predefined;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class MetricUtility {
    /**
     * Client passed to the constructor; it may be null, in which case shutdown does nothing.
     */
    private AmazonMinerva mAmazonMinerva;

    private static final String TAG = MetricUtility.class.getName();

    public MetricUtility(AmazonMinerva amazonMinerva){
        mAmazonMinerva = amazonMinerva;
    }

    private MetricEvent getMetricEvent(String eventId, String metricId) {
        return new MetricEvent(eventId, metricId);
    }

    /**
     * Each inference's metadata values are cast to String, so a non-string value or null metadata
     * throws. The catch sits inside the loop, so it skips only the rest of that inference,
     * including its code; keys it already added stay, and later inferences are still processed. A
     * null metric, or a null or empty list, returns the input unchanged.
     */
    public static MetricEvent recordEvent(MetricEvent metric, List<GenericInference> inferences){
        if( metric != null) {

            // Add inference metadata and codes as string values
            if(inferences != null && inferences.size() != 0) {

                for (int i = 0; i < inferences.size(); i++) {
                    GenericInference inference = inferences.get(i);

                    try {
                        JSONObject metadata = inference.getMetadata();

                        Iterator<String> keys = metadata.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            metric.addString(key, (String) metadata.get(key));
                        }

                        // The inference name becomes the key and its code the value, added after
                        // that inference's metadata.
                        metric.addString(inference.getInferenceName(), inference.getInferenceCode());
                    } catch (Exception e) {
                        // fail silently
                    }                }
            }
        }

        return metric;
    }

    public void addString(MetricEvent metric, String key, String value) {
        if( metric != null) {
            metric.addString(key,value);
        }
    }

    /**
     * Adds each Predefined entry in array order. A null metric, or a null or empty array, leaves
     * the event untouched, and the same object is returned either way.
     */
    public static MetricEvent recordEvent(MetricEvent metric, Predefined[] predefined){
        if( metric != null) {

            // Add metric data to predefined section
            if(predefined != null && predefined.length != 0) {

                for (int i = 0; i < predefined.length; i++) {

                    Predefined p = predefined[i];

                    metric.addPredefined(p);
                }
            }
        }

        return metric;
    }

    public MetricEvent getAllMetricEvent() {
        String eventId = "YOUR_METRIC_GROUP_ID";
        String metricId = "YOUR_ALL_SCHEMA_ID";

        return getMetricEvent(eventId, metricId);

    }

    public MetricEvent getOTAMetricEvent() {
        String eventId = "YOUR_METRIC_GROUP_ID";
        String metricId = "YOUR_OTA_SCHEMA_ID";

        return getMetricEvent(eventId, metricId);
    }

    public MetricEvent getPredefinedMetricEvent() {
        String eventId = "YOUR_METRIC_GROUP_ID";
        String metricId = "YOUR_PREDEFINED_SCHEMA_ID";

        return getMetricEvent(eventId, metricId);
    }

    public MetricEvent getSUMetricEvent() {
        String eventId = "YOUR_METRIC_GROUP_ID";
        String metricId = "YOUR_SU_SCHEMA_ID";

        return getMetricEvent(eventId, metricId);
    }

    public MetricEvent getSystemPropMetricEvent() {
        String eventId = "YOUR_METRIC_GROUP_ID";
        String metricId = "YOUR_SYSTEM_PROP_SCHEMA_ID";

        return getMetricEvent(eventId, metricId);
    }

    /**
     * Does nothing when the constructor was given null.
     */
    public void shutdown(){
        if (mAmazonMinerva != null) {
            mAmazonMinerva.shutdown();
        }
    }
}
