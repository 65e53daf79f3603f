/*
 * Sets up process-wide pieces at application start, in order: the notification channel, the device
 * management module, the periodic analyzer work, and runtime receivers for package removed,
 * changed and added broadcasts. Implementing Configuration.Provider makes WorkManager take its
 * configuration from this class.
 */
package com.amazon.adep;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.work.Configuration;
import androidx.work.ExistingPeriodicWorkPolicy;

import com.amazon.adep.analyzers.PackageEventReceiver;
import com.amazon.adep.common.platform.ServiceScheduler;
import com.amazon.adep.nimh.device.management.DeviceManagementModule;
import com.amazon.adep.nimh.device.management.PackageChangedReceiver;
import com.amazon.adep.nimh.device.management.PackageInstalledReceiver;
import com.amazon.adep.nimh.device.management.userInteraction.notification.NotificationAlertManager;

public class AdepApplication extends Application implements Configuration.Provider {
    private static final String TAG = AdepApplication.class.getCanonicalName();

    private void initAnalyzerJobSchedule() {
        // KEEP leaves an already-enqueued periodic analyzer job untouched, so running this on
        // every process start does not reset its schedule.
        ServiceScheduler.schedulePeriodicAnalyzerService(ExistingPeriodicWorkPolicy.KEEP);

    }

    @Override
    @SuppressLint("MissingSuperCall")
    public void onCreate() {

        NotificationAlertManager.createNotificationChannel(getApplicationContext());

        final DeviceManagementModule deviceManagementModule = new DeviceManagementModule.Builder()
                .withContext(this).build();
        deviceManagementModule.initialize();

        initAnalyzerJobSchedule();

        try {
            IntentFilter packageRemovedFilter = new IntentFilter();
            // Package broadcasts carry a package: URI, so without this data scheme the filter
            // would match none of them.
            packageRemovedFilter.addDataScheme("package");
            packageRemovedFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            PackageEventReceiver packageEventReceiver = new PackageEventReceiver();
            // Registered at runtime on the application context, so these receivers last as long as
            // the process; all three share one try block, so an exception from an earlier
            // registration skips the later ones and is only logged.
            getApplicationContext().registerReceiver(packageEventReceiver, packageRemovedFilter);
            IntentFilter packageChangedFilter = new IntentFilter();
            packageChangedFilter.addDataScheme("package");
            packageChangedFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
            PackageChangedReceiver packageChangedReceiver = new PackageChangedReceiver();
            getApplicationContext().registerReceiver(packageChangedReceiver, packageChangedFilter);
            IntentFilter packageAddedFilter = new IntentFilter();
            packageAddedFilter.addDataScheme("package");
            packageAddedFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            PackageInstalledReceiver packageInstalledReceiver = new PackageInstalledReceiver();
            getApplicationContext().registerReceiver(packageInstalledReceiver, packageAddedFilter);
        } catch (Exception e){
            Log.e(TAG, "Error detected while creating package event receiver on Main App.", e);
        }
    }

    /** WorkManager initializes itself on demand with this configuration. */
    @Override
    public Configuration getWorkManagerConfiguration() {
        // Default configuration, with no custom executor or worker factory.
        return new Configuration.Builder().build();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
