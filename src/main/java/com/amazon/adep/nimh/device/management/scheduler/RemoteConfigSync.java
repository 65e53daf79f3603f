package com.amazon.adep.nimh.device.management.scheduler;

/**
 * An interface which handles sync of remote configuration.
 */
public interface RemoteConfigSync {
    /**
     * Sync the remote configuration with the remote configuration source.
     *
     * @param remoteConfigSyncCallback Callback to be invoked once the operation is completed.
     */
    void syncRemoteConfig(final RemoteConfigSyncCallback remoteConfigSyncCallback);
}
