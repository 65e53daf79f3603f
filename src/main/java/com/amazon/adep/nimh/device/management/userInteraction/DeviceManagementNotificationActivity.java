/*
 * Shows a restrictions dialog for one package. A caller uses ActivityHelper to build an Intent
 * carrying the package name and the DialogConfiguration as a JSON string, then either starts the
 * activity directly or hands the intent to NotificationAlertManager. onCreate reads both extras,
 * parses the JSON with the shared ObjectMapper and builds an AlertDialog with up to three buttons;
 * each button records metrics, launches its own intent if it has one, and finishes the activity. A
 * missing extra, a parse failure or a null configuration records a metric and finishes at once, so
 * the activity is not left open without a dialog.
 */
package com.amazon.adep.nimh.device.management.userInteraction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.adep.R;
import com.amazon.adep.nimh.device.management.DMComponent;
import com.amazon.adep.nimh.device.management.helper.LogHelper;
import com.amazon.adep.nimh.device.management.metrics.MetricsConstant.CtaType;
import com.amazon.adep.nimh.device.management.metrics.MetricsLogger;
import com.amazon.adep.nimh.device.management.userInteraction.AlertDialog.DialogCallToAction;
import com.amazon.adep.nimh.device.management.userInteraction.AlertDialog.DialogConfiguration;
import com.amazon.adep.nimh.device.management.userInteraction.notification.NotificationAlertManager;
import com.amazon.adep.nimh.device.management.userInteraction.notification.configuration.DefaultNotificationConfig;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class DeviceManagementNotificationActivity extends Activity {
    public static final String TAG = LogHelper.getTag(DeviceManagementNotificationActivity.class);
    /**
     * Both extras are required; onCreate finishes if either is null or empty.
     */
    public static final String EXTRA_PACKAGE_NAME =
            "com.amazon.adep.nimh.device.management.NotificationActivity.PACKAGE_NAME";
    public static final String EXTRA_DIALOG_CONFIGURATION_JSON =
            "com.amazon.adep.nimh.device.management.NotificationActivity.DIALOG_CONFIGURATION_JSON";
    /**
     * Assigned in onCreate from DMComponent and null before that.
     */
    ObjectMapper mObjectMapper;

    /**
     * Builds the launch Intent from outside the activity; its two methods build the same intent
     * and differ only in delivery.
     */
    public static class ActivityHelper {
        private final Context mContext;
        private final ObjectMapper mObjectMapper;

        public ActivityHelper(final Context context, final ObjectMapper objectMapper) {
            mContext = context;
            mObjectMapper = objectMapper;
        }

        public void startActivity(final String packageName, final DialogConfiguration notifierConfig)
                throws JsonProcessingException {
            final Intent intent = new Intent(mContext,
                    DeviceManagementNotificationActivity.class);
            // A null or empty package name is rejected before anything is serialized, so no intent
            // is ever built without one.
            if (!TextUtils.isEmpty(packageName)) {
                intent.putExtra(EXTRA_PACKAGE_NAME, packageName);

            } else {
                throw new IllegalArgumentException("packageName must be non-empty");
            }
            // A null config is written by Jackson as the JSON text "null", which onCreate parses
            // back to null, leading to the NullDialogConfiguration metric; a serialization failure
            // propagates as JsonProcessingException.
            intent.putExtra(EXTRA_DIALOG_CONFIGURATION_JSON, mObjectMapper.writeValueAsString(notifierConfig));
            // Required because the context may not be an Activity, for example the application
            // context passed in by UserInteractionManager.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }

        public void startNotification(final String packageName, final DialogConfiguration notifierConfig)
                throws JsonProcessingException {
            final Intent intent = new Intent(mContext,
                    DeviceManagementNotificationActivity.class);
            if (!TextUtils.isEmpty(packageName)) {
                intent.putExtra(EXTRA_PACKAGE_NAME, packageName);

            } else {
                throw new IllegalArgumentException("packageName must be non-empty");
            }
            intent.putExtra(EXTRA_DIALOG_CONFIGURATION_JSON, mObjectMapper.writeValueAsString(notifierConfig));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The intent is not started here but wrapped in a DefaultNotificationConfig and passed
            // to NotificationAlertManager.
            NotificationAlertManager.notify(new DefaultNotificationConfig(mContext, intent));
        }
    }

    /**
     * Builds and shows the dialog; every path here either shows a dialog or finishes the activity.
     */
    private void showRestrictionsAppliedDialog(final String packageName, final DialogConfiguration dialogConfig) {
        if (dialogConfig == null) {
            metricsLogger.recordMetric("NullDialogConfiguration", packageName);
            finish();
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final String title = dialogConfig.getTitle();
        // A null title or body is skipped, so the dialog shows only the parts the configuration
        // provides.
        if (title != null) {
            builder.setTitle(title);
        }
        final String body = dialogConfig.getBody();
        if (body != null) {
            builder.setMessage(body);
        }

        final DialogCallToAction posCta = dialogConfig.getPositiveCallToAction();
        // A button is added only when the CTA and its text are both non-null; a CTA with a null
        // intent still gets a button, which then only records the click and finishes.
        if (posCta != null && posCta.getText() != null) {
            builder.setPositiveButton(posCta.getText(), new IntentOnClickListener(CtaType.POSITIVE, packageName, posCta.getIntent()));
            // Once any button exists, back and outside touches no longer close the dialog, so the
            // user must pick a button; with no buttons it stays cancelable.
            builder.setCancelable(false);
        }
        final DialogCallToAction negCta = dialogConfig.getNegativeCallToAction();
        if (negCta != null && negCta.getText() != null) {
            builder.setNegativeButton(negCta.getText(), new IntentOnClickListener(CtaType.NEGATIVE, packageName, negCta.getIntent()));
            builder.setCancelable(false);
        }
        final DialogCallToAction neuCta = dialogConfig.getNeutralCallToAction();
        if (neuCta != null && neuCta.getText() != null) {
            builder.setNeutralButton(neuCta.getText(), new IntentOnClickListener(CtaType.NEUTRAL, packageName, neuCta.getIntent()));
            builder.setCancelable(false);
        }
        // Closing the dialog ends the activity, covering for instance a cancel on a dialog that
        // has no buttons.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                metricsLogger.recordMetric("DialogDismissed", packageName);
                finish();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Assigned in onCreate and used by the dismiss and click listeners.
     */
    MetricsLogger metricsLogger;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both dependencies are fetched before the first early return because each failure path
        // records a metric.
        metricsLogger = DMComponent.getInstance().metricsLogger();
        mObjectMapper = DMComponent.getInstance().getObjectMapper();

        setContentView(R.layout.activity_notifier);

        DialogConfiguration dialogConfig;

        final Intent intent = getIntent();
        final String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
        if (TextUtils.isEmpty(packageName)) {

            Log.e(TAG, "Started without the required parameters");
            metricsLogger.recordMetric("StartedWithIncorrectParameters");
            finish();
            return;
        }
        final String dialogJson = intent.getStringExtra(EXTRA_DIALOG_CONFIGURATION_JSON);
        if (TextUtils.isEmpty(dialogJson)) {
            Log.e(TAG, "Started without the required parameters");
            metricsLogger.recordMetric("StartedWithIncorrectParameters");
            finish();
            return;
        }
        try {
            // Jackson's JsonProcessingException is an IOException, so malformed JSON is also
            // handled by this catch.
            dialogConfig = mObjectMapper.readValue(dialogJson, DialogConfiguration.class);
        } catch (IOException e) {
            Log.e(TAG, "Caught IOException while parsing parameters " + e.getMessage());
            // Produces the metric name
            // "IoExceptionDeserializingDeviceManagementNotificationActivity".
            metricsLogger.recordMetric("IoExceptionDeserializing" + DeviceManagementNotificationActivity.class.getSimpleName());
            finish();
            return;
        }

        showRestrictionsAppliedDialog(packageName, dialogConfig);
    }

    /**
     * An inner (non-static) class, so it can call the activity's startActivity and finish and use
     * its metricsLogger.
     */
    private class IntentOnClickListener implements DialogInterface.OnClickListener {
        private final CtaType mCtaType;
        private final String mPackageName;
        private final Intent mIntent;

        IntentOnClickListener(CtaType ctaType, final String packageName, final Intent intent) {
            mCtaType = ctaType;
            mPackageName = packageName;
            mIntent = intent;
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // The click is recorded before any launch attempt, so it is counted even when the
            // launch fails.
            metricsLogger.recordMetric("CtaClicked" + mCtaType.getMetricPrefix(), mPackageName);

            if (mIntent != null) {
                try {
                    // Started from the activity itself; if nothing can handle the intent, the
                    // ActivityNotFoundException is caught and recorded as a failure instead of
                    // crashing.
                    startActivity(mIntent);
                    metricsLogger.recordMetric("CtaStartedActivity" + mCtaType.getMetricPrefix(), mPackageName);
                } catch (final ActivityNotFoundException e) {
                    Log.e(TAG, "Unable to start the CTA Activity", e);
                    metricsLogger.recordMetric("CtaFailureToStartActivity" + mCtaType.getMetricPrefix(), mPackageName);
                }
            }
            // Finishes in every case, whether the intent was null, started or failed.
            finish();
        }
    }
}
