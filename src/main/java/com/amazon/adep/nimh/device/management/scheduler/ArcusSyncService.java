package com.amazon.adep.nimh.device.management.scheduler;

import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.ExistingPeriodicWorkPolicy;

import com.amazon.adep.common.platform.ServiceScheduler;
import com.amazon.adep.nimh.device.management.DMComponent;
import com.amazon.adep.nimh.device.management.DeviceManagementService;
import com.amazon.adep.nimh.device.management.helper.LogHelper;
import com.amazon.adep.nimh.device.management.metrics.MetricsLogger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Worker class which runs in the background thread to sync Arcus remote configuration.
 */
public class ArcusSyncService extends Worker {
    private static final String TAG = LogHelper.getTag(ArcusSyncService.class);
    /**
     * Starts as the same value processSyncSuccess sets.
     */
    private ListenableWorker.Result syncResult = ListenableWorker.Result.success();
    private CountDownLatch latch;

    public ArcusSyncService(final Context context, final WorkerParameters params) {
        super(context, params);
    }

    private final SyncScheduler scheduler = DMComponent.getInstance().syncScheduler();

    private SyncScheduleConfig syncConfig = DMComponent.getInstance().syncScheduleConfig();

    private final MetricsLogger logger = DMComponent.getInstance().metricsLogger();

    private final RemoteConfigSync remoteConfig = DMComponent.getInstance().arcusConfigSync();

    private final DeviceManagementService.ServiceHelper deviceManagementServiceHelper = DMComponent.getInstance().serviceHelper();

    /**
     * Each callback path must count the latch down exactly once. Otherwise doWork blocks until
     * getMaxSyncDuration elapses.
     */
    private final RemoteConfigSyncCallback remoteConfigSyncCallback = new RemoteConfigSyncCallback() {
        @Override
        public void onSuccess(final boolean remoteConfigUpdated, final SyncScheduleConfig config) {
            // The sync times are stored before the latch is released, so they are in preferences
            // by the time doWork returns.
            scheduler.registerLastSyncTime(true);
            processSyncSuccess();
            if (remoteConfigUpdated) {
                // syncConfig still holds the previous config here and is only replaced below. For
                // example, an old interval of 21,600,000 and a new one of 43,200,000 reschedule
                // the analyzer.
                long currentAnalyzerInterval = syncConfig.getAnalyzerRepeatInterval();
                long newAnalyzerSyncInterval = config.getAnalyzerRepeatInterval();

                if(currentAnalyzerInterval != newAnalyzerSyncInterval){
                    // reschedule Analyzer Service
                    ServiceScheduler.schedulePeriodicAnalyzerService(ExistingPeriodicWorkPolicy.REPLACE);
                }

                scheduler.updatePeriodicConfigSyncingSchedule(config);
                // Later reads of getMaxRetryAttempts and getMaxSyncDuration in this worker use the
                // new config.
                syncConfig = config;
            }
            latch.countDown();
        }

        @Override
        public void onFailure(final String reason) {
            // The reason is appended to the metric name, so each distinct reason produces its own
            // metric.
            logger.recordMetric("RemoteConfigSyncFailure" + reason);
            scheduler.registerLastSyncTime(false);
            processSyncFailure();

            latch.countDown();
        }
    };

    private void processSyncFailure() {
        // End the execution of this worker with failure so it does not retry other than what sync scheduler returns.
        if (getRunAttemptCount() >= syncConfig.getMaxRetryAttempts()) {
            // FAILURE here terminates the periodic work request
            syncResult = ListenableWorker.Result.failure();
        } else {
            // RETRY uses the existing back-off policy for retrying
            syncResult = ListenableWorker.Result.retry();
        }
    }

    private void processSyncSuccess() {
        syncResult = ListenableWorker.Result.success();
    }

    /**
     * Syncs up remote configuration.
     *
     * @return Worker result.
     */
    @Override
    public ListenableWorker.Result doWork() {
        // A new latch is created per run, before the async call, so a callback that arrives at
        // once still finds it.
        latch = new CountDownLatch(1);
        remoteConfig.syncRemoteConfig(remoteConfigSyncCallback); // Async call

        try {
            // A timeout goes through the same retry limit as a reported failure.
            if (!latch.await(syncConfig.getMaxSyncDuration(), TimeUnit.MILLISECONDS)) {
                processSyncFailure();
                logger.recordMetric("RemoteConfigSyncTimeOut");
                Log.e(TAG, "Timed out while waiting for the sync to end.");
            }
        } catch (InterruptedException e) {
            // An interrupt goes through the same retry limit as a time-out, and the flag is kept.
            Log.e(TAG, "Worker thread interrupted while waiting for the sync to end.", e);
            Thread.currentThread().interrupt();
            processSyncFailure();
        }
        return syncResult;
    }
}
