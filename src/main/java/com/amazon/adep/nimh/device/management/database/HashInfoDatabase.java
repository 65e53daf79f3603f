package com.amazon.adep.nimh.device.management.database;

import android.content.Context;

import androidx.room.i;
import androidx.room.j;

public abstract class HashInfoDatabase extends j {

    public abstract HashInfoDao hashInfoDao();
    public abstract AppInfoDao appInfoDao();

    private static HashInfoDatabase hashInfoDatabase = null;

    /**
     * The instance is created on the first call and kept in a static field. Later calls ignore
     * their context and return that same instance.
     */
    public static HashInfoDatabase getInstance(Context context) {
        if (hashInfoDatabase == null) {
            hashInfoDatabase = (HashInfoDatabase) i.a(
                    context.getApplicationContext(),
                    HashInfoDatabase.class,
                    "com.amazon.adep.nimh.database")
                    .b();
        }
        return hashInfoDatabase;
    }

}
