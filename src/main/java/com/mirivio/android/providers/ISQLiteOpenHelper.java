/*
 * Minimal SQLite helper contract: writable handle, schema creation, closing.
 */
package com.mirivio.android.providers;

import android.database.sqlite.SQLiteDatabase;

public interface ISQLiteOpenHelper {

	SQLiteDatabase getWritableDatabase();

	void onCreate(SQLiteDatabase db);

	void close();
}
