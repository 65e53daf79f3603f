package com.amazon.adep.nimh.device.management.scheduler;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.amazon.adep.nimh.device.management.DMComponent;
import com.amazon.adep.nimh.device.management.DeviceManagementService;
import com.amazon.adep.nimh.device.management.helper.LogHelper;

/**
 * Worker class to sync Arcus remote configuration and then launch the main task from NIMH device management
 * which is to run the analyzer at regular or on demand.
 */
public class NIMHManagementService extends Worker {
    private static final String TAG = LogHelper.getTag(NIMHManagementService.class);

    public NIMHManagementService(final Context context, final WorkerParameters workerParams) {
        super(context, workerParams);
    }

    private SyncScheduler mSyncScheduler = DMComponent.getInstance().syncScheduler();
    private DeviceManagementService.ServiceHelper mDeviceManagementServiceHelper = DMComponent.getInstance().serviceHelper();

    /**
     * Performs the work required in the worker thread.
     *
     * @return Result switch based on the worker thread result.
     */
    @Override
    public ListenableWorker.Result doWork() {

        Log.i(TAG, "doWork: NIMH Management Service ");
        // When the last attempt falls within the retry interval, or the last success within the
        // repeat interval, nothing is enqueued. The worker still returns success().
        if (mSyncScheduler.canRemoteConfigSync()) {
            // constraints for sync service
            // The same constraints object is used for both the config sync request and the S3 sync
            // request.
            final Constraints.Builder constraintsBuilder = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED);
            // The device-idle constraint is only added from API 23 (M) onward.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                constraintsBuilder.setRequiresDeviceIdle(true);
            }
            final Constraints constraints = constraintsBuilder.build();

            // build the Arcus Sync Work request;
            final OneTimeWorkRequest arcusSyncWorkRequest = new OneTimeWorkRequest.Builder(ArcusSyncService.class).setConstraints(constraints).build();

            // Sync S3 folder
            // The three requests are passed in order: config sync, then S3 folder sync, then the
            // device management request for all 3P packages. The name passed is ArcusSyncService's
            // simple name.
            final OneTimeWorkRequest s3SyncWorkRequest = new OneTimeWorkRequest.Builder(S3SyncService.class).setConstraints(constraints).build();

            //Run Device Management 3P service
            final OneTimeWorkRequest deviceManagementServiceRequest = mDeviceManagementServiceHelper.buildDeviceManagementRequestForAll3pPackages();

            // run the work chain and enqueue all work that we chained up
            WorkManager.getInstance(DMComponent.getInstance().applicationContext())
                    .beginUniqueWork(ArcusSyncService.class.getSimpleName(), ExistingWorkPolicy.REPLACE, arcusSyncWorkRequest).then(s3SyncWorkRequest).then(deviceManagementServiceRequest)
                    .enqueue();
        }


        // Returned whether or not the chain was enqueued. The outcome of the chained work never
        // changes this result.
        return ListenableWorker.Result.success();
    }
}
