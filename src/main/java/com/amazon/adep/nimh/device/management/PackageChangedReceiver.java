package com.amazon.adep.nimh.device.management;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.amazon.adep.nimh.device.management.helper.LogHelper;
import com.amazon.adep.nimh.device.management.helper.PackageManagerHelper;

/**
 * Broadcast receiver for package change events of third party apps, which starts the
 * device management service when a package gets enabled.
 */
public class PackageChangedReceiver extends BroadcastReceiver {
    private static final String TAG = LogHelper.getTag(PackageChangedReceiver.class);
    DeviceManagementService.ServiceHelper mDeviceManagementServiceHelper;

    @Override
    public void onReceive(Context context, Intent intent) {
        // When a data URI is present, the package must still exist and be third party, otherwise
        // nothing happens. Without a URI, the action branch below is skipped as well.
        Uri appInfoUri = intent.getData();

        if (appInfoUri != null) {
            // For a URI such as "package:com.example.app" this yields "com.example.app".
            String intentPackage = appInfoUri.getSchemeSpecificPart();
            ApplicationInfo appInfo = null;
            final PackageManager packageManager = context.getPackageManager();
            try {
                appInfo = packageManager.getApplicationInfo(intentPackage, 0);
            } catch (final PackageManager.NameNotFoundException exception) {
                // Also reached when the package is gone by the time the broadcast is handled.
                return;
            }

            if (!DeviceManagementService.isThirdPartyApp(appInfo)) {
                return;
            }
        }

        // Initialize service helper
        mDeviceManagementServiceHelper = DMComponent.getInstance().serviceHelper();

        if (Intent.ACTION_PACKAGE_CHANGED.equals(intent.getAction())) {
            // Only DISABLE -> ENABLE transitions of the target application start the service;
            // in case of ENABLE -> DISABLE transition nothing is done
            if ((appInfoUri != null) && (appInfoUri.getSchemeSpecificPart() != null)) {
                String packageName = appInfoUri.getSchemeSpecificPart();
                // The enabled state is read on receipt, so it reflects the state after the change.
                if (PackageManagerHelper.isPackageEnabled(context.getPackageManager(), packageName)) {
                    // This was DISABLE -> ENABLE transition
                    mDeviceManagementServiceHelper.startDeviceManagementService(appInfoUri.getSchemeSpecificPart());
                }
            }
        }
    }
}
