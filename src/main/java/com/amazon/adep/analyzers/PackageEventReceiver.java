/*
 * Watches package removal broadcasts and, when the OTA package is fully removed, writes
 * UNINSTALLED into the preferences OTARemovalAnalyzer reads, so a removal and reinstall between
 * analyzer runs is still seen as saved UNINSTALLED and becomes TAMPERED.
 */
package com.amazon.adep.analyzers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.amazon.adep.common.platform.FOSUtils;

public class PackageEventReceiver extends BroadcastReceiver {

    private static final String TAG = PackageEventReceiver.class.getCanonicalName();

    private static SharedPreferences getSharedPrefs(Context context){
        Context storageContext = FOSUtils.getStorageContextWithMove(context, OTARemovalAnalyzerUtils.SHARED_PREF_OTA);
        return storageContext.getSharedPreferences(OTARemovalAnalyzerUtils.SHARED_PREF_OTA, Context.MODE_PRIVATE);
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // A removal flagged as replacing is an update of the package, which stays installed.
        if (Intent.ACTION_PACKAGE_REMOVED.equals(action) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            // The scheme-specific part of the package: URI is the package name.
            String packageName = intent.getData().getEncodedSchemeSpecificPart();
            if (packageName.equals(OTARemovalAnalyzerUtils.OTA_PACKAGE_NAME)) {
                SharedPreferences preferences = getSharedPrefs(context);
                int currStatus = preferences.getInt(OTARemovalAnalyzerUtils.CURR_OTA_STATUS, OTAState.INIT.getValue());
                // A TAMPERED state is left untouched, matching the analyzer, where TAMPERED
                // persists through removal.
                if (currStatus != OTAState.TAMPERED.getValue()) {
                    // Shifts the old current value into previous, e.g. current 1 becomes previous
                    // 1 with current 0.
                    getSharedPrefs(context).edit().putInt(OTARemovalAnalyzerUtils.CURR_OTA_STATUS, OTAState.UNINSTALLED.getValue()).apply();
                    getSharedPrefs(context).edit().putInt(OTARemovalAnalyzerUtils.PREV_OTA_STATUS, currStatus).apply();
                }
            }
        }
    }
}
