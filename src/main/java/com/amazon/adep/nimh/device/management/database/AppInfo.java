/*
 * Describes one installed package: install and update times, version code, and SHA-256, SHA-1 and
 * MD5 hashes, all kept as strings. AppInfoDao_Impl maps each field to a column of the AppInfo
 * table. The package name is the key that delete, update and lookup match on.
 */
package com.amazon.adep.nimh.device.management.database;

public class AppInfo {
    private String firstInstallTime;
    private String lastUpdateTime;
    private String md5Hash;

    /**
     * Starts as "empty" while the other fields start null. Rows read from the database overwrite
     * it with the stored value, which may be null.
     */
    private String packageName = "empty";
    private String sha1Hash;
    private String sha256Hash;
    private String versionCode;

    public String getFirstInstallTime() {
        return firstInstallTime;
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public String getMd5Hash() {
        return md5Hash;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSha1Hash() {
        return sha1Hash;
    }

    public String getSha256Hash() {
        return sha256Hash;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setFirstInstallTime(String firstInstallTime) {
        this.firstInstallTime = firstInstallTime;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public void setMd5Hash(String md5Hash) {
        this.md5Hash = md5Hash;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setSha1Hash(String sha1Hash) {
        this.sha1Hash = sha1Hash;
    }

    public void setSha256Hash(String sha256Hash) {
        this.sha256Hash = sha256Hash;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }
}
