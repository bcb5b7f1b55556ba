package com.velnenor.sonyselect.api.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SQLite database behind {@link SonySelectProvider}: channels, lists, items and the two maps
 * that order lists in channels and items in lists. Deleting a list or a channel deletes its map
 * rows.
 */
class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "sonyselect.db";

    private static final int DATABASE_VERSION = 1;

    DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE channel (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, etag TEXT,"
                + " name TEXT)");
        db.execSQL("CREATE TABLE list (_id INTEGER PRIMARY KEY AUTOINCREMENT, etag TEXT, key TEXT,"
                + " last_sync INTEGER, max_age INTEGER, tracking_name TEXT, status TEXT, types TEXT,"
                + " title TEXT)");
        db.execSQL("CREATE TABLE item (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, content TEXT)");
        db.execSQL("CREATE TABLE itemlistmap (list_id INTEGER REFERENCES list(_id) ON DELETE CASCADE,"
                + " item_id INTEGER, display_order INTEGER)");
        // Column order channel_id, list_id, display_order: the provider fills it with INSERT ... SELECT.
        db.execSQL("CREATE TABLE listchannelmap (channel_id INTEGER REFERENCES channel(_id) ON DELETE CASCADE,"
                + " list_id INTEGER REFERENCES list(_id) ON DELETE CASCADE, display_order INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        reset(db);
    }

    /** Drops every table and makes them anew, empty. */
    void reset(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS itemlistmap");
        db.execSQL("DROP TABLE IF EXISTS listchannelmap");
        db.execSQL("DROP TABLE IF EXISTS item");
        db.execSQL("DROP TABLE IF EXISTS list");
        db.execSQL("DROP TABLE IF EXISTS channel");
        onCreate(db);
    }
}
