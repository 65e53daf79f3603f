package com.amazon.adep.nimh.device.management.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.work.c;
import androidx.work.g;
import androidx.work.m;
import androidx.work.n;
import androidx.work.u;

import com.amazon.adep.nimh.device.management.DMComponent;
import com.amazon.adep.nimh.device.management.helper.LogHelper;

/**
 * Broadcast receiver to intercept broadcast intents used for remote configuration sync call.
 *
 * The broadcast receiver is mainly called for the following actions:
 * 1. BOOT_COMPLETED
 * 2. PERIODIC_SYNC
 */
public class SyncScheduleReceiver extends BroadcastReceiver {
    private static final String TAG = LogHelper.getTag(SyncScheduleReceiver.class);
    private static final String DEBUG_SYNC_SCHEDULE_WORK_NAME = "DebugSyncScheduleService";

    /**
     * Both fields are refreshed from DMComponent on every onReceive, so nothing is kept between
     * broadcasts.
     */
    SyncScheduler syncScheduler;
    SyncScheduleConfig syncScheduleConfig;

    private boolean isValidIntent(final Intent intent) {
        // Only the actions in SyncScheduler's list pass: BOOT_COMPLETED and the periodic sync
        // action. A null action is not in that list and is ignored.
        return syncScheduler.getIntentFilterActionsToRegister().contains(intent.getAction());
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        syncScheduler = DMComponent.getInstanace().syncScheduler();
        syncScheduleConfig = DMComponent.getInstanace().getArcusConfig().getRemoteConfiguration().getSyncScheduleConfig();

        if (isValidIntent(intent)) {
            c.a_2 constraintsBuilder = new c.a_2().a(m.CONNECTED);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                constraintsBuilder.a(true);
            }

            final c constraints = constraintsBuilder.a();

            // Only NIMHManagementService is enqueued here. It decides for itself whether a sync is
            // due, so frequent broadcasts lead to no sync while it is not due.
            final n originalRequest = (n) ((n.a_2) new n.a_2(NIMHManagementService.class)
                    .a(constraints))
                    .a();

            // Every accepted broadcast uses the same fixed name, DEBUG_SYNC_SCHEDULE_WORK_NAME,
            // with g.REPLACE.
            u.a(context).b(DEBUG_SYNC_SCHEDULE_WORK_NAME,
                    g.REPLACE, originalRequest);
        } else {
            Log.w(TAG, "Ignoring event " + intent.getAction());
        }
    }
}
