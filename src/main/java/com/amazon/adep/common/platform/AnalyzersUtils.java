/*
 * Reads device build properties and applies a remote per-device analyzer configuration.
 * updateAnalyzersConfiguration loads the config through the Arcus ConfigLoader and caches the
 * family and device type in shared preferences, reading them once through readProperty. It then
 * walks analyzerConfig, then the family, then the device type or the "*" entry. For each key it
 * stores a boolean in those preferences and, for the five known component names, sets the matching
 * ComponentControlUtils flag. Failures at any step are logged, and writes made before the failure
 * stay in place.
 */
package com.amazon.adep.common.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import arcus.client.config.api.ConfigLoader;
import arcus.client.config.api.ConfigSource;

import com.amazon.adep.nimh.device.management.arcus.ArcusConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Iterator;

import org.json.JSONObject;

public final class AnalyzersUtils {

    private static final String TAG = AnalyzersUtils.class.getName();

    /**
     * Absolute path of the Android getprop tool, run with a single property name as its argument.
     */
    static final String GETPROPCMD = "/system/bin/getprop";

    private AnalyzersUtils() {
    }

    /**
     * Runs getprop with stderr merged into stdout and returns the first output line. It returns
     * PROPERTY_UNKNOWN when the process cannot start, prints nothing, or the read fails.
     */
    public static String readProperty(String property) {
        String propString = "PROPERTY_UNKNOWN";
        Process process;
        try {
            process = new ProcessBuilder().command(GETPROPCMD, property).redirectErrorStream(true).start();
        } catch (Exception e) {
            return  propString;
        }
        try (InputStreamReader inputStreamReader = new InputStreamReader(process.getInputStream(), Charset.forName("UTF-8"));
             BufferedReader in = new BufferedReader(inputStreamReader)) {
            propString = in.readLine();
            if (propString == null) {
                propString = "PROPERTY_UNKNOWN";
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to read property " + property);
            propString = "PROPERTY_UNKNOWN";
        } finally {
            // Destroying the process in finally releases it even when reading threw.
            process.destroy();
        }
        return propString;
    }

    /**
     * Maps a config key to its ComponentControlUtils setter. Keys other than the five listed names
     * are ignored here, though the caller still stores them in preferences.
     */
    private static void setValue(String key, boolean value) {
        if (key.equals("SystemPropertyAnalyzer")) {
            ComponentControlUtils.setSysPropAnalyzerStatus(value);
        } else if (key.equals("PredefinedAnalyzer")) {
            ComponentControlUtils.setPredefinedAnalyzerStatus(value);
        } else if (key.equals("OTARemovalAnalyzer")) {
            ComponentControlUtils.setOTAAnalyzerStatus(value);
        } else if (key.equals("SUAnalyzer")) {
            ComponentControlUtils.setSUAnalyzerStatus(value);
        } else if (key.equals("NIMH")) {
            ComponentControlUtils.setNIMHStatus(value);
        }
    }

    /**
     * Update the configuration of all Analyzers
     *
     * @param context context used to read the configuration and the shared preferences
     */
    public static void updateAnalyzersConfiguration(Context context) {
        String configurationId = ArcusConfig.getAppConfigurationID(context);
        ConfigLoader loader = ConfigLoader.create(configurationId);
        // Save it to shared preferences
        try {
            ConfigSource source = loader.load();

            // Migrate shared preferences
            SharedPreferences sharedPrefs = FOSUtils.getStorageContextWithMove(context,
                    "com.amazon.adep.analyzers.configuration").getSharedPreferences("com.amazon.adep.analyzers.configuration", Context.MODE_PRIVATE);

            // The two build properties are read only once per preferences file; after isPropSet is
            // true, the stored values are reused on every later call.
            boolean isPropSet = sharedPrefs.getBoolean("isPropSet", false);
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (!isPropSet) {
                editor.putString("familyType", readProperty("ro.build.configuration"));
                editor.putString("deviceType", readProperty("ro.build.product"));
                editor.putBoolean("isPropSet", true);
                // SharedPreferences.apply updates the in-memory values at once, so the getString
                // calls below already see the new values.
                editor.apply();
            }

            String familyType = sharedPrefs.getString("familyType", "PROPERTY_UNKNOWN");
            String deviceType = sharedPrefs.getString("deviceType", "PROPERTY_UNKNOWN");

            JSONObject jsonObj = source.getConfig().optJSONObject("analyzerConfig");
            // A missing analyzerConfig or family object returns early, skipping the final apply,
            // and the component flags keep their current values.
            if (jsonObj == null) return;
            JSONObject jsonObjFamily = jsonObj.optJSONObject(familyType);
            if (jsonObjFamily == null) return;
            JSONObject jsonObjType = jsonObjFamily.optJSONObject(deviceType);
            // Falls back to "*" only when no object exists for this exact device type. For
            // example, with deviceType "Y" and a family holding only {"*": {...}}, the "*"
            // settings apply.
            if (jsonObjType == null) {
                jsonObjType = jsonObjFamily.optJSONObject("*");
            }
            if (jsonObjType != null) {
                Iterator<String> iter = jsonObjType.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    // Any integer of 1 or more enables the component, and 0 or a negative value
                    // disables it. A value getInt cannot read as a number throws, jumping to the
                    // catch. Flags already set through setValue stay changed, but their editor
                    // puts from this loop are never applied.
                    boolean value = jsonObjType.getInt(key) >= 1;
                    editor.putBoolean(key, value);
                    AnalyzersUtils.setValue(key, value);
                }
            }
            editor.apply();
        } catch (Exception e) {
            String message = "inside setAnalyzersConfiguration - exception: " + e;
            Log.e(TAG, message);
        }
    }
}
