/*
 * Supplies remote configuration settings: which app configuration ID to use, the device attributes
 * to send, the remote settings parsed from the manager supplied by DMComponent, and the built-in
 * fallbacks. Static helpers cover the ID choice, the bundled default JSON asset and the default
 * sync schedule, while instance methods work with the manager and the deserializer set up in the
 * constructor. The choice of pre-prod ID depends on the build type and on a flag held in a static
 * cache that is backed by shared preferences.
 */
package com.amazon.adep.nimh.device.management.arcus;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import b.a.a.a.d;

import com.amazon.adep.common.platform.FOSUtils;
import com.amazon.adep.nimh.device.management.DMComponent;
import com.amazon.adep.nimh.device.management.deserializer.RemoteSettingsDeserializer;
import com.amazon.adep.nimh.device.management.helper.JsonHelper;
import com.amazon.adep.nimh.device.management.helper.LogHelper;
import com.amazon.adep.nimh.device.management.scheduler.SyncScheduleConfig;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Both the static methods and the instance methods read the same static pre-prod flag cache.
 */
public class ArcusConfig {
    private final static String TAG = LogHelper.getTag(ArcusConfig.class);
    // Arcus ARNs
    private static final String NIMH_PRE_PROD_ARCUS_APP_CONFIG_ID =
            "<PRE_PROD_ARCUS_APP_CONFIG_ID>";
    /**
     * Returned by getAppConfigurationID whenever the pre-prod path is not taken, including after a
     * NullPointerException.
     */
    private static final String NIMH_PROD_ARCUS_APP_CONFIG_ID =
            "<PROD_ARCUS_APP_CONFIG_ID>";
    /**
     * Boolean key in the private preferences file that survives restarts; a missing key is read as
     * false.
     */
    private static final String ARCUS_PRE_PROD_ENABLE_FLAG = "arcusPreProdEnableFlag";

    // Arcus attribute keys
    private static final String ATTRIBUTE_BUILD_TYPE = "BuildType";
    /**
     * These attribute keys are paired with Build fields in addAttributes.
     */
    private static final String ATTRIBUTE_DEVICE_MODEL = "DeviceModel";
    private static final String ATTRIBUTE_DEVICE_NAME = "DeviceName";
    private static final String ATTRIBUTE_DEVICE_VERSION = "BuildVersion";
    private static final String ATTRIBUTE_DSN = "DSN";

    /**
     * Key names for the schedule settings; the hour and minute suffixes match the units that
     * ArcusSyncScheduleConfig converts from.
     */
    public static final String KEY_SYNC_REPEAT_INTERVAL_HOUR = "configSyncRepeatIntervalHours";
    public static final String KEY_FIRST_SYNC_INTERVAL_MTS = "configSyncFirstIntervalMinutes";
    public static final String KEY_SYNC_RETRY_INTERVAL_MTS = "configSyncRetryIntervalMinutes";
    public static final String KEY_SYNC_RETRY_ATTEMPT_LIMIT = "configSyncRetryAttemptLimit";
    public static final String KEY_SYNC_MAX_DURATION_MTS = "syncMaxDurationMinutes";
    public static final String KEY_ANALYZER_REPEAT_INTERVAL_HOUR = "analyzerRepeatIntervalHours";

    /**
     * Asset name read by getDefaultJSONConfig through getDefaultConfigFileName.
     */
    private static final String ARCUS_DEFAULT_CONFIGURATION_ASSET_NAME =
            "com.amazon.adep.nimh.device.management.arcus-app-default-configuration.json";

    /**
     * 15 minutes converts to 900000 ms.
     */
    public static final long DEFAULT_FIRST_SYNC_INTERVAL_MILLIS =
            TimeUnit.MILLISECONDS.convert(15L, TimeUnit.MINUTES);
    /**
     * One day converts to 86400000 ms, the same value that 24 configSyncRepeatIntervalHours
     * produces in ArcusSyncScheduleConfig.
     */
    public static final long DEFAULT_SYNC_REPEAT_INTERVAL_MILLIS =
            TimeUnit.MILLISECONDS.convert(1L, TimeUnit.DAYS);
    /**
     * 5 minutes converts to 300000 ms.
     */
    public static final long DEFAULT_SYNC_RETRY_INTERVAL_MILLIS =
            TimeUnit.MILLISECONDS.convert(5L, TimeUnit.MINUTES);
    /**
     * 1 minute converts to 60000 ms.
     */
    public static final long DEFAULT_SYNC_MAX_DURATION_MILLIS =
            TimeUnit.MILLISECONDS.convert(1L, TimeUnit.MINUTES);
    public static final int DEFAULT_SYNC_RETRY_ATTEMPT_LIMIT = 3;
    /**
     * 48 hours converts to 172800000 ms.
     */
    public static final long DEFAULT_ANALYZER_REPEAT_INTERVAL_MILLIS =
            TimeUnit.MILLISECONDS.convert(48L, TimeUnit.HOURS);

    private static final String SHARED_PREFERENCES_FILE_NAME =
            "com.amazon.adep.nimh.device.management.arcusConfig";
    /**
     * Tri-state cache: null means the flag has not been loaded from preferences yet, and true or
     * false is the last value loaded or set.
     */
    private static volatile Boolean enablePreProdArcusConfig = null;
    d remoteConfigurationManager;
    RemoteSettingsDeserializer remoteSettingsDeserializer;
    private Context context;

    /**
     * Gets the manager and the object mapper from the DMComponent singleton, so that component
     * must be ready before construction.
     */
    public ArcusConfig(Context context) {
        this.context = context;
        remoteConfigurationManager = DMComponent.getInstance().remoteConfigurationManager();
        remoteSettingsDeserializer = new RemoteSettingsDeserializer(DMComponent.getInstance().getObjectMapper());
    }

    /**
     * True for any build type other than "user", for example "userdebug" or "eng", compared
     * without regard to case.
     */
    private static boolean areDebuggableFeaturesEnabled() {
        return !Build.TYPE.equalsIgnoreCase("user");
    }

    /**
     * Updates the in-memory cache first, so the next ID lookup sees the value at once, then stores
     * it with apply, which writes to disk in the background.
     */
    public static void setEnablePreProdArcusConfig(boolean value, Context context) {
        enablePreProdArcusConfig = value;
        SharedPreferences pref = FOSUtils.getStorageContextWithMove(context,
                SHARED_PREFERENCES_FILE_NAME)
                .getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(ARCUS_PRE_PROD_ENABLE_FLAG, value);
        editor.apply();
    }

    /**
     * Sends five Build properties, each under its own attribute key, through the object that a()
     * returns on the given manager.
     */
    public void addAttributes(d remoteConfigurationManager) {
        remoteConfigurationManager.a().a(ATTRIBUTE_BUILD_TYPE, Build.TYPE);
        remoteConfigurationManager.a().a(ATTRIBUTE_DEVICE_MODEL, Build.MODEL);
        remoteConfigurationManager.a().a(ATTRIBUTE_DEVICE_NAME, Build.DEVICE);
        remoteConfigurationManager.a().a(ATTRIBUTE_DEVICE_VERSION, Build.VERSION.INCREMENTAL);
        remoteConfigurationManager.a().a(ATTRIBUTE_DSN, Build.SERIAL);
    }

    /**
     * On a user build the result is always the prod ID. On other builds the first call loads the
     * flag, defaulting to false, then returns the pre-prod ID if the flag is true; for example, a
     * userdebug build with the flag stored as true returns the pre-prod ID.
     */
    public static String getAppConfigurationID(Context context) {
        try {
            if (areDebuggableFeaturesEnabled()) {
                if (enablePreProdArcusConfig == null) {
                    SharedPreferences pref = FOSUtils.getStorageContextWithMove(context,
                            SHARED_PREFERENCES_FILE_NAME)
                            .getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
                    enablePreProdArcusConfig = pref.getBoolean(ARCUS_PRE_PROD_ENABLE_FLAG, false);
                    // Writes the loaded value back through the same storage path that
                    // setEnablePreProdArcusConfig uses.
                    setEnablePreProdArcusConfig(enablePreProdArcusConfig, context);
                }

                // Unboxing is safe here because the block above fills the cache whenever it was
                // null.
                if (enablePreProdArcusConfig) {
                    return NIMH_PRE_PROD_ARCUS_APP_CONFIG_ID;
                }
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "Return default arcus app confid id" + e);
        }

        return NIMH_PROD_ARCUS_APP_CONFIG_ID;
    }

    /**
     * Reads the bundled default configuration from the application's assets through JsonHelper.
     */
    public static JSONObject getDefaultJSONConfig(Context context) {
        AssetManager assets = context.getApplicationContext().getAssets();
        String assetFileName = getDefaultConfigFileName();
        return JsonHelper.readJsonFile(assets, assetFileName);
    }

    /**
     * Passes the string from remoteConfigurationManager.b().a() to the deserializer built in the
     * constructor.
     */
    public RemoteSettings getRemoteConfiguration() {
        String config = remoteConfigurationManager.b().a();
        return remoteSettingsDeserializer.deserialize(config);
    }

    /**
     * Argument order is analyzer repeat, first sync, retry, repeat, max duration and retry limit,
     * the same order ArcusSyncScheduleConfig passes to the superclass.
     */
    public static SyncScheduleConfig getDefaultSyncScheduleConfig() {
        return new SyncScheduleConfig(
                DEFAULT_ANALYZER_REPEAT_INTERVAL_MILLIS,
                DEFAULT_FIRST_SYNC_INTERVAL_MILLIS,
                DEFAULT_SYNC_RETRY_INTERVAL_MILLIS,
                DEFAULT_SYNC_REPEAT_INTERVAL_MILLIS,
                DEFAULT_SYNC_MAX_DURATION_MILLIS,
                DEFAULT_SYNC_RETRY_ATTEMPT_LIMIT);
    }

    public static String getDefaultConfigFileName() {
        return ARCUS_DEFAULT_CONFIGURATION_ASSET_NAME;
    }
}
