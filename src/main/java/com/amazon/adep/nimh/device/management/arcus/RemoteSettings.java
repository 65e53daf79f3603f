/*
 * Builds the validated settings model when Jackson deserializes the config JSON: version, sync
 * schedule, block-list metadata and per-package properties. Construction has side effects. The
 * block-list metadata is written to SharedPreferences and the analyzers configuration is
 * refreshed, both through DMComponent's application context, so that component must be ready
 * before parsing. A sync schedule or block-list section that is absent or out of range is replaced
 * with a default instead of failing the parse.
 */
package com.amazon.adep.nimh.device.management.arcus;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.adep.common.platform.AnalyzersUtils;
import com.amazon.adep.common.platform.FOSUtils;
import com.amazon.adep.nimh.device.management.DMComponent;
import com.amazon.adep.nimh.device.management.helper.LogHelper;
import com.amazon.adep.nimh.device.management.scheduler.SyncScheduleConfig;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Internal Model class for arcus config.
 */
public class RemoteSettings {

    private static final String TAG = LogHelper.getTag(RemoteSettings.class);

    private final BlockListProperties mBlockListProperties;
    /**
     * Keyed by package name; empty when the JSON list is absent or empty.
     */
    private final Map<String, PackageProperties> mBlocklistedPackageProperties;
    private final long mVersion;
    private final SyncScheduleConfig syncScheduleConfig;

    @JsonCreator
    /* package */ RemoteSettings(@JsonProperty("version") long version,
                                 @JsonProperty("syncScheduleConfig") ArcusSyncScheduleConfig syncScheduleConfig,
                                 @JsonProperty("appBlockList") BlockListProperties blockListProperties,
                                 @JsonProperty("blocklistedPackageProperties") List<PackageProperties> blocklistedPackageProperties) {
        this.mVersion = validateVersion(version);
        this.syncScheduleConfig = validateSyncConfig(syncScheduleConfig);
        // Each field is assigned before the analyzer refresh below, which runs last.
        this.mBlocklistedPackageProperties = generateBlocklist(blocklistedPackageProperties);
        this.mBlockListProperties = validateBlockListProperties(blockListProperties);
        //update analyzer
        AnalyzersUtils.updateAnalyzersConfiguration(DMComponent.getInstance()
                .applicationContext());
    }

    /**
     * Skips null entries and entries whose package name is null or empty; for example [a, null, b]
     * yields {a: a, b: b}. Guava's ImmutableMap builder throws on duplicate keys at build(), so
     * two entries with the same package name make construction fail.
     */
    private static Map<String, PackageProperties> generateBlocklist(List<PackageProperties> packageProperties) {
        if (packageProperties == null || packageProperties.isEmpty()) {
            return Collections.emptyMap();
        }
        ImmutableMap.Builder<String, PackageProperties> builder = ImmutableMap.builder();
        for (PackageProperties pkg : packageProperties) {
            if (pkg == null) {
                continue;
            }
            String packageName = pkg.getPackageName();
            if (TextUtils.isEmpty(packageName)) {
                continue;
            }
            builder.put(packageName, pkg);
        }
        return builder.build();
    }

    /**
     * Every interval, duration and attempt limit must be at most its ArcusConfig default, and a
     * null config fails. If the repeat interval exceeds its default by even 1 ms, the whole config
     * is rejected.
     */
    private static boolean isSyncConfigValid(SyncScheduleConfig config) {
        return config != null &&
                config.getFirstSyncInterval() <= ArcusConfig.DEFAULT_FIRST_SYNC_INTERVAL_MILLIS &&
                config.getSyncRetryInterval() <= ArcusConfig.DEFAULT_SYNC_RETRY_INTERVAL_MILLIS &&
                config.getSyncRepeatInterval() <= ArcusConfig.DEFAULT_SYNC_REPEAT_INTERVAL_MILLIS &&
                config.getMaxSyncDuration() <= ArcusConfig.DEFAULT_SYNC_MAX_DURATION_MILLIS &&
                config.getMaxRetryAttempts() <= ArcusConfig.DEFAULT_SYNC_RETRY_ATTEMPT_LIMIT;
    }

    /**
     * A null section yields version DEFAULT_VERSION, an empty file name and timestamp 0, and
     * storage is not touched. Otherwise the stored current version (DEFAULT_VERSION when absent)
     * is copied onto the object, and the incoming version, file name and timestamp are saved under
     * their JSON key names.
     */
    private BlockListProperties validateBlockListProperties(BlockListProperties properties) {
        if (properties == null) {
            return new BlockListProperties(BlockListProperties.DEFAULT_VERSION, "", 0);
        }
        Context currContext = DMComponent.getInstance().applicationContext();
        Context context = FOSUtils.getStorageContextWithMove(currContext,
                BlockListProperties.SHARED_PREF_BLOCK_LIST);

        SharedPreferences blockListPreference =
                context.getSharedPreferences(BlockListProperties.SHARED_PREF_BLOCK_LIST,
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = blockListPreference.edit();
        int currentVersion = blockListPreference.getInt(BlockListProperties.CURRENT_VERSION,
                BlockListProperties.DEFAULT_VERSION);

        editor.putInt(BlockListProperties.CURRENT_VERSION, currentVersion);
        // setCurrentVersion opens the same preference file and applies its own edit of
        // CURRENT_VERSION. Both edits write the value just read, so the stored current version
        // stays as it was.
        properties.setCurrentVersion(currentVersion);
        editor.putInt(BlockListProperties.BLOCK_LIST_LATEST_VERSION,
                properties.getBlockListVersion());
        editor.putString(BlockListProperties.BLOCK_LIST_FILE_NAME,
                properties.getBlockListfileName());
        editor.putLong(BlockListProperties.BLOCK_LIST_TIMESTAMP,
                properties.getBlockListTimestamp());
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
        return properties;
    }

    /**
     * Returns the default schedule from ArcusConfig when validation fails, including for null, and
     * logs the rejected config.
     */
    private static SyncScheduleConfig validateSyncConfig(SyncScheduleConfig config) {
        if (isSyncConfigValid(config)) {
            return config;
        }
        Log.e(TAG, "Invalid arcus sync config. Return default config " + config);
        return ArcusConfig.getDefaultSyncScheduleConfig();
    }

    public BlockListProperties getBlockListProperties() {
        return mBlockListProperties;
    }

    @JsonProperty("blocklistedPackageProperties")
    public Map<String, PackageProperties> getBlocklistedPackageProperties() {
        return mBlocklistedPackageProperties;
    }

    @JsonProperty("syncScheduleConfig")
    public SyncScheduleConfig getSyncScheduleConfig() {
        return syncScheduleConfig;
    }

    @JsonProperty("version")
    public long getVersion() {
        return mVersion;
    }

    /**
     * Returns the version unchanged; any value is accepted.
     */
    private static long validateVersion(long version) {
        return version;
    }
}
