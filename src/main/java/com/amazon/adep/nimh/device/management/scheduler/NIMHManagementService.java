package com.amazon.adep.nimh.device.management.scheduler;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.g;
import androidx.work.m;
import androidx.work.n;
import androidx.work.u;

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

    private SyncScheduler mSyncScheduler = DMComponent.getInstanace().syncScheduler();
    private DeviceManagementService.ServiceHelper mDeviceManagementServiceHelper = DMComponent.getInstanace().serviceHelper();

    /**
     * Performs the work required in the worker thread.
     *
     * @return Result switch based on the worker thread result.
     */
    @Override
    public ListenableWorker.a_2 doWork() {

        Log.i(TAG, "doWork: NIMH Management Service ");
        // When the last attempt falls within the retry interval, or the last success within the
        // repeat interval, nothing is enqueued. The worker still returns c().
        if (mSyncScheduler.canRemoteConfigSync()) {
            // constraints for sync service
            n.a_2 builder;

            // The same constraints object is used for both the config sync request and the S3 sync
            // request.
            final androidx.work.c.a_2 constraintsBuilder = new androidx.work.c.a_2().a(m.CONNECTED);
            // The a(true) constraint is only added from API 23 (M) onward.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                constraintsBuilder.a(true);
            }
            final androidx.work.c constraints = constraintsBuilder.a();

            // build the Arcus Sync Work request;
            builder = (n.a_2) new n.a_2(ArcusSyncService.class).a(constraints);

            final n.a_2 request = builder;

            final n arcusSyncWorkRequest = (n) request.a();

            // Sync S3 folder
            builder = (n.a_2) new n.a_2(S3SyncService.class).a(constraints);

            // The three requests are passed in order: config sync, then S3 folder sync, then the
            // device management request for all 3P packages. The name passed is ArcusSyncService's
            // simple name.
            final n adepRequest = (n) builder.a();

            //Run Device Management 3P service
            final androidx.work.n deviceManagementServiceRequest = mDeviceManagementServiceHelper.buildDeviceManagementRequestForAll3pPackages();

            // run the work chain and enqueue all work that we chained up
            u.a(DMComponent.getInstanace().applicationContext())
                    .a(ArcusSyncService.class.getSimpleName(), g.REPLACE, arcusSyncWorkRequest).a(adepRequest).a(deviceManagementServiceRequest)
                    .a();
        }


        // Returned whether or not the chain was enqueued. The outcome of the chained work never
        // changes this result.
        return ListenableWorker.a_2.c();
    }
}
