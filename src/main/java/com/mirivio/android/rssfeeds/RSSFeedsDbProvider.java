package com.mirivio.android.rssfeeds;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.mirivio.android.content.RSSFeedEntry;
import com.mirivio.android.providers.DbProviderImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RSSFeedsDbProvider extends DbProviderImpl {

    public RSSFeedsDbProvider(Context context) {
        super(context);
    }

    /*****************************************
     * public RSS FEEDS methods
     ****************************************/

    /**
     * Returns all the rss feed entries in the database
     *
     * @return the list of rss feed entries present in the database, newest first
     */
    public List<RSSFeedEntry> getRSSFeedEntries() {
        // The SQL is built with a fixed locale rather than the device's.
        final String query = String.format(Locale.US,
                "SELECT * FROM %s ORDER BY %s DESC", "RSS_Feed_Entries", "published");
        return new Querier<List<RSSFeedEntry>>().tryQuery(outCursor -> {
            outCursor.cursor = getDb().rawQuery(query, null);

            List<RSSFeedEntry> entries = new ArrayList<RSSFeedEntry>();

            // An empty table gives an empty list, not null.
            while (outCursor.cursor.moveToNext()) {

                RSSFeedEntry rssFeedEntry = populateRSSFeedEntry(outCursor.cursor);
                entries.add(rssFeedEntry);
            }

            return entries;
        });
    }

    /**
     * Reads the cursor's current row without moving it; the column names must match the
     * RSS_Feed_Entries table.
     */
    private RSSFeedEntry populateRSSFeedEntry(Cursor cursor) {
        RSSFeedEntry entry = new RSSFeedEntry();
        entry.setId(getString(cursor, "id"));
        entry.setPublished(getLong(cursor, "published"));
        entry.setTitle(getString(cursor, "title"));
        entry.setContent(getString(cursor, "content"));
        entry.setLink(getString(cursor, "link"));
        entry.setIsRead(getBoolean(cursor, "isRead"));
        entry.setCategory(getString(cursor, "category"));
        return entry;
    }

    /**
     * Stores the given entries, replacing those with the same id.
     */
    public void updateRSSFeedEntries(List<ContentValues> entries) {
        updateRecords("RSS_Feed_Entries", entries);
    }

    /**
     * Deletes all the rss feed entries present in the db
     */
    public void deleteAllRSSFeedEntries() {
        new Querier<>().tryQuery(outCursor -> {
            // A null where clause removes every row.
            getDb().delete("RSS_Feed_Entries", null, null);
            return null;
        });
    }

    /**
     * Updates the rss feed entry attached to this entry id
     *
     * @param entryId the entry id
     * @param values  the list of values to update
     */
    public void updateRSSFeedEntryValues(final String entryId, final ContentValues values) {
        new Querier<>().tryQuery(outCursor -> {
            // Only rows whose id equals entryId are changed; if none match, nothing happens.
            getDb().update("RSS_Feed_Entries", values, "id = ?", new String[]{entryId});
            return null;
        });
    }

    /**
     * Get the number of items published after a certain time
     * @param since the time to count from
     * @return the number of entries published after {@code since}
     */
    public int getCountSince(long since) {
        // The comparison is strict, so entries published exactly at since are not counted.
        final String query = "SELECT COUNT(*) FROM RSS_Feed_Entries WHERE published > " + since;

        return new Querier<Integer>().tryQuery(outCursor -> {
            outCursor.cursor = getDb().rawQuery(query, null);
            int totalCount = 0;
            // Without a result row the count stays 0.
            if (outCursor.cursor.moveToFirst()) {
                totalCount = outCursor.cursor.getInt(0);
            }
            return totalCount;
        });

    }
    
    public long getMostRecentPublish() {
        // Only the newest published time is needed, so the query stops after one row.
        final String query = "SELECT published FROM RSS_Feed_Entries ORDER BY published DESC LIMIT 1";

        return new Querier<Long>().tryQuery(outCursor -> {
            outCursor.cursor = getDb().rawQuery(query, null);
            if (outCursor.cursor.moveToFirst()) {
                return outCursor.cursor.getLong(0);
            }
            // An empty table gives 0, not an error.
            return 0L;
        });
    }

    /**
     * Returns the rss feed entry attached to the entry id
     *
     * @param entryId the entry id
     * @return the rss feed entry
     */
    public RSSFeedEntry getRSSFeedEntry(final String entryId) {
        final String query = String.format(Locale.US, "SELECT * FROM %s WHERE %s = ?", "RSS_Feed_Entries", "id");

        return new Querier<RSSFeedEntry>().tryQuery(outCursor -> {
            RSSFeedEntry entry = null;
            // entryId is bound as an argument rather than spliced into the SQL.
            outCursor.cursor = getDb().rawQuery(query, new String[]{entryId});
            // Only the first matching row is used; with no match the result is null.
            if (outCursor.cursor.moveToFirst()) {
                entry = populateRSSFeedEntry(outCursor.cursor);
            }

            return entry;
        });
    }

}
