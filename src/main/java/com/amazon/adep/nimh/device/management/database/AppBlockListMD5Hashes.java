/*
 * A plain bean holding one package's MD5 hash and the block-list version it belongs to, stored and
 * queried through HashInfoDao.
 */
package com.amazon.adep.nimh.device.management.database;

public class AppBlockListMD5Hashes {
    private String packageName;
    /**
     * A new instance reports "empty" rather than null until setMd5 runs.
     */
    private String md5 = "empty";
    private String blockListVersion;

    public String getBlockListVersion() {
        return blockListVersion;
    }

    public String getMd5() {
        return md5;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setBlockListVersion(String blockListVersion) {
        this.blockListVersion = blockListVersion;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
