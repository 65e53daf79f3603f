/*
 * Holds the block-list metadata read from JSON (version, file name and timestamp) plus a current
 * version that is mirrored into private SharedPreferences. The public string constants serve both
 * as JSON property names and as SharedPreferences keys, and RemoteSettings writes the same keys
 * when it stores an incoming block list. Renaming a constant therefore changes the expected JSON
 * and the stored data together.
 */
package com.amazon.adep.nimh.device.management.arcus;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.adep.common.platform.FOSUtils;
import com.amazon.adep.nimh.device.management.DMComponent;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class BlockListProperties {
    public final static int DEFAULT_VERSION = 0;
    public final static String BLOCK_LIST_LATEST_VERSION = "blockListLatestVersion";
    public final static String BLOCK_LIST_FILE_NAME = "blockListLatestFileName";
    public final static String BLOCK_LIST_TIMESTAMP = "blockListLatestTimestampSeconds";
    public final static String SHARED_PREF_BLOCK_LIST = "com.amazon.adep.nimh.blocklistproperties";
    public final static String CURRENT_VERSION = "current_version";


    private int blockListVersion = DEFAULT_VERSION;
    private String blockListfileName = "";
    private long blockListTimestamp = 0;
    /**
     * The constructor does not set this, so it reads 0 until setCurrentVersion runs.
     */
    private int currentVersion = 0;

    @JsonCreator
    public BlockListProperties(@JsonProperty(BLOCK_LIST_LATEST_VERSION) int version,
                               @JsonProperty(BLOCK_LIST_FILE_NAME) String fileName,
                               @JsonProperty(BLOCK_LIST_TIMESTAMP) long timestamp) {
        this.blockListfileName = fileName;
        this.blockListVersion = version;
        this.blockListTimestamp = timestamp;
    }

    public long getBlockListTimestamp() {
        return this.blockListTimestamp;
    }

    public int getBlockListVersion() {
        return this.blockListVersion;
    }

    public String getBlockListfileName() {
        return this.blockListfileName;
    }

    public int getCurrentVersion() {
        return currentVersion;
    }

    /**
     * Saves the version under CURRENT_VERSION, then updates the in-memory field. apply() writes to
     * disk asynchronously, but the getter sees the new value at once. DMComponent must already
     * provide an application context.
     */
    public void setCurrentVersion(int version) {
        Context currContext = DMComponent.getInstance().applicationContext();
        // Uses the same helper call and file name as RemoteSettings.validateBlockListProperties,
        // so both work on one preference file.
        Context context = FOSUtils.getStorageContextWithMove(currContext,
                SHARED_PREF_BLOCK_LIST);
        SharedPreferences blockListPreference =
                context.getSharedPreferences(SHARED_PREF_BLOCK_LIST,
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = blockListPreference.edit();
        editor.putInt(CURRENT_VERSION, version);
        editor.apply();
        currentVersion = version;
    }
}
