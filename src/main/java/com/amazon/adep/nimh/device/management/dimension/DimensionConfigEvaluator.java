package com.amazon.adep.nimh.device.management.dimension;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.amazon.adep.nimh.device.management.allowance.Allowance;
import com.amazon.adep.nimh.device.management.allowance.AllowanceClosure;
import com.amazon.adep.nimh.device.management.allowance.AllowanceState;
import com.amazon.adep.nimh.device.management.arcus.PackageProperties;
import com.amazon.adep.nimh.device.management.helper.LogHelper;
import com.amazon.adep.nimh.device.management.helper.PackageManagerHelper;
import com.amazon.adep.nimh.device.management.metrics.MetricsLogger;

import java.util.List;

import org.json.JSONObject;

/**
 * DimensionConfigEvaluator is responsible for evaluating an application for restriction policies.
 * This involves interpreting the policies defined for an application and determining whether it
 * is subject to restriction. If parsing fails, the package is NOT restricted.
 */
public class DimensionConfigEvaluator {

  public static final String TAG = LogHelper.getTag(DimensionConfigEvaluator.class);

  private final PackageManager mPackageManager;
  private final Context context;
  private final MetricsLogger metricsLogger;

  public DimensionConfigEvaluator(
          Context context,
          MetricsLogger metricsLogger,
          PackageManager packageManager
  ) {
    this.context = context;
    mPackageManager = packageManager;
    this.metricsLogger = metricsLogger;
  }

  /**
   * packageIsEligibleForRestriction checks to see whether we should evaluate the restriction
   * policies for a given app.
   *
   * @param targetPackage The name of the package we are checking
   * @param metaData PackageProperties associated with the target that could make it ineligible
   * @return true if we can proceed to evaluate the policies, false otherwise
   */
  private boolean packageIsEligibleForRestriction(
          final String targetPackage,
          final PackageProperties metaData
  ) {
    try {
      // Null properties make the package ineligible, which also keeps the caller's later
      // packageProperties calls from running on null.
      if (metaData == null) {
        Log.wtf(TAG, "PackageProperties is null for package " + targetPackage);
        return false;
      }

      final ApplicationInfo applicationInfo = mPackageManager.getApplicationInfo(targetPackage,
              PackageManager.GET_META_DATA);
      if (applicationInfo == null) {
        return false;
      }

      // in order to evaluate, 1) the target package needs to be a 3P app, not a system app, and 2)
      // meet the eligibility requirements, if any.
      // We do not retrieve any additional info when filters are empty.
      if ((applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo
              .FLAG_UPDATED_SYSTEM_APP)) != 0) {
        return false;
      } else if (metaData.getAllowances().isEmpty()) {
        // With no allowances, every non-system package is eligible and no package signatures are
        // fetched.
        return true;
      }

      // based on the criteria provided in the metadata, the target package is eligible as soon as
      // any allowance blocks it
      final PackageInfo packageInfo = mPackageManager.getPackageInfo(targetPackage,
              PackageManager.GET_META_DATA | PackageManager.GET_SIGNATURES);
      if (packageInfo == null) {
        return false;
      }

      // get allowance closure for calculations, and calculate whether target package passes
      // eligibility requirements
      AllowanceClosure closure = new AllowanceClosure(context, applicationInfo, packageInfo);
      // The first allowance that returns BLOCK decides the result, and later allowances are not
      // evaluated.
      for (final Allowance allowance : metaData.getAllowances()) {
        if (allowance.allowed(closure).equals(AllowanceState.BLOCK)) {
          return true;
        }
      }
      // Allowances exist but none blocks, so the package stays unrestricted.
      return false;
    } catch (final PackageManager.NameNotFoundException exception) {
      // A package the PackageManager cannot find is treated as ineligible instead of propagating
      // the exception.
      Log.e(TAG, String.format(
              "Exception %s caught while parsing package '%s'",
              exception.toString(),
              targetPackage));
    }
    return false;
  }

  /**
   * Returns a tier for an eligible package, or null otherwise. Existing installs are always
   * evaluated, while a new install is evaluated only when the policy applies retroactively.
   * Otherwise an enabled new install just records a metric.
   */
  public String evaluateDimensionConfig(
          String packageName,
          PackageProperties packageProperties,
          boolean isNewInstall
  ) {
    // Past this check, packageProperties is known to be non-null.
    if (packageIsEligibleForRestriction(packageName, packageProperties)) {
      if (!isNewInstall) {
        return evaluateDimensionConfig(packageName,
                packageProperties.getDimensionConfigList());
      }

      if (packageProperties.getPolicyShouldBeAppliedRetroactively()) {
        return evaluateDimensionConfig(packageName,
                packageProperties.getDimensionConfigList());
      }

      // A disabled package is not counted as an installed blocklisted package.
      if (PackageManagerHelper.isPackageEnabled(mPackageManager, packageName)) {
        metricsLogger.recordMetric("BlocklistedPackageInstalled", packageName);
      }
    }

    return null;
  }


  private String evaluateDimensionConfig(
          String packageName,
          List<JSONObject> dimensionConfig
  ) {
    return "defaultTier";
  }
}
