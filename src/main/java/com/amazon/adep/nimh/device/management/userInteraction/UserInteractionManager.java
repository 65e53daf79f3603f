/*
 * Turns a package's tier configuration, or its stored configuration, into a restrictions dialog
 * that is delivered through a notification. Both public entry points fetch a DialogConfiguration
 * from the AlertDialogManager singleton, by handler name or from the database by package, and pass
 * it to ActivityHelper.startNotification. Serialization failures are logged and counted rather
 * than thrown. The constructor pulls every dependency from DMComponent, which must therefore be
 * set up before this class is created.
 */
package com.amazon.adep.nimh.device.management.userInteraction;

import android.util.Log;

import com.amazon.adep.nimh.device.management.DMComponent;
import com.amazon.adep.nimh.device.management.helper.LogHelper;
import com.amazon.adep.nimh.device.management.metrics.MetricsLogger;
import com.amazon.adep.nimh.device.management.tier.TierConfiguration;
import com.amazon.adep.nimh.device.management.userInteraction.AlertDialog.AlertDialogManager;
import com.amazon.adep.nimh.device.management.userInteraction.AlertDialog.DialogConfiguration;
import com.fasterxml.jackson.core.JsonProcessingException;

public class UserInteractionManager {

    private static final String TAG = LogHelper.getTag(UserInteractionManager.class);
    DeviceManagementNotificationActivity.ActivityHelper mDeviceManagementNotificationActivityHelper;
    MetricsLogger metricsLogger;
    public UserInteractionManager() {
        metricsLogger = DMComponent.getInstance().metricsLogger();
        // Built with the application context, which is why the helper's NEW_TASK flag is needed
        // when it starts the activity.
        mDeviceManagementNotificationActivityHelper
                = new DeviceManagementNotificationActivity.ActivityHelper(DMComponent.getInstance().applicationContext()
                , DMComponent.getInstance().getObjectMapper());
    }

    /**
     * Starts the dialog activity directly instead of posting a notification, with the same error
     * handling as the notification path.
     */
    private void launchNotifierActivity(final DialogConfiguration dialogConfiguration, String packageName) {
        try {
            mDeviceManagementNotificationActivityHelper.startActivity(packageName, dialogConfiguration);
        } catch (final JsonProcessingException e) {
            Log.e(TAG, "Caught failure while serializing the notification configuration", e);
            metricsLogger.recordMetric("ErrorSerializingDialogConfiguration");
        }
    }

    private void launchNotifierNotification(final DialogConfiguration dialogConfiguration, String packageName) {
        try {
            mDeviceManagementNotificationActivityHelper.startNotification(packageName, dialogConfiguration);
        } catch (final JsonProcessingException e) {
            Log.e(TAG, "Caught failure while serializing the notification configuration", e);
            metricsLogger.recordMetric("ErrorSerializingDialogConfiguration");
        }
    }

    /**
     * Only the handler name is read from the tier configuration, which must be non-null; its
     * notification flag is not consulted here.
     */
    public void handleUserInteraction(String packageName, TierConfiguration tierConfiguration) {
        String userInteractionHandler = tierConfiguration.getUserInteractionHandler();
        DialogConfiguration dialogConfiguration
                = AlertDialogManager.getInstance().getAlertDialogConfiguration(userInteractionHandler, packageName);

        launchNotifierNotification(dialogConfiguration, packageName);
    }


    /**
     * Same notification flow, but the dialog configuration is looked up from the database by
     * package name instead of coming from a tier.
     */
    public void handleUserInteractionFromDB(String packageName) {
        DialogConfiguration dialogConfiguration
                = AlertDialogManager.getInstance().getAlertDialogConfigurationFromDB(packageName);
        launchNotifierNotification(dialogConfiguration, packageName);
    }
}
