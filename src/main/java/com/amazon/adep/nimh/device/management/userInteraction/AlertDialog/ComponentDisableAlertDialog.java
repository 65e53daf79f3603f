package com.amazon.adep.nimh.device.management.userInteraction.AlertDialog;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.amazon.adep.R;
import com.amazon.adep.nimh.device.management.DMComponent;
import com.amazon.adep.nimh.device.management.helper.LogHelper;

import java.util.List;
import java.util.Objects;

public class ComponentDisableAlertDialog {

    private static final String TAG = LogHelper.getTag(ComponentDisableAlertDialog.class);
    Context context;

    public ComponentDisableAlertDialog() {
        context = DMComponent.getInstance().applicationContext();
    }
    /**
    * Returns alertDialog configuration, which can be used to generate an Alert
    * @param packageName package name of the app to be disabled
    *@return dialog configuration for the alert
    */
    public DialogConfiguration getAlertDialogConfiguration(String packageName) {

        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;

        //Loop through the application info list to get the app info of the subject app.
        final List<ApplicationInfo> applicationInfoList =
                packageManager.getInstalledApplications(0);
        // Linear scan of installed apps; the first match wins, and with no match applicationInfo
        // stays null.
        for (ApplicationInfo info : applicationInfoList) {
            if (info.packageName.equals(packageName)) {
                applicationInfo = info;
                break;
            }
        }

        //Get app name
        String applicationName = null;
        // The package name stands in for the label when the app is not found or its label is null
        // or blank, so the title and body never carry an empty name.
        if (applicationInfo != null) {
            applicationName = Objects.toString(packageManager.getApplicationLabel(applicationInfo), null);
            if (applicationName == null || applicationName.trim().isEmpty()) {
                applicationName = packageName;
            }
        } else {
            applicationName = packageName;
        }

        //Build alert dialog parts
        String title = String.format(
                context.getResources().getString(R.string.defaultDialogTitle), applicationName);

        String body = String.format(
                context.getResources().getString(R.string.defaultDialogBody), applicationName);

        String positiveButton = context.getResources().getString(R.string.Ok);
        // The OK button carries no intent.
        DialogCallToAction positiveCta = new DialogCallToAction(positiveButton, null);

        // Negative and neutral actions are null, so this configuration defines a single-button
        // dialog.
        DialogConfiguration dialogConfiguration = new DialogConfiguration(
                title, body,
                packageName,
                positiveCta,
                null,
                null);
        return dialogConfiguration;
    }
}
