/*
 * Reads a fixed list of Android system properties by running getprop and parsing its output, plus
 * three settings-like values, and turns them into five inferences: ADB/debug state, SELinux, boot
 * lock, secure hardware and Wi-Fi security. getAllInferences must fill the two maps first, through
 * getAllProps and getAllSettings, because every inference method reads only from those maps; a
 * value that could not be read stays "UNKNOWN". provideMetrics records those inferences onto a
 * metric event and then adds a count of non-system apps whose installer is not the store.
 * setPropValues and setSettingsValues can replace either map beforehand, which makes the matching
 * fill method return early.
 */
package com.amazon.adep.analyzers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.adep.common.metrics.MetricUtility;
import com.amazon.adep.nimh.device.management.DMComponent;
import com.amazon.minerva.client.api.MetricEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds per-instance maps of property and settings values; getAllProps also publishes two property
 * values and a ready flag to AnalyzerSharedUtils for other analyzers.
 */
public class SystemPropertyAnalyzer extends GenericAnalyzer {

    static final String TAG = SystemPropertyAnalyzer.class.getName();
    /**
     * Run with no arguments, getprop prints every property as a "[name]: [value]" line, which the
     * two extract methods parse.
     */
    static final String GETPROPCMD = "/system/bin/getprop";
    static final String AMAZON_APPSTORE = "com.amazon.venezia";
    /**
     * Major FireOS version from which the DHA service check in getSecureHardwareInference applies.
     */
    static final int FOSVERPIE = 7;

    /**
     * Each key is preset to "UNKNOWN" by getAllProps, so the inference methods can call string
     * methods on the map values without null checks.
     */
    static final String[] ALL_PROPS = new String[]{
            "init.svc.adbd", // ADB state
            "persist.sys.usb.config",
            "service.adb.tcp.port", // ADB over TCP/IP
            "ro.adb.secure",
            "ro.secure",
            "ro.debuggable",
            "ro.boot.prod",
            "ro.boot.selinux",
            "ro.boot.unlocked_kernel",
            "ro.boot.verifiedbootstate",
            "ro.boot.veritymode",
            "partition.system.verified",
            "partition.vendor.verified",
            "init.svc.fireosdha-1.0",
            "init.svc.fireosdha-2.0",
            "ro.boot.secure_cpu",
            "ro.boot.rpmb_state"
    };

    /**
     * Keys resolved one by one in getSettingsValue; "wifi.security.type" is not read from Settings
     * but looked up through the Wi-Fi scan results.
     */
    static final String[] ALL_SETTINGS = new String[]{
            "adb_enabled",
            "install_non_market_apps",
            "wifi.security.type"
    };

    private HashMap<String, String> propertyValues = new HashMap<>();
    private HashMap<String, String> settingsValues = new HashMap<>();
    /**
     * Only the setters turn these flags on; the fill methods check them but never set them.
     */
    private boolean isPropSet = false;
    private boolean isSettingsSet = false;

    /**
     * Uses the first bracket pair, e.g. "[ro.secure]: [1]" gives '[' at 0 and ']' at 10, so
     * "ro.secure". A line without brackets yields "UNKNOWN", which is not a key in the map, so
     * getAllProps skips it.
     */
    static String extractPropertyName(final String line) {
        final int start = line.indexOf('[');
        final int end = line.indexOf(']');
        if (start != -1 && end != -1 && start <= end) {
            return line.substring(start + 1, end);
        }
        return "UNKNOWN";
    }

    /**
     * Uses the last bracket pair, so "[ro.secure]: [1]" gives "1". An empty value "[]" (end right
     * after start) returns "UNKNOWN", treating an empty property like a missing one; a line with
     * only one pair returns the name.
     */
    static String extractPropertyValue(String line) {
        final int start = line.lastIndexOf('[');
        final int end = line.lastIndexOf(']');
        if (start != -1 && end != -1 && start <= end && end != (start + 1)) {
            return line.substring(start + 1, end);
        }
        return "UNKNOWN";
    }

    // Get inference on adb/debug status
    private GenericInference getAdbDebugInference() throws JSONException {
        // The metadata carries the raw values that the judgement below is based on.
        GenericInference inference = new GenericInference("ADBDebugInference");
        JSONObject metadata = new JSONObject();

        String adbdService = propertyValues.get("init.svc.adbd");
        String usbConfig = propertyValues.get("persist.sys.usb.config");
        String adbTcp = propertyValues.get("service.adb.tcp.port");
        String adbSecure = propertyValues.get("ro.adb.secure");
        String secure = propertyValues.get("ro.secure");
        String debuggable = propertyValues.get("ro.debuggable");
        String bootProd = propertyValues.get("ro.boot.prod");
        String adbEnabled = settingsValues.get("adb_enabled");
        String installNonMarketApps = settingsValues.get("install_non_market_apps");

        metadata.put("init.svc.adbd", adbdService);
        metadata.put("persist.sys.usb.config", usbConfig);
        metadata.put("service.adb.tcp.port", adbTcp);
        metadata.put("ro.adb.secure", adbSecure);
        metadata.put("ro.secure", secure);
        metadata.put("ro.debuggable", debuggable);
        metadata.put("ro.boot.prod", bootProd);
        metadata.put("Settings.Global.ADB_ENABLED", adbEnabled);
        metadata.put("Settings.Secure.INSTALL_NON_MARKET_APPS", installNonMarketApps);

        inference.setMetadata(metadata);

        // judgement
        String adbDebugIC = "ADB_DEBUG_OK";

        // adbd service
        if (adbdService.equalsIgnoreCase("running") ||
                usbConfig.contains("adb") ||
                !(adbTcp.equals("UNKNOWN") || adbTcp.equals("0")) ||
                adbSecure.equals("0") ||
                secure.equals("0") ||
                debuggable.equals("1") ||
                bootProd.equals("0") ||
                adbEnabled.equals("1") ||
                installNonMarketApps.equals("1")) {
            // Any one signal is enough: adbd running, "adb" in the USB config, a TCP port other
            // than "UNKNOWN" or "0" (e.g. "5555"), secure flags at "0", debuggable or either
            // setting at "1". A map from setPropValues or setSettingsValues that lacks one of
            // these keys makes this condition throw, which getAllInferences catches.
            adbDebugIC = "ADB_DEBUG_UNSATISFACTORY";
        }

        inference.setInferenceCode(adbDebugIC);
        return inference;
    }

    // Get inference on bootloader status
    private GenericInference getLockBootInference() throws JSONException {
        GenericInference inference = new GenericInference("LockBootInference");
        JSONObject metadata = new JSONObject();

        String unlockedKernel = propertyValues.get("ro.boot.unlocked_kernel");
        String bootState = propertyValues.get("ro.boot.verifiedbootstate");
        String verityMode = propertyValues.get("ro.boot.veritymode");
        String partSysVerified = propertyValues.get("partition.system.verified");
        String partVendorVerified = propertyValues.get("partition.vendor.verified");

        metadata.put("ro.boot.unlocked_kernel", unlockedKernel);
        metadata.put("ro.boot.verifiedbootstate", bootState);
        metadata.put("ro.boot.veritymode", verityMode);
        metadata.put("partition.system.verified", partSysVerified);
        metadata.put("partition.vendor.verified", partVendorVerified);

        inference.setMetadata(metadata);

        // judgement
        String lockBootIC = "LOCKBOOT_OK";

        // An unknown boot state is treated the same as green in the judgement below.
        final boolean isUnlockedKernel = unlockedKernel.equalsIgnoreCase("true");
        final boolean isBootStateUnknown = bootState.equals("UNKNOWN");
        final boolean isGreenState = bootState.equalsIgnoreCase("green");

        // Unlocked kernel with a green or unknown state gives LOCK_UNSATISFACTORY; unlocked with
        // any other state (e.g. "orange") gives LOCKBOOT_UNSATISFACTORY; locked with a non-green
        // known state gives BOOT_UNSATISFACTORY; otherwise the result stays OK.
        if (isUnlockedKernel || (!isBootStateUnknown && !isGreenState)) {
            if (isUnlockedKernel) {
                if (isBootStateUnknown || isGreenState) {
                    lockBootIC = "LOCKBOOT_LOCK_UNSATISFACTORY";
                } else {
                    lockBootIC = "LOCKBOOT_UNSATISFACTORY";
                }
            } else {
                lockBootIC = "LOCKBOOT_BOOT_UNSATISFACTORY";
            }
        }
        inference.setInferenceCode(lockBootIC);
        return inference;
    }

    // Get inference on the device's secure hardware
    private GenericInference getSecureHardwareInference() throws JSONException {
        GenericInference inference = new GenericInference("SecureHardwareInference");
        JSONObject metadata = new JSONObject();

        String fireosdha1 = propertyValues.get("init.svc.fireosdha-1.0");
        String fireosdha2 = propertyValues.get("init.svc.fireosdha-2.0");
        String secureCpu = propertyValues.get("ro.boot.secure_cpu");
        String rpmbState = propertyValues.get("ro.boot.rpmb_state");

        String fireOSVersion = getFOSVersion();
        int dotPosition = fireOSVersion.indexOf('.');
        int fireOSMajorVer = 0;
        try {
            fireOSMajorVer = Integer.parseInt(fireOSVersion.substring(0, dotPosition));
        } catch (NumberFormatException e) {
            Log.e(TAG, "Failed to retrieve FireOS version!");
        }

        metadata.put("init.svc.fireosdha1.0", fireosdha1);
        metadata.put("init.svc.fireosdha2.0", fireosdha2);
        metadata.put("ro.boot.secure_cpu", secureCpu);
        metadata.put("ro.boot.rpmb_state", rpmbState);

        inference.setMetadata(metadata);

        // judgement
        String secureHardwareIC = "SECURE_HARDWARE_OK";

        // FireOS 7.0 and above needs to get fireos DHA while FireOS 6.x will skip this check
        // If no DHA is running, the device is considered unsecured
        // secureCpu = 1 means secure CPU Boot enabled and 0 means disabled
        // rpmbState = 1 means secure storage is enabled and 0 means disabled
        if (((fireOSMajorVer >= FOSVERPIE) &&
                !fireosdha1.equalsIgnoreCase("running") &&
                !fireosdha2.equalsIgnoreCase("running")) ||
                secureCpu.equals("0") ||
                rpmbState.equals("0")) {
            // Only an explicit "0" for secure CPU or RPMB counts here; "UNKNOWN" for either
            // passes.
            secureHardwareIC = "SECURE_HARDWARE_UNSATISFACTORY";
        }
        inference.setInferenceCode(secureHardwareIC);
        return inference;
    }

    // Get inference on selinux state
    private GenericInference getSelinuxInference() throws JSONException {
        GenericInference inference = new GenericInference("SelinuxInference");
        JSONObject metadata = new JSONObject();

        String selinux = propertyValues.get("ro.boot.selinux");

        metadata.put("ro.boot.selinux", selinux);

        inference.setMetadata(metadata);

        // judgement
        String selinuxIC = "SELINUX_OK";
        if (!(selinux.equalsIgnoreCase("enforcing") ||
                selinux.equalsIgnoreCase("enforce") ||
                // a value that could not be retrieved is not counted as unsatisfactory
                selinux.equals("UNKNOWN"))) {
            // Any value other than the two enforcing spellings or "UNKNOWN", such as "permissive",
            // lands here.
            selinuxIC = "SELINUX_UNSATISFACTORY";
        }
        inference.setInferenceCode(selinuxIC);
        return inference;
    }

    // Count number of side-loaded apps. Returns the given metric event with SL metrics
    // added to it
    private MetricEvent getSideLoadingMetrics(MetricEvent midPointEvent) {
        // Reads installed apps through the DMComponent application context rather than getContext.
        int numSideLoadedApps = 0;
        PackageManager pm = DMComponent.getInstance().applicationContext().getPackageManager();
        final List<ApplicationInfo> appList = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo packageInfo : appList) {
            String packageName = packageInfo.packageName;
            // Apps flagged as system or as updated system apps are skipped and never counted.
            boolean systemApp = (packageInfo.flags
                    & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;

            if (systemApp) {
                continue; // We don't look at built in SL apps
            }

            String installPackageName = null;
            try {
                // On Android R and later the installing package from InstallSourceInfo replaces
                // the older installer lookup when that info is available.
                installPackageName = pm.getInstallerPackageName(packageName);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    InstallSourceInfo installInfo = pm.getInstallSourceInfo(packageName);
                    if (installInfo != null) {
                        installPackageName = installInfo.getInstallingPackageName();
                    }
                }
            } catch (PackageManager.NameNotFoundException ex) {
                // A package that can no longer be found is neither counted nor stops the loop.
                ex.printStackTrace();
                continue;
            }

            // We don't look at Amazon Store installed apps. Only the following
            // should be counted:
            //  - apps installed with unknown sources allowed
            //  - sideloaded apps using ADB
            //  - installed from another Store (Play Store, etc.)
            if (TextUtils.isEmpty(installPackageName) || !AMAZON_APPSTORE.equalsIgnoreCase(installPackageName)) {
                // A null or empty installer counts, as does any installer that differs from
                // AMAZON_APPSTORE when compared ignoring case.
                numSideLoadedApps++;
            }
        }

        // The count is stored under "SL_Num_Apps" on the passed-in event, which is then returned.
        midPointEvent.addLong("SL_Num_Apps", numSideLoadedApps);

        return midPointEvent;
    }

    // Get inference on wifi security type
    private GenericInference getWifiSecurityInference() throws JSONException {
        GenericInference inference = new GenericInference("WifiSecurityInference");
        JSONObject metadata = new JSONObject();

        String wifiSecurity = settingsValues.get("wifi.security.type");

        metadata.put("wifi.security.type", wifiSecurity);

        inference.setMetadata(metadata);

        // judgement
        String wifiSecurityIC = "WIFI_SECURITY_OK";

        // A known security type without '-' or any WEP variant (WEP-40, WEP-104, etc.) is weak
        if (!wifiSecurity.equals("UNKNOWN") && (!wifiSecurity.contains("-") || wifiSecurity.contains("WEP"))) {
            // The value is the first bracketed group of the scan capabilities: "WPA2-PSK-CCMP" has
            // a '-' and no WEP, so OK; "ESS" has no '-' and "WEP-40" has WEP, so both are weak.
            wifiSecurityIC = "WIFI_SECURITY_WEAK";
        }
        inference.setInferenceCode(wifiSecurityIC);
        return inference;
    }

    /**
     * Properties and settings are loaded before any inference reads them; if one step throws, the
     * list returned holds only the inferences added before it.
     */
    public List<GenericInference> getAllInferences() {
        List<GenericInference> inferenceList = new ArrayList<>();
        try {
            getAllProps();
            getAllSettings();
            inferenceList.add(getAdbDebugInference());
            inferenceList.add(getSelinuxInference());
            inferenceList.add(getLockBootInference());
            inferenceList.add(getSecureHardwareInference());
            inferenceList.add(getWifiSecurityInference());
        } catch (Exception e) {
            Log.e(TAG, "Error when getting all metric inferences!");
        }

        return inferenceList;
    }

    // Get the values from all needed properties for the analyzer
    void getAllProps() {
        // Values supplied through setPropValues are kept and getprop is not run.
        if (isPropSet) {
            return;
        }

        int propCounter = 0;

        for (int ii = 0; ii < ALL_PROPS.length; ii++) {
            // Presetting every key means unreturned or unparsable properties read as "UNKNOWN" and
            // the map always holds all ALL_PROPS keys.
            propertyValues.put(ALL_PROPS[ii], "UNKNOWN");
        }

        Process process = null;
        try {
            // Error output is merged into the same stream; such lines have no matching key and are
            // ignored.
            process = new ProcessBuilder().command(GETPROPCMD)
                    .redirectErrorStream(true).start();

            try (InputStreamReader streamReader =
                         new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8);
                 BufferedReader reader = new BufferedReader(streamReader)) {
                String line = reader.readLine();

                // Reading stops once as many matching lines as ALL_PROPS entries have been seen,
                // or at end of output.
                while (propCounter < ALL_PROPS.length && line != null) {
                    final String propKey = extractPropertyName(line);

                    if (propertyValues.containsKey(propKey)) {
                        propertyValues.put(propKey, extractPropertyValue(line));
                        propCounter++;
                    }

                    line = reader.readLine();
                }
            }
        } catch (RuntimeException ex) {
            // Runtime exceptions propagate to the caller; checked failures such as I/O errors are
            // only logged, leaving the remaining values at "UNKNOWN".
            throw ex;
        } catch (Exception ex) {
            Log.e(TAG, "Failed to retrieve property values.");
        } finally {
            if (process != null) {
                // Destroying the process ends getprop even when reading stopped before its output
                // was fully consumed.
                process.destroy();
            }
        }

        // share the results with other analyzers
        AnalyzerSharedUtils.propValueProd = propertyValues.get("ro.boot.prod");
        AnalyzerSharedUtils.propValueUnlockedKernel = propertyValues.get("ro.boot.unlocked_kernel");
        // The ready flag is set even after a logged read failure, in which case the shared values
        // are "UNKNOWN".
        AnalyzerSharedUtils.isPropReady = true;
    }

    // Get the values from all needed settings for the analyzer
    void getAllSettings() {
        // Values supplied through setSettingsValues are kept and nothing is looked up.
        if (isSettingsSet) {
            return;
        }

        for (int ii = 0; ii < ALL_SETTINGS.length; ii++) {
            // getSettingsValue never returns null, so each key maps to a value or "UNKNOWN".
            settingsValues.put(ALL_SETTINGS[ii], getSettingsValue(ALL_SETTINGS[ii]));
        }
    }

    String getFOSVersion() {
        // Returns the platform FireOS version string that getSecureHardwareInference splits at its
        // first dot.
        return amazon.os.Build.VERSION.FIREOS;
    }

    /**
     * Returns "0"/"1" for the two flags, the capability text for Wi-Fi, or "UNKNOWN" for any other
     * key or when a lookup throws, e.g. when the global setting is not defined.
     */
    String getSettingsValue(String settingsKeyName) {
        try {
            if (settingsKeyName.equals("adb_enabled")) {
                return Integer.toString(Settings.Global.getInt(getContext().getContentResolver(),
                        settingsKeyName));
            } else if (settingsKeyName.equals("install_non_market_apps")) {
                int value = 0;
                // From Android O on, the per-app permission to request installs for this app
                // decides the value instead of the older secure setting.
                if (amazon.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (getContext().getPackageManager().canRequestPackageInstalls()) {
                        value = 1;
                    }
                } else {
                    value = Settings.Secure.getInt(getContext().getContentResolver(), settingsKeyName);
                }

                return Integer.toString(value);
            } else if (settingsKeyName.equals("wifi.security.type")) {
                return getWifiSecurityType();
            }
        } catch (Exception e) {
            Log.e(TAG, "Settings value for " + settingsKeyName + " is not supported!");
        }

        return "UNKNOWN";
    }

    /**
     * Finds the scan result whose SSID matches the connected network and returns its first
     * bracketed capability; any missing piece along the way returns "UNKNOWN".
     */
    String getWifiSecurityType() {
        String security = "UNKNOWN";
        try {
            WifiManager wifiManager = (WifiManager) getContext().getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            List<ScanResult> scanResultList = wifiManager.getScanResults();
            // With no scan results nothing can be matched, so the type stays unknown.
            if (scanResultList == null || scanResultList.size() == 0) {
                return security;
            }

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null) {
                return security;
            }

            String ssid = wifiInfo.getSSID();
            if (ssid == null) {
                return security;
            }

            for (ScanResult sr : scanResultList) {
                if (sr != null) {
                    String ssid2 = sr.SSID;
                    // The connected SSID is returned in double quotes, so "\"Home\"" matches a
                    // scan entry whose SSID is Home.
                    if (ssid2 != null && ssid.equals("\"" + ssid2 + "\"")) {
                        String capabilities = sr.capabilities;
                        if (capabilities != null && capabilities.length() != 0 &&
                                capabilities.contains("[") && capabilities.contains("]")) {
                            final int start_pos = capabilities.indexOf('[');
                            final int end_pos = capabilities.indexOf(']');

                            // For "[WPA2-PSK-CCMP][ESS]" this returns "WPA2-PSK-CCMP".
                            return capabilities.substring(start_pos + 1, end_pos);
                        }
                        // only the first matching network is considered
                        return security;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to retrieve wifi security type!");
        }

        return security;
    }

    public SystemPropertyAnalyzer() {
    }

    public SystemPropertyAnalyzer(Context context) {
        super(context);
    }

    @Override
    public MetricEvent provideMetrics(MetricEvent midPointEvent) {
        MetricEvent finalMetric;
        // run inferences metrics
        try {
            // If recording the inferences throws, the original event is returned without the
            // side-loading count.
            finalMetric = MetricUtility.recordEvent(midPointEvent, getAllInferences());
        } catch (Exception e) {
            Log.e(TAG, "Error when running metric recording!");
            return midPointEvent;
        }
        // run sideload metrics
        try {
            // The side-loading count is added to midPointEvent and that event becomes the result;
            // if counting throws, the event returned by recordEvent is kept.
            finalMetric = getSideLoadingMetrics(midPointEvent);
        } catch (Exception e) {
            Log.e(TAG, "Error when running metric recording!");
        }
        return finalMetric;
    }

    // Replaces the property values and skips reading them from the system
    void setPropValues(HashMap<String, String> myPropValues) {
        // A null or empty map is ignored, keeping the previous map and flag; a non-empty one is
        // used by reference, not copied, and must hold every key the inferences read.
        if (myPropValues != null && myPropValues.size() > 0) {
            propertyValues = myPropValues;
            isPropSet = true;
        }
    }

    /**
     * Same rules as setPropValues, for the settings map and its flag.
     */
    void setSettingsValues(HashMap<String, String> mySettingsValues) {
        if (mySettingsValues != null && mySettingsValues.size() > 0) {
            settingsValues = mySettingsValues;
            isSettingsSet = true;
        }
    }
}
