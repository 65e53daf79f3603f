/*
 * Declares insert, update, delete and lookup operations on AppInfo rows, implemented by
 * AppInfoDao_Impl.
 */
package com.amazon.adep.nimh.device.management.database;

import java.util.List;

public interface AppInfoDao {
    void delete(AppInfo appInfo);

    List<AppInfo> getAllAppInfo();

    AppInfo getAppInfoByPackageName(String packageName);

    void insert(AppInfo appInfo);

    void update(AppInfo appInfo);
}
