/*
 * Keeps the app's SQLite database "family.db" at schema version 8 and hands out one shared helper
 * for it. The database holds a single table, offline_map.
 */
package com.quavivio.app.family.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "DatabaseHelper";
    public static final int DATABASE_VERSION = 8;

    public static final String OFFLINE_MAP_TABLE_NAME = "offline_map";

    private static final String OFFLINE_MAP_TABLE_CREATE = "CREATE TABLE offline_map (_id INTEGER PRIMARY KEY,_city_id INTEGER,_ratio INTEGER,_city_size INTEGER,_status INTEGER,_city_name TEXT);";

    private static DatabaseHelper single = null;

    /**
     * Synchronized, so threads racing on the first call still share one instance. Only the first
     * caller's context is ever passed to the constructor.
     */
    public static synchronized DatabaseHelper getDatabaseHelper(Context context) {
        if (single == null) {
            single = new DatabaseHelper(context);
        }
        return single;
    }

    private DatabaseHelper(Context context) {
        // name, cursorfactory, version
        super(context, "family.db", null, DATABASE_VERSION);
    }

    /**
     * SQLiteOpenHelper calls this only when the database file has no schema yet.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(OFFLINE_MAP_TABLE_CREATE);
    }

    /**
     * Runs when the stored version is below 8. It drops three older tables and offline_map, then
     * rebuilds offline_map empty, so all saved rows are lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS friends");
        db.execSQL("DROP TABLE IF EXISTS messages");
        db.execSQL("DROP TABLE IF EXISTS comments");
        db.execSQL("DROP TABLE IF EXISTS offline_map");
        onCreate(db);
    }

}
