/*
 * Declares a broadcast receiver for remote app config change broadcasts; its onReceive body is
 * empty, so a delivered intent is accepted and dropped without reading the context or any extras.
 */
package com.amazon.adep.nimh.device.management.arcus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.amazon.adep.nimh.device.management.helper.LogHelper;

/**
 * Receiver for Arcus app config change broadcasts. It currently does nothing with them.
 */
public class ArcusAppConfigChangeReceiver extends BroadcastReceiver {
    private static final String TAG = LogHelper.getTag(ArcusAppConfigChangeReceiver.class);
    private static final String NIMH_ARCUS =
            "com.amazon.adep.nimh.arcus.preProd";
    private static final String KEY_ARCUS_STATUS = "arcusStatus";

    /**
     * The platform calls this on the main thread, so any handling added here must stay short or
     * hand the work off elsewhere.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
