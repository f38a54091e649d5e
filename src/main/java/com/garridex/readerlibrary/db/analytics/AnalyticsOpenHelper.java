/*
 * Opens the analytics SQLite database through one helper shared across the process. The database
 * holds an Events table keyed by id and a Tests table.
 */
package com.garridex.readerlibrary.db.analytics;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AnalyticsOpenHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "analytics.db";
    private static final int DATABASE_VERSION = 1;

    private static AnalyticsOpenHelper sInstance;

    /**
     * Synchronized, and built on the application context, so every caller gets the same helper and
     * no caller's own context is kept.
     */
    public static synchronized AnalyticsOpenHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AnalyticsOpenHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private AnalyticsOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Events (Id TEXT PRIMARY KEY,Event TEXT);");
        // Tests has no primary key, so saving the same Id twice leaves two rows.
        db.execSQL("CREATE TABLE Tests (Id TEXT,Test TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
