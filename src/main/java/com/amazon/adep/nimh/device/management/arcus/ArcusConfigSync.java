/*
 * Implements RemoteConfigSync by sending the device attributes, starting a sync on the manager
 * supplied by DMComponent and passing the outcome to the caller's RemoteConfigSyncCallback. An
 * inner adapter maps each manager callback to exactly one onSuccess or onFailure call. When the
 * configuration changed, that adapter reads the new schedule back through the shared ArcusConfig.
 */
package com.amazon.adep.nimh.device.management.arcus;

import android.content.Context;
import android.util.Log;

import b.a.a.a.b_2;
import b.a.a.a.c;
import b.a.a.a.d;

import com.amazon.adep.nimh.device.management.DMComponent;
import com.amazon.adep.nimh.device.management.helper.LogHelper;
import com.amazon.adep.nimh.device.management.scheduler.RemoteConfigSync;
import com.amazon.adep.nimh.device.management.scheduler.RemoteConfigSyncCallback;
import com.amazon.adep.nimh.device.management.scheduler.SyncScheduleConfig;

public final class ArcusConfigSync implements RemoteConfigSync {
    private static final String TAG = LogHelper.getTag(ArcusConfigSync.class);
    private static final String ARCUS_SYNC_FAILURE_THROTTLE_CAUSE = "Throttle";
    private static final String ARCUS_SYNC_FAILURE_EXCEPTION_CAUSE = "Exception";
    private Context context;
    d remoteConfigurationManager;
    private ArcusConfig arcusConfig;

    public ArcusConfigSync(Context context, ArcusConfig arcusConfig) {
        this.context = context;
        this.arcusConfig = arcusConfig;
        remoteConfigurationManager = DMComponent.getInstance().remoteConfigurationManager();
    }

    /**
     * Attributes are added before the sync call so they are included in the request; a
     * NullPointerException during either step is reported as an Exception failure rather than
     * thrown.
     */
    @Override
    public void syncRemoteConfig(RemoteConfigSyncCallback remoteConfigSyncCallback) {
        try {
            arcusConfig.addAttributes(remoteConfigurationManager);
            remoteConfigurationManager.a(
                    new SyncServiceConfigurationCallback(remoteConfigSyncCallback));
        } catch (NullPointerException ex) {
            remoteConfigSyncCallback.onFailure(ARCUS_SYNC_FAILURE_EXCEPTION_CAUSE);
        }
    }
    /**
     * Inner class, so it can use the outer arcusConfig to read the settings after a change.
     */
    private class SyncServiceConfigurationCallback implements c {

        RemoteConfigSyncCallback remoteConfigSyncCallback;

        SyncServiceConfigurationCallback(RemoteConfigSyncCallback remoteConfigSyncCallback) {
            this.remoteConfigSyncCallback = remoteConfigSyncCallback;
        }

        /**
         * Re-reads the stored remote settings and reports changed=true with their schedule.
         */
        @Override
        public void onConfigurationModified(b_2 configSource) {
            SyncScheduleConfig syncScheduleConfig = arcusConfig.getRemoteConfiguration().getSyncScheduleConfig();
            remoteConfigSyncCallback.onSuccess(true, syncScheduleConfig);
        }

        /**
         * Reports changed=false with a null schedule, so the callback has to handle a null config.
         */
        @Override
        public void onConfigurationUnmodified(b_2 configSource) {
            remoteConfigSyncCallback.onSuccess(false, null);
        }

        /**
         * Logs the exception but passes on only the Exception cause string.
         */
        @Override
        public void onFailure(Exception e) {
            Log.e(TAG, "Failure to sync", e);
            remoteConfigSyncCallback.onFailure(ARCUS_SYNC_FAILURE_EXCEPTION_CAUSE);
        }

        /**
         * Reported as a failure with the Throttle cause; waitMillis is not passed on.
         */
        @Override
        public void onThrottle(long waitMillis) {
            Log.w(TAG, "Sync request was throttled");
            remoteConfigSyncCallback.onFailure(ARCUS_SYNC_FAILURE_THROTTLE_CAUSE);
        }
    }
}
