/*
 * Exercises the device analyzers: a full run's logged event, the OTA agent's stored state across
 * removals and reinstalls, switches chosen by family and device type, the SU analyzer's checks,
 * and the system property analyzer's codes. State is read from shared preferences through the same
 * storage context the app uses.
 */
package com.amazon.adep.analyzers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.amazon.adep.AppTestCase;
import com.amazon.adep.Device;
import com.amazon.adep.common.platform.AnalyzersUtils;
import com.amazon.adep.common.platform.ComponentControlUtils;
import com.amazon.adep.common.platform.FOSUtils;
import com.amazon.adep.nimh.device.management.arcus.ArcusConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AnalyzersTest extends AppTestCase {
    private static final String OTA = OTARemovalAnalyzerUtils.OTA_PACKAGE_NAME;

    /**
     * Goes through getStorageContextWithMove, so the test reads the same store the app writes
     * rather than one in the default context.
     */
    private SharedPreferences preferences(String name) {
        return FOSUtils.getStorageContextWithMove(app, name).getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private int otaStatus() {
        // -9 is what comes back when no status has been written yet.
        return preferences(OTARemovalAnalyzerUtils.SHARED_PREF_OTA).getInt(OTARemovalAnalyzerUtils.CURR_OTA_STATUS, -9);
    }

    @Test
    public void analyzerRun_recordsOneEventFromEveryEnabledAnalyzer() {
        // Runs the one scheduled analyzer request once; its result is checked in the log, not in
        // the work's state.
        Device.runWork(Device.uniqueWork("AnalyzerJobService").get(0).getId());

        // The first Minerva line carrying the schema id is taken as the event; get throws if there
        // is none, failing the test.
        String event = ShadowLog.getLogs().stream().filter(item -> item.tag.equals("Minerva")
                && item.msg.contains("YOUR_ALL_SCHEMA_ID")).findFirst().get().msg;
        assertTrue(event, event.contains("ADBDebugInference=ADB_DEBUG_OK"));
        assertTrue(event, event.contains("LockBootInference=LOCKBOOT_OK"));
        assertTrue(event, event.contains("SL_Num_Apps="));
        assertTrue(event, event.contains("SOFTWARE_VERSION="));
        // No OTA agent package is installed here, so the OTA inference reports it missing; for SU
        // only the prefix is checked.
        assertTrue(event, event.contains("OTAInference=OTA_AGENT_MISSING"));
        assertTrue(event, event.contains("SuStatusInference=SU_"));
    }

    @Test
    public void otaAgentRemoved_storedStateMovesToUninstalled() {
        // An update first removes the package with EXTRA_REPLACING; that leaves the state alone.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + OTA))
                .putExtra(Intent.EXTRA_REPLACING, true));
        // Only this plain removal moves the state; the previous status left as INIT shows the
        // replacing removal wrote nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + OTA)));
        Device.await("the OTA state", () -> otaStatus() == OTAState.UNINSTALLED.getValue());
        assertEquals(OTAState.INIT.getValue(), preferences(OTARemovalAnalyzerUtils.SHARED_PREF_OTA)
                .getInt(OTARemovalAnalyzerUtils.PREV_OTA_STATUS, -9));
    }

    @Test
    public void analyzerSwitches_followFamilyThenDeviceTypeThenWildcard() throws Exception {
        // commit writes synchronously, so the configuration code reads the new values at once.
        preferences("com.amazon.adep.analyzers.configuration").edit()
                .putString("familyType", "tv").putString("deviceType", "box1").commit();
        // box1 has its own entry, so the wildcard is not used for it and SU stays on; after the
        // switch to box2, which has no entry, the wildcard applies and turns SU off.
        syncConfig(ArcusConfig.getDefaultJSONConfig(app).put("analyzerConfig", new JSONObject("{\"tv\": {"
                + "\"box1\": {\"PredefinedAnalyzer\": 0, \"OTARemovalAnalyzer\": 1},"
                + "\"*\": {\"SUAnalyzer\": 0}}}")));
        assertFalse(ComponentControlUtils.getPredefinedAnalyzerStatus());
        assertTrue(ComponentControlUtils.getOTAAnalyzerStatus());
        assertTrue(ComponentControlUtils.getSUAnalyzerStatus());

        preferences("com.amazon.adep.analyzers.configuration").edit().putString("deviceType", "box2").commit();
        AnalyzersUtils.updateAnalyzersConfiguration(app);
        assertFalse(ComponentControlUtils.getSUAnalyzerStatus());

        preferences("com.amazon.adep.analyzers.configuration").edit().putString("familyType", "tablet").commit();
        // Statuses are reset first, so SU reading true shows that the tablet family, absent from
        // the configuration, switches nothing off.
        ComponentControlUtils.resetStatus();
        AnalyzersUtils.updateAnalyzersConfiguration(app);
        assertTrue(ComponentControlUtils.getSUAnalyzerStatus());
    }

    private String otaCode() {
        // A fresh analyzer each time: what carries between runs is the status kept in preferences.
        return new OTARemovalAnalyzer(app).getAllInferences().get(0).getInferenceCode();
    }

    private void installOta(boolean enabled) throws Exception {
        // The flag is set both on the returned info and on the info the shadow package manager
        // holds for the package.
        installApp(OTA, new byte[] {1}).applicationInfo.enabled = enabled;
        shadowOf(pm).getInternalMutablePackageInfo(OTA).applicationInfo.enabled = enabled;
    }

    @Test
    public void otaAnalyzer_followsTheAgentAcrossRuns() throws Exception {
        installOta(true);
        // Trace: installed and enabled gives INSTALLED, disabled gives DISABLED, enabled again
        // gives REENABLED, and removal gives UNINSTALLED with OTA_AGENT_MISSING.
        assertEquals("", otaCode());
        assertEquals(OTAState.INSTALLED.getValue(), otaStatus());
        installOta(false);
        otaCode();
        assertEquals(OTAState.DISABLED.getValue(), otaStatus());
        installOta(true);
        otaCode();
        assertEquals(OTAState.REENABLED.getValue(), otaStatus());
        shadowOf(pm).removePackage(OTA);
        assertEquals("OTA_AGENT_MISSING", otaCode());
        assertEquals(OTAState.UNINSTALLED.getValue(), otaStatus());
        // An agent that reappears after being uninstalled is marked TAMPERED, and that state stays
        // even when the agent is removed again.
        installOta(true);
        assertEquals("", otaCode());
        assertEquals(OTAState.TAMPERED.getValue(), otaStatus());
        shadowOf(pm).removePackage(OTA);
        otaCode();
        assertEquals(OTAState.TAMPERED.getValue(), otaStatus());
    }

    @Test
    public void suAnalyzer_judgesBinariesAndMounts() throws Exception {
        SUAnalyzer analyzer = new SUAnalyzer(app);
        assertEquals("SU_OK", analyzer.getFinalInferenceCode(false, false));
        assertEquals("SU_FOUND", analyzer.getFinalInferenceCode(true, false));
        assertEquals("SU_MOUNTING_POINT_MODIFIED", analyzer.getFinalInferenceCode(false, true));
        assertEquals("SU_FOUND_AND_MOUNTING_POINT_MODIFIED", analyzer.getFinalInferenceCode(true, true));

        String[] mounts = {"/", "/system", "/vendor"};
        // True only when the directory itself is listed and its options show rw: read-only /system
        // and the unlisted /system/bin give false, as does "seclabel,rw" passed to checkOptions.
        assertTrue(analyzer.checkMountDirectories(mounts, "/system", "(rw,seclabel,relatime)"));
        assertFalse(analyzer.checkMountDirectories(mounts, "/system", "(ro,seclabel)"));
        assertFalse(analyzer.checkMountDirectories(mounts, "/system/bin", "(rw,seclabel)"));
        assertFalse(analyzer.checkOptions("seclabel,rw"));

        File dir = Files.createTempDirectory("bin").toFile();
        String[] dirs = {dir.getPath() + "/"};
        // Confirms the native library loaded, so the two searches below test the native lookup;
        // the directory path ends with "/" and the file name is passed separately.
        assertTrue(new CheckFileExistJNI().wasNativeLibraryLoaded());
        assertFalse(analyzer.searchFileExistNative(dirs, "su"));
        assertTrue(new File(dir, "su").createNewFile());
        assertTrue(analyzer.searchFileExistNative(dirs, "su"));

        // Shared property values marked ready with prod "0" make the SU analyzer skip and report
        // its binary check as UNKNOWN; Device.reset restores these fields.
        AnalyzerSharedUtils.isPropReady = true;
        AnalyzerSharedUtils.propValueProd = "0";
        GenericInference skipped = analyzer.getAllInferences().get(0);
        assertEquals("SU_SKIPPED", skipped.getInferenceCode());
        assertEquals("UNKNOWN", skipped.get("SU_Binary_Found"));
    }

    private Map<String, String> codes(String... props) throws Exception {
        HashMap<String, String> values = new HashMap<>();
        // Every known property and setting starts as "UNKNOWN" and the arguments then override
        // properties as name, value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
        for (String prop : SystemPropertyAnalyzer.ALL_PROPS) {
            values.put(prop, "UNKNOWN");
        }
        for (int i = 0; i < props.length; i += 2) {
            values.put(props[i], props[i + 1]);
        }
        HashMap<String, String> settings = new HashMap<>();
        for (String setting : SystemPropertyAnalyzer.ALL_SETTINGS) {
            settings.put(setting, "UNKNOWN");
        }
        SystemPropertyAnalyzer analyzer = new SystemPropertyAnalyzer(app);
        analyzer.setPropValues(values);
        analyzer.setSettingsValues(settings);
        Map<String, String> codes = new HashMap<>();
        for (GenericInference inference : analyzer.getAllInferences()) {
            codes.put(inference.getInferenceName(), inference.getInferenceCode());
        }
        return codes;
    }

    @Test
    public void systemPropertyAnalyzer_judgesLockBootSecureHardwareSelinuxAndAdb() throws Exception {
        // With all values UNKNOWN, lock and boot pass; an unlocked kernel with a green boot state
        // fails the lock side only, with orange both fail, and yellow alone fails the boot side.
        assertEquals("LOCKBOOT_OK", codes().get("LockBootInference"));
        assertEquals("LOCKBOOT_LOCK_UNSATISFACTORY", codes("ro.boot.unlocked_kernel", "true",
                "ro.boot.verifiedbootstate", "green").get("LockBootInference"));
        assertEquals("LOCKBOOT_UNSATISFACTORY", codes("ro.boot.unlocked_kernel", "true",
                "ro.boot.verifiedbootstate", "orange").get("LockBootInference"));
        assertEquals("LOCKBOOT_BOOT_UNSATISFACTORY", codes("ro.boot.verifiedbootstate", "yellow")
                .get("LockBootInference"));

        // Fire OS 8.0 needs a running DHA; secure CPU or storage reported off fails too.
        assertEquals("SECURE_HARDWARE_UNSATISFACTORY", codes().get("SecureHardwareInference"));
        // A running DHA 2.0 service passes on its own; DHA 1.0 running with rpmb_state "0" still
        // fails.
        assertEquals("SECURE_HARDWARE_OK", codes("init.svc.fireosdha-2.0", "running")
                .get("SecureHardwareInference"));
        assertEquals("SECURE_HARDWARE_UNSATISFACTORY", codes("init.svc.fireosdha-1.0", "running",
                "ro.boot.rpmb_state", "0").get("SecureHardwareInference"));

        assertEquals("SELINUX_OK", codes("ro.boot.selinux", "enforcing").get("SelinuxInference"));
        assertEquals("SELINUX_UNSATISFACTORY", codes("ro.boot.selinux", "permissive").get("SelinuxInference"));
        assertEquals("ADB_DEBUG_UNSATISFACTORY", codes("ro.debuggable", "1").get("ADBDebugInference"));
        assertEquals("ADB_DEBUG_OK", codes("service.adb.tcp.port", "0").get("ADBDebugInference"));

        // Lines take the form "[name]: [value]"; empty value brackets give "UNKNOWN".
        assertEquals("ro.secure", SystemPropertyAnalyzer.extractPropertyName("[ro.secure]: [1]"));
        assertEquals("1", SystemPropertyAnalyzer.extractPropertyValue("[ro.secure]: [1]"));
        assertEquals("UNKNOWN", SystemPropertyAnalyzer.extractPropertyValue("[ro.secure]: []"));
    }
}
