/*
 * Defines the SQLite database behind the app-hash lookups, with four tables. Three blocklist
 * tables are each keyed by one hash string (SHA-1, SHA-256 or MD5) and also hold a package name
 * and a blocklist version. The AppInfo table is keyed by package name and holds install and update
 * times, a version code and the same three hashes. createOpenHelper gives RoomOpenHelper a
 * delegate that creates, drops and checks these tables for schema version 2, and onOpen stores the
 * opened database and starts the invalidation tracker, which watches the same four table names.
 * Both DAOs are built lazily, once per database instance, and share it; clearAllTables empties all
 * four tables in one transaction, then checkpoints and vacuums the file.
 */
package com.amazon.adep.nimh.device.management.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class HashInfoDatabase_Impl extends HashInfoDatabase {
  /**
   * Set on the first hashInfoDao() call; volatile so the unlocked first read in the double-checked
   * locking sees a fully built instance.
   */
  private volatile HashInfoDao _hashInfoDao;

  /**
   * Same lazy, volatile pattern as above, filled by appInfoDao().
   */
  private volatile AppInfoDao _appInfoDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 2 is the schema version RoomOpenHelper compares with the file's version to decide
    // between create and migrate; the first string after the delegate is the identity hash it
    // compares with the row stored in room_master_table, and the second is the legacy hash it also
    // accepts.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Each blocklist table makes its hash the NOT NULL primary key, so a hash appears at most
        // once; PackageName and BlockListVersion may be null, and IF NOT EXISTS makes a repeated
        // create harmless.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AppBlockListSHA1Hashes` (`SHA1Hash` TEXT NOT NULL, `PackageName` TEXT, `BlockListVersion` TEXT, PRIMARY KEY(`SHA1Hash`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AppBlockListSHA256Hashes` (`SHA256Hash` TEXT NOT NULL, `PackageName` TEXT, `BlockListVersion` TEXT, PRIMARY KEY(`SHA256Hash`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AppBlockListMD5Hashes` (`MD5Hash` TEXT NOT NULL, `PackageName` TEXT, `BlockListVersion` TEXT, PRIMARY KEY(`MD5Hash`))");
        // One row per package; every column except Package_Name is nullable TEXT, including the
        // times and version code.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AppInfo` (`Package_Name` TEXT NOT NULL, `First_Install_Time` TEXT, `Last_Update_Time` TEXT, `Version_Code` TEXT, `SHA256Hash` TEXT, `SHA1Hash` TEXT, `MD5Hash` TEXT, PRIMARY KEY(`Package_Name`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This stored value must stay equal to the identity hash passed to RoomOpenHelper below,
        // or opening fails; INSERT OR REPLACE keeps a single row.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'cfef8962651fbad339acf18fccf6c0ad')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the four entity tables are dropped, and room_master_table stays; registered
        // callbacks are then told about the destructive migration.
        _db.execSQL("DROP TABLE IF EXISTS `AppBlockListSHA1Hashes`");
        _db.execSQL("DROP TABLE IF EXISTS `AppBlockListSHA256Hashes`");
        _db.execSQL("DROP TABLE IF EXISTS `AppBlockListMD5Hashes`");
        _db.execSQL("DROP TABLE IF EXISTS `AppInfo`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Runs after createAllTables on a fresh file; the null check covers the case where no
        // callback list was given.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored and the tracker set up before user callbacks run, so callbacks
        // that query through this instance find it ready.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes FTS sync triggers before migration steps run; none of the tables declared here
        // are FTS tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Nothing runs after migrations.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // For each table, the expected layout is built and compared with TableInfo.read from the
        // file. Column arguments are name, type, notNull, primary-key position (1 = first key
        // column, 0 = not in the key) and default, so SHA1Hash is TEXT, non-null, sole key.
        final HashMap<String, TableInfo.Column> _columnsAppBlockListSHA1Hashes = new HashMap<String, TableInfo.Column>(3);
        _columnsAppBlockListSHA1Hashes.put("SHA1Hash", new TableInfo.Column("SHA1Hash", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppBlockListSHA1Hashes.put("PackageName", new TableInfo.Column("PackageName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppBlockListSHA1Hashes.put("BlockListVersion", new TableInfo.Column("BlockListVersion", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAppBlockListSHA1Hashes = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAppBlockListSHA1Hashes = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAppBlockListSHA1Hashes = new TableInfo("AppBlockListSHA1Hashes", _columnsAppBlockListSHA1Hashes, _foreignKeysAppBlockListSHA1Hashes, _indicesAppBlockListSHA1Hashes);
        final TableInfo _existingAppBlockListSHA1Hashes = TableInfo.read(_db, "AppBlockListSHA1Hashes");
        // Any difference in columns, types, nullability or key position fails here, and the first
        // failing table ends validation with both layouts in the message.
        if (! _infoAppBlockListSHA1Hashes.equals(_existingAppBlockListSHA1Hashes)) {
          return new RoomOpenHelper.ValidationResult(false, "AppBlockListSHA1Hashes(com.amazon.adep.nimh.device.management.database.AppBlockListSHA1Hashes).\n"
                  + " Expected:\n" + _infoAppBlockListSHA1Hashes + "\n"
                  + " Found:\n" + _existingAppBlockListSHA1Hashes);
        }
        final HashMap<String, TableInfo.Column> _columnsAppBlockListSHA256Hashes = new HashMap<String, TableInfo.Column>(3);
        _columnsAppBlockListSHA256Hashes.put("SHA256Hash", new TableInfo.Column("SHA256Hash", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppBlockListSHA256Hashes.put("PackageName", new TableInfo.Column("PackageName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppBlockListSHA256Hashes.put("BlockListVersion", new TableInfo.Column("BlockListVersion", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAppBlockListSHA256Hashes = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAppBlockListSHA256Hashes = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAppBlockListSHA256Hashes = new TableInfo("AppBlockListSHA256Hashes", _columnsAppBlockListSHA256Hashes, _foreignKeysAppBlockListSHA256Hashes, _indicesAppBlockListSHA256Hashes);
        final TableInfo _existingAppBlockListSHA256Hashes = TableInfo.read(_db, "AppBlockListSHA256Hashes");
        if (! _infoAppBlockListSHA256Hashes.equals(_existingAppBlockListSHA256Hashes)) {
          return new RoomOpenHelper.ValidationResult(false, "AppBlockListSHA256Hashes(com.amazon.adep.nimh.device.management.database.AppBlockListSHA256Hashes).\n"
                  + " Expected:\n" + _infoAppBlockListSHA256Hashes + "\n"
                  + " Found:\n" + _existingAppBlockListSHA256Hashes);
        }
        final HashMap<String, TableInfo.Column> _columnsAppBlockListMD5Hashes = new HashMap<String, TableInfo.Column>(3);
        _columnsAppBlockListMD5Hashes.put("MD5Hash", new TableInfo.Column("MD5Hash", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppBlockListMD5Hashes.put("PackageName", new TableInfo.Column("PackageName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppBlockListMD5Hashes.put("BlockListVersion", new TableInfo.Column("BlockListVersion", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAppBlockListMD5Hashes = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAppBlockListMD5Hashes = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAppBlockListMD5Hashes = new TableInfo("AppBlockListMD5Hashes", _columnsAppBlockListMD5Hashes, _foreignKeysAppBlockListMD5Hashes, _indicesAppBlockListMD5Hashes);
        final TableInfo _existingAppBlockListMD5Hashes = TableInfo.read(_db, "AppBlockListMD5Hashes");
        if (! _infoAppBlockListMD5Hashes.equals(_existingAppBlockListMD5Hashes)) {
          return new RoomOpenHelper.ValidationResult(false, "AppBlockListMD5Hashes(com.amazon.adep.nimh.device.management.database.AppBlockListMD5Hashes).\n"
                  + " Expected:\n" + _infoAppBlockListMD5Hashes + "\n"
                  + " Found:\n" + _existingAppBlockListMD5Hashes);
        }
        // Sized for AppInfo's seven columns; only Package_Name has key position 1.
        final HashMap<String, TableInfo.Column> _columnsAppInfo = new HashMap<String, TableInfo.Column>(7);
        _columnsAppInfo.put("Package_Name", new TableInfo.Column("Package_Name", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("First_Install_Time", new TableInfo.Column("First_Install_Time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("Last_Update_Time", new TableInfo.Column("Last_Update_Time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("Version_Code", new TableInfo.Column("Version_Code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("SHA256Hash", new TableInfo.Column("SHA256Hash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("SHA1Hash", new TableInfo.Column("SHA1Hash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("MD5Hash", new TableInfo.Column("MD5Hash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAppInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAppInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAppInfo = new TableInfo("AppInfo", _columnsAppInfo, _foreignKeysAppInfo, _indicesAppInfo);
        final TableInfo _existingAppInfo = TableInfo.read(_db, "AppInfo");
        if (! _infoAppInfo.equals(_existingAppInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "AppInfo(com.amazon.adep.nimh.device.management.database.AppInfo).\n"
                  + " Expected:\n" + _infoAppInfo + "\n"
                  + " Found:\n" + _existingAppInfo);
        }
        // Reached only when all four tables match.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "cfef8962651fbad339acf18fccf6c0ad", "bdec11416cb6f0bf6533b1b50afcc153");
    // The helper opens the file lazily, so the delegate callbacks above run on first database
    // access, not here.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables or views, so both maps are empty; the listed names must match
    // the created tables or observers on them never fire.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "AppBlockListSHA1Hashes","AppBlockListSHA256Hashes","AppBlockListMD5Hashes","AppInfo");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, since the deletes and VACUUM below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All four deletes share one transaction, so if a statement throws, endTransaction rolls
      // back and no table is left half cleared.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `AppBlockListSHA1Hashes`");
      _db.execSQL("DELETE FROM `AppBlockListSHA256Hashes`");
      _db.execSQL("DELETE FROM `AppBlockListMD5Hashes`");
      _db.execSQL("DELETE FROM `AppInfo`");
      super.setTransactionSuccessful();
    } finally {
      // After commit or rollback, the WAL checkpoint copies logged pages into the main file so
      // VACUUM can reclaim space. The query is closed at once because only its side effect
      // matters. VACUUM cannot run inside a transaction, so it is skipped when this call is nested
      // in an outer transaction.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public HashInfoDao hashInfoDao() {
    // Fast path without locking once built; the re-check under the lock stops two racing threads
    // from each creating a DAO.
    if (_hashInfoDao != null) {
      return _hashInfoDao;
    } else {
      synchronized(this) {
        if(_hashInfoDao == null) {
          _hashInfoDao = new HashInfoDao_Impl(this);
        }
        return _hashInfoDao;
      }
    }
  }

  @Override
  public AppInfoDao appInfoDao() {
    if (_appInfoDao != null) {
      return _appInfoDao;
    } else {
      synchronized(this) {
        if(_appInfoDao == null) {
          // The DAO gets this database instance, so it shares the open helper and the invalidation
          // tracker.
          _appInfoDao = new AppInfoDao_Impl(this);
        }
        return _appInfoDao;
      }
    }
  }
}
