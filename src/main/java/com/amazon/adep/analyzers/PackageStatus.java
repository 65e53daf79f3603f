/*
 * Immutable pair of installed and enabled flags produced by
 * OTARemovalAnalyzerUtils.getPackageStatus and read by the OTA analyzer.
 */
package com.amazon.adep.analyzers;

final class PackageStatus {
    private final boolean installed;
    private final boolean enabled;
    PackageStatus(boolean installed, boolean enabled) {
        this.installed = installed;
        this.enabled = enabled;
    }
    public boolean isEnabled() {
        return this.enabled;
    }
    public boolean isInstalled() {
        return this.installed;
    }
}
