/*
 * Disables an app package only when it is still enabled, using a package manager and metrics
 * logger taken from the DMComponent singleton when the object is built, and logs an attempt metric
 * on every call.
 */
package com.amazon.adep.nimh.device.management.restriction;

import android.content.pm.PackageManager;

import com.amazon.adep.nimh.device.management.DMComponent;
import com.amazon.adep.nimh.device.management.helper.LogHelper;
import com.amazon.adep.nimh.device.management.helper.PackageManagerHelper;
import com.amazon.adep.nimh.device.management.metrics.MetricsLogger;

public class DisableComponentRestriction implements Restriction {

    private final MetricsLogger metricsLogger;

    private final PackageManager packageManager;

    public DisableComponentRestriction() {
        // Both collaborators are fetched once per instance, and RestrictionsManager builds a new
        // instance on each lookup.
        metricsLogger = DMComponent.getInstance().metricsLogger();
        packageManager = DMComponent.getInstance().getPackageManager();
    }

    public static final String TAG = LogHelper.getTag(DisableComponentRestriction.class);

    /**
     * A package is eligible for disabling only while it is still enabled.
     */
    private boolean isPackageEligibleForDisable(final String pkg) {
        return PackageManagerHelper.isPackageEnabled(packageManager, pkg);
    }

    private void disablePackage(final String pkg) {
        PackageManagerHelper.disablePackage(packageManager, pkg);
        metricsLogger.recordMetric("PackageDisabledSuccessfully", pkg);
    }

    @Override
    public boolean enforceRestriction(final String pkg){
        boolean packageDisabled = false;

        // The attempt is logged before the eligibility check, so an already disabled package still
        // logs an attempt and returns false, while the success metric comes only from
        // disablePackage.
        metricsLogger.recordMetric("PackageDisabledAttempt", pkg);

        if (isPackageEligibleForDisable(pkg)) {
            disablePackage(pkg);
            packageDisabled = true;
        }
        return packageDisabled;
    }
}
