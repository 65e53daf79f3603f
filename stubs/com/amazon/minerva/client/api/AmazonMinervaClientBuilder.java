/*
 * Stand-in for the metrics upload service's client builder. The client it builds writes each
 * recorded event to the log (tag "Minerva") instead of uploading it, and records nothing after
 * shutdown.
 */
package com.amazon.minerva.client.api;

import android.content.Context;
import android.util.Log;

public final class AmazonMinervaClientBuilder {
    private String mRegion;

    private AmazonMinervaClientBuilder() {
    }

    public static AmazonMinervaClientBuilder standard(Context context) {
        return new AmazonMinervaClientBuilder();
    }

    public AmazonMinervaClientBuilder withRegion(String region) {
        mRegion = region;
        return this;
    }

    public AmazonMinerva build() {
        final String region = mRegion;
        return new AmazonMinerva() {
            private volatile boolean mShutdown;

            @Override
            public void record(MetricEvent metricEvent) {
                if (!mShutdown) {
                    Log.i("Minerva", "record [" + region + "] " + metricEvent);
                }
            }

            @Override
            public void shutdown() {
                mShutdown = true;
            }
        };
    }
}
