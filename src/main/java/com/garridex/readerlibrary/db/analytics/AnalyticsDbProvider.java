/*
 * Keeps analytics events and test configurations in two SQLite tables, Events and Tests, opened
 * through the helper obtained from AnalyticsOpenHelper.getInstance. Events are written as Id/Event
 * text rows, read back as raw Event strings without their ids, and deleted in batches by id. Test
 * configurations are saved in one transaction, looked up by id, listed, or wiped by dropping and
 * recreating the table. Each read closes its cursor in a finally block, even when reading throws.
 */
package com.garridex.readerlibrary.db.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garridex.readerlibrary.analytics.IAnalyticsDbProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AnalyticsDbProvider implements IAnalyticsDbProvider {
    private AnalyticsOpenHelper helper;

    public AnalyticsDbProvider(Context context) {
        this.helper = AnalyticsOpenHelper.getInstance(context);
    }

    @Override
    public List<String> getAnalyticsEvents() {
        SQLiteDatabase db = helper.getReadableDatabase();
        // With no selection or ordering, every row is returned in whatever order SQLite yields.
        // Only the Event column is read.
        Cursor c = db.query("Events", new String[] {"Event"}, null, null, null, null, null);
        try {
            List<String> result = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                result.add(c.getString(0));
            }
            return result;
        } finally {
            c.close();
        }
    }

    @Override
    public void saveAnalyticsEvent(String id, String data) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("Id", id);
        values.put("Event", data);
        // This runs INSERT OR REPLACE, so a row that conflicts on a unique constraint is replaced
        // rather than added. A failure throws SQLException instead of returning -1.
        db.replaceOrThrow("Events", null, values);
    }

    @Override
    public void deleteAnalyticsEvents(List<String> ids) {
        // Returning early on null or empty input also avoids building "Id IN ()", which is not
        // valid SQL.
        if (ids == null || ids.isEmpty()) {
            return;
        }

        // This builds one bound placeholder per id. For example, three ids give "Id IN (?,?,?)",
        // bound in order to the ids array.
        StringBuilder questionMarks = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) {
                questionMarks.append(',');
            }
            questionMarks.append('?');
        }

        SQLiteDatabase db = helper.getWritableDatabase();
        String whereQuery = "Id IN (" + questionMarks.toString() + ")";
        db.delete("Events", whereQuery, ids.toArray(new String[0]));
    }

    @Override
    public String getTestConfiguration(String test) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // Only the first matching row is used, and null is returned when no row has that id.
        Cursor c = db.query("Tests", new String[] {"Test"}, "Id = ?", new String[] {test}, null, null, null, null);
        try {
            if (c.moveToFirst()) {
                return c.getString(0);
            } else {
                return null;
            }
        } finally {
            c.close();
        }
    }

    @Override
    public void clearTestConfigurations() {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            // DROP TABLE has no IF EXISTS, so it throws when Tests is absent, and the transaction
            // then ends without being marked successful. The recreated table has no key on Id, so
            // later replaceOrThrow calls insert duplicate ids instead of replacing them.
            db.execSQL("DROP TABLE Tests");
            db.execSQL("CREATE TABLE Tests (Id TEXT,Test TEXT);");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void saveTestConfigurations(Map<String, String> tests) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // All entries commit together. If any replaceOrThrow throws, setTransactionSuccessful is
        // skipped and endTransaction rolls back every row written in this call.
        db.beginTransaction();
        try {
            for (Map.Entry<String, String> test : tests.entrySet()) {
                ContentValues values = new ContentValues();
                values.put("Id", test.getKey());
                values.put("Test", test.getValue());
                db.replaceOrThrow("Tests", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public List<String> getTestConfigurations() {
        SQLiteDatabase db = helper.getReadableDatabase();
        // This returns only the Test values of all rows, not the ids they were stored under.
        final Cursor c = db.query("Tests", new String[] {"Test"}, null, null, null, null, null, null);
        try {
            List<String> result = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                result.add(c.getString(0));
            }
            return result;
        } finally {
            c.close();
        }
    }
}
