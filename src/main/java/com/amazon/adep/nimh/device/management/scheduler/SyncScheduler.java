package com.amazon.adep.nimh.device.management.scheduler;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.work.ExistingPeriodicWorkPolicy;

import com.amazon.adep.common.platform.FOSUtils;
import com.amazon.adep.common.platform.ServiceScheduler;
import com.amazon.adep.nimh.device.management.helper.LogHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Scheduler for sync tasks. This class will act as a single point for all operations related to scheduling the
 * sync operations.
 */
public final class SyncScheduler {
    private static final String TAG = LogHelper.getTag(SyncScheduler.class);
    /**
     * Static and shared by every instance. getIntentFilterActionsToRegister returns this same
     * list, so a caller that changes it changes both what the receiver accepts and what gets
     * registered later.
     */
    private static List<String> intentFilterActionsToRegisterReceiver = new ArrayList<>();

    static {
        intentFilterActionsToRegisterReceiver.add(Intent.ACTION_BOOT_COMPLETED);
        intentFilterActionsToRegisterReceiver.add("com.amazon.adep.nimh.arcus.action.ACTION_PERIODIC_SYNC");
    }

    private static final String SHARED_PREFERENCES_FILE_NAME = "com.amazon.adep.nimh.device.management.Schedule";
    private static final String PREF_LAST_SYNC_ATTEMPT = "com.amazon.adep.nimh.arcus.pref.LAST_SYNC_ATTEMPT";
    private static final String PREF_LAST_SUCCESSFUL_SYNC = "com.amazon.adep.nimh.arcus.pref.LAST_SUCCESSFUL_SYNC";

    /**
     * With one thread, registrations run off the constructing thread, one at a time and in
     * submission order.
     */
    private static final int THREAD_POOL_SIZE = 1;

    private final Executor executor;
    private final Context context;
    private final Context storageContext;
    private final SchedulerHelper schedulerHelper;
    private SyncScheduleConfig syncScheduleConfig;

    /**
     * Creates a scheduler for sync operations.
     *
     * @param context            Context.
     * @param syncScheduleConfig Sync schedule configuration.
     */
    public SyncScheduler(final Context context, final SyncScheduleConfig syncScheduleConfig) {

        this.context = context;
        // Preferences are always read and written through storageContext, using this same file
        // name.
        this.storageContext = FOSUtils.getStorageContextWithMove(this.context, SHARED_PREFERENCES_FILE_NAME);
        this.syncScheduleConfig = syncScheduleConfig;
        this.executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
        this.schedulerHelper = new SchedulerHelper();
        // Called last, so the executor already exists. Each SyncScheduler instance registers its
        // own receiver, so two instances mean two receivers for the same actions.
        registerDynamicBroadCastReceivers();
    }


    /**
     * Register broadcast receivers other than the static ones.
     */
    private void registerDynamicBroadCastReceivers() {
        executor.execute(() -> {
                    final List<String> intentFilterActionsToRegister = getIntentFilterActionsToRegister();
                    final IntentFilter intentFilter = new IntentFilter();
                    for (final String intentFilterAction : intentFilterActionsToRegister) {
                        intentFilter.addAction(intentFilterAction);
                    }
                    final SyncScheduleReceiver syncScheduleReceiver = new SyncScheduleReceiver();
                    // The receiver is registered on context, not storageContext, and nothing here
                    // unregisters it.
                    context.registerReceiver(syncScheduleReceiver, intentFilter);
                }
        );
    }


    /**
     * Checks if the scheduler can allow remote configuration sync at the present moment.
     *
     * @return True if the remote configuration can sync, false otherwise
     */
    public boolean canRemoteConfigSync() {
        return schedulerHelper.canSyncRemoteConfig();
    }

    /**
     * Get intent filter actions to dynamically register the intent filters.
     *
     * @return Intent filter actions
     */
    public List<String> getIntentFilterActionsToRegister() {
        return intentFilterActionsToRegisterReceiver;
    }

    /**
     * Initialize the scheduler. This actually registers periodic sync operation with workmanager.
     */
    public void initScheduler() {
        // Passes KEEP, whereas updatePeriodicConfigSyncingSchedule passes REPLACE.
        ServiceScheduler.schedulePeriodicConfigSyncing(ExistingPeriodicWorkPolicy.KEEP);
    }

    /**
     * Registers sync time for next run of sync operation.
     *
     * @param isSuccessful True if the operation was successful, false otherwise.
     */
    public void registerLastSyncTime(final boolean isSuccessful) {
        schedulerHelper.registerLastSyncTime(isSuccessful);
    }

    /**
     * Stores the new sync schedule configuration and reschedules the periodic config syncing.
     *
     * @param config New sync schedule configuration.
     */
    public synchronized void updatePeriodicConfigSyncingSchedule(final SyncScheduleConfig config) {
        // The helper's interval checks read this field, so the new intervals apply from the next
        // canRemoteConfigSync call.
        syncScheduleConfig = config;
        ServiceScheduler.schedulePeriodicConfigSyncing(ExistingPeriodicWorkPolicy.REPLACE);
    }

    /**
     * A helper class to keep utility functions outside of the main class.
     */
    private class SchedulerHelper {
        /**
         * Check if the remote configuration can be synced at the present moment.
         *
         * @return True if the remote configuration can sync, false otherwise
         */
        private boolean canSyncRemoteConfig() {
            final boolean isLastSyncAttemptStillRecent = isLastSyncAttemptRecent();
            final boolean isLastSuccessfulSyncStillCurrent = isLastSuccessfulSyncCurrent();

            // A sync is allowed only when both times are old enough. For example, with retry
            // 3,600,000 and repeat 86,400,000: an attempt 2h ago and a success 30h ago allow a
            // sync, but a success 10h ago blocks it.
            return !(isLastSyncAttemptStillRecent || isLastSuccessfulSyncStillCurrent);
        }

        /**
         * Determine if  the last successful sync is sufficiently new.
         *
         * @return True if the last successful sync is the most current, false otherwise
         */
        private boolean isLastSuccessfulSyncCurrent() {
            final long interval = syncScheduleConfig.getSyncRepeatInterval();
            final long currentTime = System.currentTimeMillis();

            final SharedPreferences schedulePreferences = storageContext
                    .getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
            // A missing key reads as 0. Before any success the elapsed time is then huge, so the
            // check reports not recent.
            final long lastSuccessfulSyncTime = schedulePreferences.getLong(PREF_LAST_SUCCESSFUL_SYNC, 0);

            // The comparison is strict, so exactly interval ms after the last success is no longer
            // recent. If the clock moves backwards the difference turns negative, which counts as
            // recent for any interval of 0 or more.
            return interval > (currentTime - lastSuccessfulSyncTime);
        }

        /**
         * Determine if the last sync attempt is sufficiently recent to decide on the next run time.
         *
         * @return True if the last sync attempt is recent, false otherwise
         */
        private boolean isLastSyncAttemptRecent() {
            final long interval = syncScheduleConfig.getSyncRetryInterval();
            final long currentTime = System.currentTimeMillis();

            final SharedPreferences schedulePreferences = storageContext
                    .getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
            // The same 0 default applies here, so before any attempt is recorded this check
            // reports not recent.
            final long lastSyncTime = schedulePreferences.getLong(PREF_LAST_SYNC_ATTEMPT, 0);

            return interval > (currentTime - lastSyncTime);
        }

        /**
         * Register most recent sync time in application's shared preference.
         *
         * @param isSyncSuccessful True if the last sync was successful, false otherwise
         */
        private void registerLastSyncTime(final boolean isSyncSuccessful) {
            final long currentTime = System.currentTimeMillis();
            final SharedPreferences.Editor schedulePreferences = storageContext
                    .getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE).edit();

            // The attempt time is written on every call, and the success time only on success.
            // After a success, both keys therefore hold the same value.
            schedulePreferences.putLong(PREF_LAST_SYNC_ATTEMPT, currentTime);

            if (isSyncSuccessful) {
                schedulePreferences.putLong(PREF_LAST_SUCCESSFUL_SYNC, currentTime);
            }

            // commit writes synchronously, so the times are stored before the caller goes on to
            // release the latch.
            schedulePreferences.commit();
        }
    }
}
