/*
 * A plain bean holding one package's SHA-1 hash and the block-list version it belongs to, stored
 * and queried through HashInfoDao.
 */
package com.amazon.adep.nimh.device.management.database;

public class AppBlockListSHA1Hashes {
    private String packageName;
    /**
     * A new instance reports "empty" rather than null until setSha1 runs.
     */
    private String sha1 = "empty";
    private String blockListVersion;

    public String getBlockListVersion() {
        return blockListVersion;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSha1() {
        return sha1;
    }

    public void setBlockListVersion(String blockListVersion) {
        this.blockListVersion = blockListVersion;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }
}
