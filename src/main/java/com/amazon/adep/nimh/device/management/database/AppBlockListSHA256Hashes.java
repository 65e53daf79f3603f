/*
 * A plain bean holding one package's SHA-256 hash and the block-list version it belongs to, stored
 * and queried through HashInfoDao.
 */
package com.amazon.adep.nimh.device.management.database;

public class AppBlockListSHA256Hashes {
    private String packageName;
    /**
     * A new instance reports "empty" rather than null until setSha256 runs.
     */
    private String sha256 = "empty";
    private String blockListVersion;

    public String getBlockListVersion() {
        return blockListVersion;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSha256() {
        return sha256;
    }

    public void setBlockListVersion(String blockListVersion) {
        this.blockListVersion = blockListVersion;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }
}
