/*
 * Implements AppInfoDao on a Room database. Three prepared-statement adapters handle insert,
 * delete and update, and two queries read rows back into AppInfo objects. Each write runs in its
 * own transaction that is marked successful only after the adapter returns, so an exception rolls
 * the write back. Reads map columns by name and release the cursor and pooled query in finally.
 * Column order in each SQL string must match the bind indices, so changing a column means changing
 * the query, the bind calls and the cursor mapping together.
 */
package com.amazon.adep.nimh.device.management.database;

import androidx.sqlite.db.SupportSQLiteStatement;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import java.util.ArrayList;
import java.util.List;

public final class AppInfoDao_Impl implements AppInfoDao {
  /**
   * The database every statement and transaction runs on; each adapter is built against it.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<AppInfo> __insertionAdapterOfAppInfo;

  private final EntityDeletionOrUpdateAdapter<AppInfo> __deletionAdapterOfAppInfo;

  private final EntityDeletionOrUpdateAdapter<AppInfo> __updateAdapterOfAppInfo;

  public AppInfoDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // With INSERT OR REPLACE, SQLite deletes any existing row that conflicts on a unique or
    // primary key and inserts the new one, rather than failing.
    this.__insertionAdapterOfAppInfo = new EntityInsertionAdapter<AppInfo>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `AppInfo` (`Package_Name`,`First_Install_Time`,`Last_Update_Time`,`Version_Code`,`SHA256Hash`,`SHA1Hash`,`MD5Hash`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppInfo value) {
        if (value.getPackageName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPackageName());
        }
        if (value.getFirstInstallTime() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFirstInstallTime());
        }
        if (value.getLastUpdateTime() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getLastUpdateTime());
        }
        if (value.getVersionCode() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getVersionCode());
        }
        if (value.getSha256Hash() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getSha256Hash());
        }
        if (value.getSha1Hash() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getSha1Hash());
        }
        if (value.getMd5Hash() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getMd5Hash());
        }
      }
    };
    this.__deletionAdapterOfAppInfo = new EntityDeletionOrUpdateAdapter<AppInfo>(__db) {
      @Override
      public String createQuery() {
        // With a null package name the WHERE clause compares against NULL, which is never true in
        // SQL, so nothing is deleted.
        return "DELETE FROM `AppInfo` WHERE `Package_Name` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppInfo value) {
        if (value.getPackageName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPackageName());
        }
      }
    };
    this.__updateAdapterOfAppInfo = new EntityDeletionOrUpdateAdapter<AppInfo>(__db) {
      @Override
      public String createQuery() {
        // With UPDATE OR ABORT, a constraint violation fails the statement with an exception,
        // which rolls back update(). The package name is bound twice, as the new value at 1 and as
        // the WHERE key at 8, so a row keeps its key.
        return "UPDATE OR ABORT `AppInfo` SET `Package_Name` = ?,`First_Install_Time` = ?,`Last_Update_Time` = ?,`Version_Code` = ?,`SHA256Hash` = ?,`SHA1Hash` = ?,`MD5Hash` = ? WHERE `Package_Name` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppInfo value) {
        if (value.getPackageName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPackageName());
        }
        if (value.getFirstInstallTime() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFirstInstallTime());
        }
        if (value.getLastUpdateTime() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getLastUpdateTime());
        }
        if (value.getVersionCode() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getVersionCode());
        }
        if (value.getSha256Hash() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getSha256Hash());
        }
        if (value.getSha1Hash() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getSha1Hash());
        }
        if (value.getMd5Hash() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getMd5Hash());
        }
        // Index 8 fills the WHERE placeholder, matching the row by its current package name.
        if (value.getPackageName() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getPackageName());
        }
      }
    };
  }

  @Override
  public void insert(final AppInfo appInfo) {
    // Room's guard against making this blocking call inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    // If the adapter throws, setTransactionSuccessful is skipped, and endTransaction in finally
    // rolls the insert back while the exception propagates.
    try {
      __insertionAdapterOfAppInfo.insert(appInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final AppInfo appInfo) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Executes the DELETE for this one entity; rows with other package names are untouched.
      __deletionAdapterOfAppInfo.handle(appInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final AppInfo appInfo) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The changed-row count from handle is not returned, so updating an unknown package
      // completes silently with no change.
      __updateAdapterOfAppInfo.handle(appInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<AppInfo> getAllAppInfo() {
    // SQLite table names are case-insensitive, so appInfo names the same table as AppInfo in the
    // writes.
    final String _sql = "SELECT * FROM appInfo";
    // Takes a pooled query object with zero arguments; it must go back through release, which the
    // finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // No copy of the cursor is made (false) and no cancellation signal is passed, so the cursor
    // stays open until closed below.
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name, and getColumnIndexOrThrow throws if one is missing, for example
      // after a schema change that this mapping does not follow.
      final int _cursorIndexOfPackageName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "Package_Name");
      final int _cursorIndexOfFirstInstallTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "First_Install_Time");
      final int _cursorIndexOfLastUpdateTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "Last_Update_Time");
      final int _cursorIndexOfVersionCode = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "Version_Code");
      final int _cursorIndexOfSha256Hash = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "SHA256Hash");
      final int _cursorIndexOfSha1Hash = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "SHA1Hash");
      final int _cursorIndexOfMd5Hash = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "MD5Hash");
      // Sized to the row count; an empty table yields an empty list, never null.
      final List<AppInfo> _result = new ArrayList<AppInfo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AppInfo _item;
        // Every setter runs, so a NULL Package_Name column replaces the bean's "empty" default
        // with null.
        _item = new AppInfo();
        final String _tmpPackageName;
        _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        _item.setPackageName(_tmpPackageName);
        final String _tmpFirstInstallTime;
        _tmpFirstInstallTime = _cursor.getString(_cursorIndexOfFirstInstallTime);
        _item.setFirstInstallTime(_tmpFirstInstallTime);
        final String _tmpLastUpdateTime;
        _tmpLastUpdateTime = _cursor.getString(_cursorIndexOfLastUpdateTime);
        _item.setLastUpdateTime(_tmpLastUpdateTime);
        final String _tmpVersionCode;
        _tmpVersionCode = _cursor.getString(_cursorIndexOfVersionCode);
        _item.setVersionCode(_tmpVersionCode);
        final String _tmpSha256Hash;
        _tmpSha256Hash = _cursor.getString(_cursorIndexOfSha256Hash);
        _item.setSha256Hash(_tmpSha256Hash);
        final String _tmpSha1Hash;
        _tmpSha1Hash = _cursor.getString(_cursorIndexOfSha1Hash);
        _item.setSha1Hash(_tmpSha1Hash);
        final String _tmpMd5Hash;
        _tmpMd5Hash = _cursor.getString(_cursorIndexOfMd5Hash);
        _item.setMd5Hash(_tmpMd5Hash);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the statement is released, so the pooled query is reused only
      // after its results are finished.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public AppInfo getAppInfoByPackageName(final String packageName) {
    // Uses the same column mapping as getAllAppInfo, but reads only the first matching row.
    final String _sql = "SELECT * FROM appInfo WHERE Package_Name =?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null argument binds NULL, and Package_Name = NULL matches no row, so null in gives null
    // out.
    if (packageName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, packageName);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfPackageName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "Package_Name");
      final int _cursorIndexOfFirstInstallTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "First_Install_Time");
      final int _cursorIndexOfLastUpdateTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "Last_Update_Time");
      final int _cursorIndexOfVersionCode = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "Version_Code");
      final int _cursorIndexOfSha256Hash = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "SHA256Hash");
      final int _cursorIndexOfSha1Hash = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "SHA1Hash");
      final int _cursorIndexOfMd5Hash = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "MD5Hash");
      final AppInfo _result;
      // moveToFirst is false when there are no rows, giving null. Any further matching rows are
      // ignored.
      if(_cursor.moveToFirst()) {
        _result = new AppInfo();
        final String _tmpPackageName;
        _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        _result.setPackageName(_tmpPackageName);
        final String _tmpFirstInstallTime;
        _tmpFirstInstallTime = _cursor.getString(_cursorIndexOfFirstInstallTime);
        _result.setFirstInstallTime(_tmpFirstInstallTime);
        final String _tmpLastUpdateTime;
        _tmpLastUpdateTime = _cursor.getString(_cursorIndexOfLastUpdateTime);
        _result.setLastUpdateTime(_tmpLastUpdateTime);
        final String _tmpVersionCode;
        _tmpVersionCode = _cursor.getString(_cursorIndexOfVersionCode);
        _result.setVersionCode(_tmpVersionCode);
        final String _tmpSha256Hash;
        _tmpSha256Hash = _cursor.getString(_cursorIndexOfSha256Hash);
        _result.setSha256Hash(_tmpSha256Hash);
        final String _tmpSha1Hash;
        _tmpSha1Hash = _cursor.getString(_cursorIndexOfSha1Hash);
        _result.setSha1Hash(_tmpSha1Hash);
        final String _tmpMd5Hash;
        _tmpMd5Hash = _cursor.getString(_cursorIndexOfMd5Hash);
        _result.setMd5Hash(_tmpMd5Hash);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
