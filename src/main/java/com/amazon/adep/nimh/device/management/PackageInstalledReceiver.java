/*
 * Reacts to package-added broadcasts by starting the device management service for the new
 * package, after PackageManager and DeviceManagementService.isThirdPartyApp confirm it is a
 * third-party app.
 */
package com.amazon.adep.nimh.device.management;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.amazon.adep.nimh.device.management.helper.LogHelper;

/**
 * Broadcast receiver for package install events of third party apps, which starts the
 * device management service for the installed package.
 */
public class PackageInstalledReceiver extends BroadcastReceiver {
    private static final String TAG = LogHelper.getTag(PackageInstalledReceiver.class);
    DeviceManagementService.ServiceHelper mDeviceManagementServiceHelper;

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri appInfoUri = intent.getData();

        // Without a data URI these checks are skipped, yet nothing is started later because the
        // start also needs the URI.
        if (appInfoUri != null) {
            String intentPackage = appInfoUri.getSchemeSpecificPart();
            ApplicationInfo appInfo = null;
            final PackageManager packageManager = context.getPackageManager();
            try {
                appInfo = packageManager.getApplicationInfo(intentPackage, 0);
            } catch (final PackageManager.NameNotFoundException exception) {
                // A package that is no longer installed by the time this runs is ignored.
                return;
            }

            if (!DeviceManagementService.isThirdPartyApp(appInfo)) {
                return;
            }
        }

        // Initialize service helper
        mDeviceManagementServiceHelper = DMComponent.getInstance().serviceHelper();

        // Any other action delivered here only fetches the helper and does nothing more.
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            // Do package install related work
            if ((appInfoUri != null) && (appInfoUri.getSchemeSpecificPart() != null)) {
                // The package name is the scheme-specific part of the package: URI.
                mDeviceManagementServiceHelper.startDeviceManagementService(appInfoUri.getSchemeSpecificPart());
            }
        }
    }
}
