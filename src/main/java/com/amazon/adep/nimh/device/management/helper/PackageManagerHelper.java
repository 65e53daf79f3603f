package com.amazon.adep.nimh.device.management.helper;

import android.content.pm.PackageManager;

/**
 * Utility functions for interacting with PackageManager
 */
public final class PackageManagerHelper {

  public static final String TAG = LogHelper.getTag(PackageManagerHelper.class);

  // Private constructor for utility class.
  private PackageManagerHelper() {
  }

  /**
   * Disable the provided package.
   *
   * @param packageManager package manager implementation
   * @param packageName    package name to be disabled
   */
  public static void disablePackage(final PackageManager packageManager,
                                    final String packageName) {
    // Flags 0 omits DONT_KILL_APP, so a running instance of the package is stopped when it is
    // disabled.
    packageManager.setApplicationEnabledSetting(packageName,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            0);
  }

  /**
   * Identifies if the provided package is currently enabled.
   *
   * @param packageManager package manager implementation
   * @param packageName package name to be queried
   * @return true if a package is enabled, false if package is not enabled
   */
  public static boolean isPackageEnabled(final PackageManager packageManager,
                                         final String packageName) {
    // PackageManager throws IllegalArgumentException here if the package is not installed.
    final int enabledSetting = packageManager.getApplicationEnabledSetting(packageName);
    // DEFAULT counts as enabled because the package then follows its manifest state. DISABLED_USER
    // and DISABLED_UNTIL_USED return false.
    return enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED || enabledSetting ==
            PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
  }
}
