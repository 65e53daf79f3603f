package com.amazon.adep.nimh.device.management.scheduler;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.amazon.adep.common.platform.ComponentControlUtils;
import com.amazon.adep.nimh.device.management.DMComponent;
import com.amazon.adep.nimh.device.management.NIMHUtils;

/**
 * Skips all work and returns success() while ComponentControlUtils.getNIMHStatus() is false.
 */
public class S3SyncService extends Worker {
    private static final String TAG = "S3SyncService";

    public S3SyncService(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        if (ComponentControlUtils.getNIMHStatus()) {
            // Clean environment before run S3 Sync
            NIMHUtils.cleanEnvironment();

            // S3 Sync
            if (!NIMHUtils.syncS3Data()) {
                // The config is read fresh from DMComponent on each run. The count starts at 0, so
                // with maxRetryAttempts 3, runs 0 to 2 return retry() and run 3 returns failure(),
                // as in ArcusSyncService.
                if (getRunAttemptCount() < DMComponent.getInstance().syncScheduleConfig().getMaxRetryAttempts()) {
                    // RETRY uses the existing back-off policy for retrying
                    return ListenableWorker.Result.retry();
                }
                // FAILURE here terminates the periodic work request
                return ListenableWorker.Result.failure();
            }
        }

        return ListenableWorker.Result.success();
    }

}
