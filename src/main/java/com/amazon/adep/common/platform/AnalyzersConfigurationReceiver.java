/*
 * Android broadcast receiver whose onReceive reads the intent's action into a local message string
 * and then returns without further work.
 */
package com.amazon.adep.common.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for analyzers configuration broadcasts
 */
public class AnalyzersConfigurationReceiver extends BroadcastReceiver {
    private static final String TAG = AnalyzersConfigurationReceiver.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // getAction() may return null, which string concatenation renders as the text "null".
        String message = "Inside AnalyzersConfigurationReceiver with intent: " + intent.getAction();
    }
}
