/*
 * Holds the package name and preference keys shared by the OTA analyzer and the package receiver,
 * and computes a package's installed and enabled flags.
 */
package com.amazon.adep.analyzers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.List;

public final class OTARemovalAnalyzerUtils {
    private static final String TAG = OTARemovalAnalyzerUtils.class.getCanonicalName();
    public static final String OTA_PACKAGE_NAME = "com.amazon.device.software.ota";
    public static final String SHARED_PREF_OTA = "com.amazon.adep.ota";
    public static final String PREV_OTA_STATUS = "PREV_OTA_STATUS";
    public static final String CURR_OTA_STATUS = "CURR_OTA_STATUS";

    private OTARemovalAnalyzerUtils() {
    }

    public static PackageStatus getPackageStatus(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        // Installation is decided by scanning every installed package's name; the loop stops at
        // the first match.
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        boolean installed = false;
        for (int i = 0; i < packages.size(); ++i) {
            PackageInfo packageInfo = packages.get(i);
            if (packageName.equals(packageInfo.packageName)) {
                installed = true;
                break;
            }
        }
        boolean enabled = false;
        // Enabled is read only for an installed package; an uninstalled one reports enabled as
        // false.
        if (installed) {
            try {
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                enabled = applicationInfo.enabled;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Package exists but package manager can't find the application");
                // If the lookup fails after the scan found the package, both flags are reported
                // false, so the analyzer treats it as not installed.
                return new PackageStatus(false, false);
            }
        }
        return new PackageStatus(installed, enabled);
    }
}
