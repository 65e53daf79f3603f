/*
 * Stores blocklisted app hashes in three parallel tables, one per hash kind (SHA-1, SHA-256, MD5),
 * each row holding the hash, a package name and a blocklist version. The constructor builds an
 * insert, a delete and an update adapter per table, and each write method runs exactly one adapter
 * call inside its own transaction on the shared RoomDatabase. The read side joins the AppInfo
 * table against one hash table to list the package names whose hash is blocklisted, or runs an
 * EXISTS query to test a single hash. The only state is the database handle and the nine adapters,
 * which are created once here and reused on every call.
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class HashInfoDao_Impl implements HashInfoDao {
  // Database handle that every adapter and query in this class runs against.
  private final RoomDatabase __db;

  // There are three adapters per hash table (insert, delete, update), nine in all; each binds the
  // entity's getters to the positional parameters of its statement.
  private final EntityInsertionAdapter<AppBlockListSHA1Hashes> __insertionAdapterOfAppBlockListSHA1Hashes;

  private final EntityInsertionAdapter<AppBlockListSHA256Hashes> __insertionAdapterOfAppBlockListSHA256Hashes;

  private final EntityInsertionAdapter<AppBlockListMD5Hashes> __insertionAdapterOfAppBlockListMD5Hashes;

  private final EntityDeletionOrUpdateAdapter<AppBlockListSHA1Hashes> __deletionAdapterOfAppBlockListSHA1Hashes;

  private final EntityDeletionOrUpdateAdapter<AppBlockListSHA256Hashes> __deletionAdapterOfAppBlockListSHA256Hashes;

  private final EntityDeletionOrUpdateAdapter<AppBlockListMD5Hashes> __deletionAdapterOfAppBlockListMD5Hashes;

  private final EntityDeletionOrUpdateAdapter<AppBlockListSHA1Hashes> __updateAdapterOfAppBlockListSHA1Hashes;

  private final EntityDeletionOrUpdateAdapter<AppBlockListSHA256Hashes> __updateAdapterOfAppBlockListSHA256Hashes;

  private final EntityDeletionOrUpdateAdapter<AppBlockListMD5Hashes> __updateAdapterOfAppBlockListMD5Hashes;

  public HashInfoDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAppBlockListSHA1Hashes = new EntityInsertionAdapter<AppBlockListSHA1Hashes>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, a row that breaks a uniqueness constraint of the table replaces the old
        // row instead of raising an error.
        return "INSERT OR REPLACE INTO `AppBlockListSHA1Hashes` (`SHA1Hash`,`PackageName`,`BlockListVersion`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppBlockListSHA1Hashes value) {
        // A null getter binds SQL NULL, because bindString rejects a null argument; indexes 1 to 3
        // follow the column order in the INSERT text.
        if (value.getSha1() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getSha1());
        }
        if (value.getPackageName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPackageName());
        }
        if (value.getBlockListVersion() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getBlockListVersion());
        }
      }
    };
    // Same shape as the SHA-1 adapter, writing the SHA256Hash column.
    this.__insertionAdapterOfAppBlockListSHA256Hashes = new EntityInsertionAdapter<AppBlockListSHA256Hashes>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `AppBlockListSHA256Hashes` (`SHA256Hash`,`PackageName`,`BlockListVersion`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppBlockListSHA256Hashes value) {
        if (value.getSha256() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getSha256());
        }
        if (value.getPackageName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPackageName());
        }
        if (value.getBlockListVersion() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getBlockListVersion());
        }
      }
    };
    // Same shape again, writing the MD5Hash column.
    this.__insertionAdapterOfAppBlockListMD5Hashes = new EntityInsertionAdapter<AppBlockListMD5Hashes>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `AppBlockListMD5Hashes` (`MD5Hash`,`PackageName`,`BlockListVersion`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppBlockListMD5Hashes value) {
        if (value.getMd5() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getMd5());
        }
        if (value.getPackageName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPackageName());
        }
        if (value.getBlockListVersion() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getBlockListVersion());
        }
      }
    };
    this.__deletionAdapterOfAppBlockListSHA1Hashes = new EntityDeletionOrUpdateAdapter<AppBlockListSHA1Hashes>(__db) {
      @Override
      public String createQuery() {
        // The row is matched by its hash column alone, so package name and version play no part in
        // choosing which rows are removed.
        return "DELETE FROM `AppBlockListSHA1Hashes` WHERE `SHA1Hash` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppBlockListSHA1Hashes value) {
        // A null hash binds NULL, and `= NULL` is never true in SQL, so no row is deleted.
        if (value.getSha1() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getSha1());
        }
      }
    };
    this.__deletionAdapterOfAppBlockListSHA256Hashes = new EntityDeletionOrUpdateAdapter<AppBlockListSHA256Hashes>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `AppBlockListSHA256Hashes` WHERE `SHA256Hash` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppBlockListSHA256Hashes value) {
        if (value.getSha256() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getSha256());
        }
      }
    };
    this.__deletionAdapterOfAppBlockListMD5Hashes = new EntityDeletionOrUpdateAdapter<AppBlockListMD5Hashes>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `AppBlockListMD5Hashes` WHERE `MD5Hash` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppBlockListMD5Hashes value) {
        if (value.getMd5() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getMd5());
        }
      }
    };
    // The update adapters set every column but locate the row by the entity's current hash.
    this.__updateAdapterOfAppBlockListSHA1Hashes = new EntityDeletionOrUpdateAdapter<AppBlockListSHA1Hashes>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation throw, and the surrounding transaction in update()
        // then rolls back. Because the WHERE value is the same hash that is being set, only
        // PackageName and BlockListVersion can actually change: an entity with hash "x" runs SET
        // SHA1Hash='x' WHERE SHA1Hash='x'. If no row holds "x", nothing is updated and nothing is
        // inserted.
        return "UPDATE OR ABORT `AppBlockListSHA1Hashes` SET `SHA1Hash` = ?,`PackageName` = ?,`BlockListVersion` = ? WHERE `SHA1Hash` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppBlockListSHA1Hashes value) {
        if (value.getSha1() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getSha1());
        }
        if (value.getPackageName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPackageName());
        }
        if (value.getBlockListVersion() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getBlockListVersion());
        }
        // Parameter 4 is the WHERE value, so getSha1() is bound a second time.
        if (value.getSha1() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getSha1());
        }
      }
    };
    this.__updateAdapterOfAppBlockListSHA256Hashes = new EntityDeletionOrUpdateAdapter<AppBlockListSHA256Hashes>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `AppBlockListSHA256Hashes` SET `SHA256Hash` = ?,`PackageName` = ?,`BlockListVersion` = ? WHERE `SHA256Hash` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppBlockListSHA256Hashes value) {
        if (value.getSha256() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getSha256());
        }
        if (value.getPackageName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPackageName());
        }
        if (value.getBlockListVersion() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getBlockListVersion());
        }
        // Parameter 4 is the WHERE key, taken from the same getter as parameter 1.
        if (value.getSha256() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getSha256());
        }
      }
    };
    this.__updateAdapterOfAppBlockListMD5Hashes = new EntityDeletionOrUpdateAdapter<AppBlockListMD5Hashes>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `AppBlockListMD5Hashes` SET `MD5Hash` = ?,`PackageName` = ?,`BlockListVersion` = ? WHERE `MD5Hash` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppBlockListMD5Hashes value) {
        if (value.getMd5() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getMd5());
        }
        if (value.getPackageName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPackageName());
        }
        if (value.getBlockListVersion() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getBlockListVersion());
        }
        // Parameter 4 is again the WHERE key, equal to parameter 1.
        if (value.getMd5() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getMd5());
        }
      }
    };
  }

  // Throws if the calling thread is inside a suspending transaction. setTransactionSuccessful is
  // reached only when the insert does not throw, so a failed insert rolls back, and the finally
  // block always ends the transaction.
  @Override
  public void insert(AppBlockListSHA1Hashes appBlockListHash) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAppBlockListSHA1Hashes.insert(appBlockListHash);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Same transaction pattern as the SHA-1 insert, writing to the SHA-256 table.
  @Override
  public void insert(AppBlockListSHA256Hashes appBlockListHash) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAppBlockListSHA256Hashes.insert(appBlockListHash);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Same transaction pattern, writing to the MD5 table.
  @Override
  public void insert(AppBlockListMD5Hashes appBlockListHash) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAppBlockListMD5Hashes.insert(appBlockListHash);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // handle() returns the number of affected rows, which is discarded here; deleting a hash that is
  // not stored is a silent no-op.
  @Override
  public void delete(AppBlockListSHA1Hashes appBlockListHash) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfAppBlockListSHA1Hashes.handle(appBlockListHash);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes from the SHA-256 table by hash, inside its own transaction.
  @Override
  public void delete(AppBlockListSHA256Hashes appBlockListHash) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfAppBlockListSHA256Hashes.handle(appBlockListHash);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes from the MD5 table by hash, inside its own transaction.
  @Override
  public void delete(AppBlockListMD5Hashes appBlockListHash) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfAppBlockListMD5Hashes.handle(appBlockListHash);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // If no row has the entity's hash, zero rows change and no error is raised.
  @Override
  public void update(AppBlockListSHA1Hashes appBlockListHash) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfAppBlockListSHA1Hashes.handle(appBlockListHash);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Updates the SHA-256 row keyed by the entity's own hash.
  @Override
  public void update(AppBlockListSHA256Hashes appBlockListHash) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfAppBlockListSHA256Hashes.handle(appBlockListHash);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Updates the MD5 row keyed by the entity's own hash.
  @Override
  public void update(AppBlockListMD5Hashes appBlockListHash) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfAppBlockListMD5Hashes.handle(appBlockListHash);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // The inner join yields one name per matching pair of rows. Two AppInfo rows with hash h and one
  // blocklist row h give two entries, and an AppInfo row with a NULL hash never matches.
  @Override
  public List<String> getSHA1Matches() {
    final String _sql = "SELECT AppInfo.Package_Name FROM AppInfo INNER JOIN AppBlockListSHA1Hashes ON AppBlockListSHA1Hashes.SHA1Hash = AppInfo.SHA1Hash";
    // The statement has zero bind arguments; it comes from a shared pool and must be released,
    // which the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The two trailing arguments tell the query not to copy the cursor into memory and give it no
    // cancellation signal.
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      // The list is sized to the row count, so an empty join returns an empty list, never null.
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _item;
        // getString returns null for a NULL Package_Name, so the list can contain nulls.
        _item = _cursor.getString(0);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the pooled statement is released, even when reading throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Same join as getSHA1Matches, on the SHA256Hash columns.
  @Override
  public List<String> getSHA256Matches() {
    final String _sql = "SELECT AppInfo.Package_Name FROM AppInfo INNER JOIN AppBlockListSHA256Hashes ON AppBlockListSHA256Hashes.SHA256Hash = AppInfo.SHA256Hash";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _item;
        _item = _cursor.getString(0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Same join as getSHA1Matches, on the MD5Hash columns.
  @Override
  public List<String> getMD5Matches() {
    final String _sql = "SELECT AppInfo.Package_Name FROM AppInfo INNER JOIN AppBlockListMD5Hashes ON AppBlockListMD5Hashes.MD5Hash = AppInfo.MD5Hash";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _item;
        _item = _cursor.getString(0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public boolean sha1MatchExist(String sha1Hash) {
    // EXISTS returns a single row holding 0 or 1. SQLite resolves identifiers case-insensitively,
    // so the lowercase table and column names match the tables written above.
    final String _sql = "SELECT EXISTS(SELECT * FROM appBlockListSHA1Hashes WHERE sha1Hash = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null argument binds NULL, which never equals anything, so the result is false.
    if (sha1Hash == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sha1Hash);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      final boolean _result;
      // EXISTS always produces one row, so the else branch is only a fallback. When the hash is
      // stored, the row holds 1 and the method returns true; otherwise it holds 0 and returns
      // false.
      if(_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public boolean sha256MatchExist(String sha256Hash) {
    // Same single-row EXISTS check against the SHA-256 table.
    final String _sql = "SELECT EXISTS(SELECT * FROM appBlockListSHA256Hashes WHERE sha256Hash = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (sha256Hash == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sha256Hash);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      final boolean _result;
      if(_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public boolean md5MatchExist(String md5Hash) {
    // Same single-row EXISTS check against the MD5 table.
    final String _sql = "SELECT EXISTS(SELECT * FROM appBlockListMD5Hashes WHERE md5Hash = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (md5Hash == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, md5Hash);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      final boolean _result;
      if(_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      // The pooled statement is returned after the cursor is closed, whatever the result.
      _statement.release();
    }
  }
}
