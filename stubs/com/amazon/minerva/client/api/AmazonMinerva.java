/*
 * Stand-in for the metrics upload service's client: nothing is sent anywhere (see
 * AmazonMinervaClientBuilder for the client that writes each event to the log).
 */
package com.amazon.minerva.client.api;

public interface AmazonMinerva {
    void record(MetricEvent metricEvent);

    void shutdown();
}
