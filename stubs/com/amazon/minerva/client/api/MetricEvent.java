/*
 * Stand-in for the metrics upload service's event: it holds what is added to it, in order.
 */
package com.amazon.minerva.client.api;

import android.os.Build;

import java.util.LinkedHashMap;
import java.util.Map;

public class MetricEvent {
    private final String mEventId;
    private final String mSchemaId;
    private final Map<String, Object> mValues = new LinkedHashMap<>();

    public MetricEvent(String eventId, String schemaId) {
        mEventId = eventId;
        mSchemaId = schemaId;
    }

    public void addString(String key, String value) {
        mValues.put(key, value);
    }

    public void addLong(String key, long value) {
        mValues.put(key, value);
    }

    /** Fills the value from android.os.Build where Android has one, else "UNKNOWN". */
    public void addPredefined(Predefined predefined) {
        final String value;
        switch (predefined) {
            case SOFTWARE_VERSION:
                value = Build.VERSION.INCREMENTAL;
                break;
            case BUILD_TYPE:
                value = Build.TYPE;
                break;
            case PLATFORM:
                value = Build.BOARD;
                break;
            case MODEL:
                value = Build.MODEL;
                break;
            case HARDWARE:
                value = Build.HARDWARE;
                break;
            case DEVICE_TYPE:
                value = Build.PRODUCT;
                break;
            default:
                value = "UNKNOWN";
        }
        mValues.put(predefined.name(), value);
    }

    @Override
    public String toString() {
        return mEventId + "/" + mSchemaId + " " + mValues;
    }
}
