/*
 * Declares insert, update and delete for the three block-list hash beans, overloaded by entity
 * type so each hash kind is handled separately. It also declares queries that return matched hash
 * strings per kind and yes-or-no checks for a single SHA-1, MD5 or SHA-256 value. Overloads are
 * chosen by the argument's static type.
 */
package com.amazon.adep.nimh.device.management.database;

import java.util.List;

public interface HashInfoDao {

    /**
     * App block list hashes
     */
    void insert(AppBlockListSHA256Hashes appBlockListSHA256Hashes);
    void insert(AppBlockListSHA1Hashes appBlockListSHA1Hashes);
    void insert(AppBlockListMD5Hashes appBlockListMD5Hashes);

    void update(AppBlockListSHA256Hashes appBlockListSHA256Hashes);
    void update(AppBlockListSHA1Hashes appBlockListSHA1Hashes);
    void update(AppBlockListMD5Hashes appBlockListMD5Hashes);

    void delete(AppBlockListSHA256Hashes appBlockListSHA256Hashes);
    void delete(AppBlockListSHA1Hashes appBlockListSHA1Hashes);
    void delete(AppBlockListMD5Hashes appBlockListMD5Hashes);

    /**
     * Utilities
     */
    List<String> getSHA1Matches();
    List<String> getMD5Matches();
    List<String> getSHA256Matches();
    boolean sha1MatchExist(String sha1);
    boolean md5MatchExist(String md5);
    boolean sha256MatchExist(String sha256);
}
