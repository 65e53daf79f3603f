/*
 * Turns an accepted broadcast into one NIMHManagementService work request that needs a connected
 * network. Each onReceive first reloads its dependencies from DMComponent, then checks the intent
 * action against the scheduler's action list; a match enqueues the request, anything else is only
 * logged. Because a later broadcast replaces pending work under the same unique name, at most one
 * such request waits at a time.
 */
package com.amazon.adep.nimh.device.management.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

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
     * Assigned at the start of every onReceive; isValidIntent dereferences it, so it must be set
     * before that check.
     */
    SyncScheduler syncScheduler;
    SyncScheduleConfig syncScheduleConfig;

    private boolean isValidIntent(final Intent intent) {
        // An intent whose action is not in the scheduler's list, including a null action, is
        // rejected.
        return syncScheduler.getIntentFilterActionsToRegister().contains(intent.getAction());
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        syncScheduler = DMComponent.getInstance().syncScheduler();
        syncScheduleConfig = DMComponent.getInstance().getArcusConfig().getRemoteConfiguration().getSyncScheduleConfig();

        if (isValidIntent(intent)) {
            Constraints.Builder constraintsBuilder = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED);

            // setRequiresDeviceIdle exists only from API 23, so older devices get the network
            // requirement alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                constraintsBuilder.setRequiresDeviceIdle(true);
            }

            final Constraints constraints = constraintsBuilder.build();

            final OneTimeWorkRequest originalRequest = new OneTimeWorkRequest.Builder(NIMHManagementService.class)
                    .setConstraints(constraints)
                    .build();

            // Every accepted broadcast uses the same fixed name, DEBUG_SYNC_SCHEDULE_WORK_NAME,
            // with ExistingWorkPolicy.REPLACE.
            WorkManager.getInstance(context).enqueueUniqueWork(DEBUG_SYNC_SCHEDULE_WORK_NAME,
                    ExistingWorkPolicy.REPLACE, originalRequest);
        } else {
            Log.w(TAG, "Ignoring event " + intent.getAction());
        }
    }
}
