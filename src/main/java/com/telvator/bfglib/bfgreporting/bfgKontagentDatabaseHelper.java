/*
 * Opens a single SQLite database that holds queued event URLs in one table of url, uuid and date
 * text columns. A uuid is unique, and a new row with an existing uuid replaces the old one.
 * SQLiteOpenHelper calls onCreate the first time the database is opened, and the schema is at
 * version 1.
 */
package com.telvator.bfglib.bfgreporting;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class bfgKontagentDatabaseHelper extends SQLiteOpenHelper {
    private static bfgKontagentDatabaseHelper sInstance = null;
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "kontagentQueue.db";

    /**
     * BaseColumns supplies _ID, which matches the "_id" primary key in the create statement.
     */
    public static class bfgKontagentEntry implements BaseColumns {
        public static final String TABLE_NAME = "bfgKontagent";
        public static final String COLUMN_NAME_URL = "url";
        public static final String COLUMN_NAME_UUID = "uuid";
        public static final String COLUMN_NAME_DATE = "date";
    }

    /**
     * ON CONFLICT REPLACE means inserting a row with an existing uuid deletes the old row and
     * stores the new one.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE "
                    + bfgKontagentEntry.TABLE_NAME
                    + " (_id INTEGER PRIMARY KEY,"
                    + bfgKontagentEntry.COLUMN_NAME_URL
                    + " TEXT,"
                    + bfgKontagentEntry.COLUMN_NAME_UUID
                    + " TEXT,"
                    + bfgKontagentEntry.COLUMN_NAME_DATE
                    + " TEXT,"
                    + " UNIQUE ("
                    + bfgKontagentEntry.COLUMN_NAME_UUID
                    + ") ON CONFLICT REPLACE"
                    + ");";

    /**
     * Holds the application context, so the singleton keeps no reference to an activity.
     */
    public static synchronized bfgKontagentDatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new bfgKontagentDatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private bfgKontagentDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    /**
     * Does nothing, so raising DATABASE_VERSION alone leaves the existing table unchanged.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
