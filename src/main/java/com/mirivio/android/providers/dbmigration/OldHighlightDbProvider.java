/*
 * Wraps the OldHighlights table for the migration: it reads every row as JSON in sorted order,
 * deletes rows for a volume or a single chapter, checks whether rows remain, and drops the table.
 */
package com.mirivio.android.providers.dbmigration;

import android.content.Context;

import com.mirivio.android.providers.DbProviderImpl;
import com.mirivio.android.providers.content.ContentDbProvider;

import org.json.JSONArray;

public class OldHighlightDbProvider extends ContentDbProvider {

    protected OldHighlightDbProvider(Context ctx) {
        super(ctx);
    }

    public JSONArray getOldHighlights() {
        // The ordering groups rows by volume and chapter and keeps each chapter's highlights in
        // creation order.
        return getTableAsJSON("OldHighlights", "ContentID, ChapterNumber, DateCreated ASC");
    }

    public void deleteOldHighlights() {
        // Drops the whole table rather than deleting rows. The migrator calls this only after
        // isOldHighlightsEmpty reports that no rows remain.
        dropTable("OldHighlights");
    }

    public void deleteOldHighlights(final String ContentID) {
        new DbProviderImpl.Querier<Void>().tryQuery(outCursor -> {
            getDb().delete("OldHighlights", "ContentID = ?", new String[]{ContentID});
            return null;
        });
    }

    public void deleteOldHighlights(final String ContentID, final int chapterNumber) {
        new DbProviderImpl.Querier<Void>().tryQuery(outCursor -> {
            getDb().delete("OldHighlights",
                    "ContentID = ? AND ChapterNumber = ?",
                    new String[]{ContentID, String.valueOf(chapterNumber)});
            return null;
        });
    }

    public boolean isOldHighlightsEmpty() {
        return new DbProviderImpl.Querier<Boolean>().tryQuery(outCursor -> {
            // COUNT(*) always yields exactly one row, so moveToFirst followed by getInt(0) reads
            // the count even when the table is empty.
            outCursor.cursor = getDb().rawQuery("SELECT COUNT(*) FROM OldHighlights", new String[] {});
            outCursor.cursor.moveToFirst();
            int result = outCursor.cursor.getInt(0);
            return result == 0;
        });
    }
}
