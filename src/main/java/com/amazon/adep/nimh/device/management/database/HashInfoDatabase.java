/*
 * A Room database exposing the hash and app-info DAOs, opened lazily as one shared instance.
 */
package com.amazon.adep.nimh.device.management.database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

public abstract class HashInfoDatabase extends RoomDatabase {

    public abstract HashInfoDao hashInfoDao();
    public abstract AppInfoDao appInfoDao();

    private static HashInfoDatabase hashInfoDatabase = null;

    public static HashInfoDatabase getInstance(Context context) {
        // The first call builds the database from the application context; later calls return the
        // cached instance and ignore their argument.
        if (hashInfoDatabase == null) {
            hashInfoDatabase = Room.databaseBuilder(
                    context.getApplicationContext(),
                    HashInfoDatabase.class,
                    "com.amazon.adep.nimh.database")
                    .build();
        }
        return hashInfoDatabase;
    }

}
