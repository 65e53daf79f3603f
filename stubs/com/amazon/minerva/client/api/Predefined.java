/*
 * Stand-in for the metrics upload service's predefined columns (see MetricEvent.addPredefined).
 */
package com.amazon.minerva.client.api;

public enum Predefined {
    SOFTWARE_VERSION,
    BUILD_TYPE,
    PLATFORM,
    MODEL,
    HARDWARE,
    DEVICE_TYPE,
    COUNTRY_OF_RESIDENCE,
    MARKETPLACE_ID,
    OTA_GROUP_NAME,
    DEVICE_ID
}
