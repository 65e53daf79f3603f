/*
 * Enqueues two recurring WorkManager jobs: the analyzer job (AnalyzerJobService) and the
 * configuration sync job (NIMHManagementService). Both read their intervals from DMComponent's
 * SyncScheduleConfig. Both require a connected network and, on Android M and later, an idle
 * device. Each is enqueued as unique periodic work named after its worker's simple class name, so
 * the caller's ExistingPeriodicWorkPolicy decides whether an existing job is kept or replaced.
 * Each method locks on the class, so concurrent scheduling calls run one at a time.
 */
package com.amazon.adep.common.platform;

import android.os.Build;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.amazon.adep.nimh.device.management.DMComponent;
import com.amazon.adep.nimh.device.management.scheduler.NIMHManagementService;
import com.amazon.adep.nimh.device.management.scheduler.SyncScheduleConfig;
import com.amazon.adep.scheduling.AnalyzerJobService;

import java.util.concurrent.TimeUnit;

public final class ServiceScheduler {

    private static final String TAG = ServiceScheduler.class.getSimpleName();

    private ServiceScheduler() {
    }

    /**
     * Schedules the analyzer job with no initial delay. The repeat interval is in milliseconds,
     * and WorkManager raises any interval below its 15-minute minimum to that minimum.
     */
    public static void schedulePeriodicAnalyzerService(ExistingPeriodicWorkPolicy existingPolicy) {
        synchronized (ServiceScheduler.class) {
            long repeatIntervalMS = DMComponent.getInstance().syncScheduleConfig()
                    .getAnalyzerRepeatInterval();

            Constraints.Builder constraintBuilder = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED);
            // setRequiresDeviceIdle needs API 23, so older devices run the job under the network
            // constraint alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                constraintBuilder.setRequiresDeviceIdle(true);
            }
            Constraints constraints = constraintBuilder.build();

            PeriodicWorkRequest workRequest = new PeriodicWorkRequest
                    .Builder(AnalyzerJobService.class,
                    repeatIntervalMS, TimeUnit.MILLISECONDS).setConstraints(constraints).build();

            // The fixed unique name ties every call to the same job: KEEP ignores a repeat call
            // while the job exists, and REPLACE swaps in the new interval.
            WorkManager
                    .getInstance(DMComponent.getInstance().applicationContext())
                    .enqueueUniquePeriodicWork(AnalyzerJobService.class.getSimpleName(), existingPolicy, workRequest);
        }
    }

    /**
     * Unlike the analyzer job, the first run waits getFirstSyncInterval milliseconds before the
     * periodic cycle begins. For example, a first interval of 60000 and a repeat of 86400000 give
     * a first run after about a minute and then roughly daily runs.
     */
    public static void schedulePeriodicConfigSyncing(ExistingPeriodicWorkPolicy existingPolicy) {
        synchronized (ServiceScheduler.class) {
            // get the schedule configuration and use it to schedule
            SyncScheduleConfig scheduleConfig = DMComponent.getInstance().syncScheduleConfig();
            long initialDelayMillis = scheduleConfig.getFirstSyncInterval();
            final long repeatIntervalMS = scheduleConfig.getSyncRepeatInterval();

            Log.i(TAG, "Scheduling periodic configuration syncing"
                    + " firstTriggerTime: " + initialDelayMillis
                    + " repeat interval: " + repeatIntervalMS);

            Constraints.Builder constraintBuilder = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                constraintBuilder.setRequiresDeviceIdle(true);
            }
            // Uses the same constraints as the analyzer job: a connected network, plus device idle
            // on API 23 and later.
            Constraints constraints = constraintBuilder.build();

            PeriodicWorkRequest workRequest = new PeriodicWorkRequest
                    .Builder(NIMHManagementService.class,
                            repeatIntervalMS, TimeUnit.MILLISECONDS)
                    .setInitialDelay(initialDelayMillis, TimeUnit.MILLISECONDS)
                    .setConstraints(constraints)
                    .build();

            WorkManager.getInstance(DMComponent
                    .getInstance()
                    .applicationContext())
                    .enqueueUniquePeriodicWork(NIMHManagementService.class.getSimpleName(),
                            existingPolicy,
                            workRequest);
        }
    }
}
