package com.amazon.adep.nimh.device.management.scheduler;

/**
 * An interface whose implementation can be used to receive callback from a remote configuration sync module.
 */
public interface RemoteConfigSyncCallback {
    /**
     * The method to be called on succeeded operation.
     *
     * @param remoteConfigUpdated Flag to indicate whether configuration was properly fetched or not.
     * @param config              The sync configuration fetched from remote configuration.
     */
    void onSuccess(final boolean remoteConfigUpdated, final SyncScheduleConfig config);

    /**
     * The method to be called on failed operation.
     *
     * @param message Message explaining the failure.
     */
    void onFailure(final String message);
}
