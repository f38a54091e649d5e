/*
 * Stores a user's reading stats in the Countable_Metric table and their reading dates in the
 * Reading_Days table. Stat reads assemble a select clause, a WHERE clause from the non-null
 * filters and an optional ORDER BY with LIMIT, then run it through Querier and map each row to a
 * Stat. Writes turn IStat values into ContentValues and pass them to updateRecords.
 * markStatsAsSynched first reads the stored row, so its totals are kept while only the synced
 * columns take the sent values.
 */
package com.mirivio.android.readinglife.statsengine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.providers.DbProviderImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StatsDbProvider extends DbProviderImpl
{
    public StatsDbProvider(Context ctx)
    {
        super(ctx);
    }

    /**
     * Gets the stored stat for the specified StatType, content and user.
     *
     * @return the first matching stat ordered by total count, or null if there is none
     */
    public Stat getMaxStat(StatType stat, ContentType contentType, String contentId, String userId)
    {
        return getStat(stat, contentType, contentId, userId, false);
    }

    public Stat getAggregateStat(StatType stat, ContentType contentType, String userId)
    {
        // With a null content ID the WHERE clause spans all of the user's content of this type,
        // and the aggregate select sums those rows into one.
        return getStat(stat, contentType, null, userId, true);
    }

    private Stat getStat(StatType stat, ContentType contentType, String contentId, String userId, boolean aggregate)
    {
        // LIMIT 1 keeps a single row; in the aggregate case the SUM, MIN and MAX columns have
        // already collapsed the matches into one row.
        List<Stat> result = getStats(getSelectClause(aggregate, stat, contentType)
                                            + getWhereClause(stat, contentType, contentId, false, userId)
                                            + getOrderByClause("TotalCount", 1));
        // A null list and an empty list both give null.
        return result != null && result.size() > 0 ? result.get(0) : null;
    }

    /**
     * Gets the stats matching the given filters. When needSync is set, only stats that have not
     * yet been sent to the server and whose type has an event id are returned.
     *
     * @return the matching stats
     */
    public List<Stat> getStats(StatType statType, ContentType contentType, String contentId, boolean needSync, String userId)
    {
        List<Stat> stats = getStats(getSelectClause(false, statType, contentType)
                                                + getWhereClause(statType, contentType, contentId, needSync, userId));

        if(needSync)
        {
            HashSet<Stat> statsToRemove = new HashSet<Stat>();
            for(Stat stat: stats)
            {
                // The event id is a Java property and not a column, so these stats can only be
                // dropped after the query; stats whose event id is -1 are never returned when
                // needSync is set.
                if(stat.getStatType().getEventId() == -1)
                {
                    statsToRemove.add(stat);
                }
            }
            stats.removeAll(statsToRemove);
        }
        return stats;
    }

    int getNumStats(StatType type, ContentType contentType, String userId) {
        String query = String.format("SELECT COUNT(*) AS %s FROM %s ", "RecordCount", "Countable_Metric")
                + getWhereClause(type, contentType, null, false, userId);
        Integer result = new Querier<Integer>().tryQuery(c -> {
            c.cursor = getDb().rawQuery(query, null);
            c.cursor.moveToFirst();
            return !c.cursor.isAfterLast() ? getInt(c.cursor, "RecordCount") : 0;
        });
        return result != null ? result : 0;
    }

    // Doubles single quotes so a value can be embedded in a quoted SQL literal.
    private static String escapeQuotes(String value)
    {
        // For example, it's becomes it''s. String.valueOf makes a null value the text null, so a
        // null user ID is matched as that literal.
        return String.valueOf(value).replace("'", "''");
    }

    private String getWhereClause(StatType stat, ContentType contentType, String contentId, boolean needSync, String userId)
    {
        final StringBuilder whereClause = new StringBuilder();
        // UserID is always filtered, so every stat query covers one user; each other filter is
        // added only when it is non-null.
        whereClause.append(String.format(Locale.US, "WHERE %s = '%s' ", "UserID", escapeQuotes(userId)));

        if(stat != null)
        {
            // Enum names are written without escaping because they come from the enum itself, not
            // from stored data.
            whereClause.append(String.format(Locale.US, "AND %s = '%s' ", "Name", stat.name()));
        }

        if(contentType != null)
        {
            whereClause.append(String.format(Locale.US, "AND %s = '%s' ", "ContentType", contentType.name()));
        }

        if(contentId != null)
        {
            whereClause.append(String.format(Locale.US, "AND %s = '%s' ", "ContentID", escapeQuotes(contentId)));
        }

        if(needSync)
        {
            // A row needs syncing when either its count or its elapsed time has grown past the
            // last synced value, for example TotalCount 5 with SynchedCount 3.
            whereClause.append(String.format(Locale.US, "AND ((%s > %s) OR (%s > %s)) ",
                    "TotalCount", "SynchedCount",
                    "TimeLapsed", "SynchedTimeLapsed"));
            // %% in the format gives a literal %, so the clause reads NOT LIKE 'S-%' and excludes
            // any content ID that begins with S-.
            whereClause.append(String.format(Locale.US, "AND (%s NOT LIKE '%s%%') ", "ContentID", "S-"));
        }
        return whereClause.toString();
    }

    private String getSelectClause(boolean aggregate, StatType type, ContentType contentType)
    {
        String columns = "*";
        if (aggregate)
        {
            // The constant columns repeat the requested name and content type on the single result
            // row, and ContentID comes back empty. Counts and times are summed, and the occurrence
            // range runs from the earliest first occurrence to the latest last occurrence. name()
            // is called on type, so the aggregate path needs a non-null StatType.
            columns = String.format(Locale.US, "'%s' as %s, '%s' as %s, '' as %s, SUM(%s) AS %s, SUM(%s) AS %s, SUM(%s) AS %s, SUM(%s) AS %s, MIN(%s) AS %s, MAX(%s) AS %s",
                    type.name(), "Name",
                    ContentType.safeName(contentType), "ContentType",
                    "ContentID",
                    "TotalCount", "TotalCount",
                    "SynchedCount", "SynchedCount",
                    "TimeLapsed", "TimeLapsed",
                    "SynchedTimeLapsed", "SynchedTimeLapsed",
                    "FirstOccurrence", "FirstOccurrence",
                    "LastOccurrence", "LastOccurrence");
        }

        return String.format(Locale.US, "SELECT %s FROM %s ", columns, "Countable_Metric");
    }

    private String getOrderByClause(String columnName, int limit)
    {
        return String.format(Locale.US, "ORDER BY %s LIMIT %d ", columnName, limit);
    }

    private List<Stat> getStats(final String query)
    {
        return new Querier<List<Stat>>().tryQuery(c -> {
            ArrayList<Stat> stats = new ArrayList<Stat>();
        	// The argument array is empty because every value is already embedded in the query
        	// text.
        	c.cursor = getDb().rawQuery(query, new String[]{});
            c.cursor.moveToFirst();
            while(!c.cursor.isAfterLast())
            {

                final String name = getString(c.cursor, "Name");
                // Rows whose Name does not map to a StatType are skipped, so one unknown name does
                // not fail the whole read.
                StatType type = StatType.safeValueOf(name);
                if(type != null) {
                    Stat output = new Stat(
                            name,
                            getContentType(c.cursor, "ContentType"),
                            getString(c.cursor, "ContentID"),
                            getLong(c.cursor, "FirstOccurrence"),
                            getLong(c.cursor, "LastOccurrence"),
                            getLong(c.cursor, "TimeLapsed"),
                            getLong(c.cursor, "SynchedTimeLapsed"),
                            getInt(c.cursor, "TotalCount"),
                            getInt(c.cursor, "SynchedCount"));
                    stats.add(output);
                }
                c.cursor.moveToNext();
            }
            return stats;
        });
    }

    protected ContentType getContentType(Cursor cursor, String column) {
        return ContentType.safeValueOf(getString(cursor, column));
    }

    /**
     * Puts the result of a stat in the database.
     *
     * @param stat the stat to save to the database.
     */
    public void putStat(IStat stat, String userId)
    {
        ContentValues values = createContentValues(userId, stat);

        ArrayList<ContentValues> list = new ArrayList<ContentValues>();
        list.add(values);
        // The row is wrapped in a one-element list because updateRecords takes a list of rows.
        updateRecords("Countable_Metric", list);
    }

    /**
     * Marks the specified stats as having been sent to the server.
     *
     * @param stats the stats to mark as sent.
     */
    public void markStatsAsSynched(List<Stat> stats, String userID)
    {
        ArrayList<ContentValues> values = new ArrayList<ContentValues>();
        for(Stat synchedStat : stats)
        {
            // The stored row is looked up by the same type, content and user so that its current
            // totals are kept.
            Stat existingStat = getMaxStat(synchedStat.getStatType(), synchedStat.getContentType(), synchedStat.getContentID(), userID);
            ContentValues currentValue;
            if (existingStat != null)
            {
                // a stored stat exists, so mark that one as synced
                currentValue = createContentValues(userID, existingStat);
            }
            else
            {
                // add the just-synced stat info
                currentValue = createContentValues(userID, synchedStat);
            }
            // The synced columns take the sent values rather than the stored ones, so a stat that
            // grew after sending still needs sync: a stored TotalCount of 7 against a sent 5
            // leaves 7 > 5.
            currentValue.put("SynchedTimeLapsed", synchedStat.getTimeElapsed());
            currentValue.put("SynchedCount", synchedStat.getTotalCount());

            values.add(currentValue);
        }
        // All rows are written in one updateRecords call after the loop.
        updateRecords("Countable_Metric", values);
    }

    public List<? extends Map<String,String>> getCountableMetrics(List<String> columnNames)
    {
        // Returns the raw table rows for the requested columns, ordered by LastOccurrence.
        return this.debugGetTableData("Countable_Metric", columnNames, "LastOccurrence");
    }


    /**
     * Returns the dates the user read within the last numDaysAgo days, newest first,
     * optionally restricted to a content type.
     *
     * @return the reading day dates, newest first
     */
    public List<Long> getAllReadingDayDates(int numDaysAgo, String userID, ContentType contentType)
    {
        // For example, numDaysAgo 7 starts the window 604,800,000 ms before the standard date.
        long earliestDate = DateUtil.getStandardDate() - (DateUtil.MILLISECONDS_IN_DAY * numDaysAgo);
        String contentTypeClause = "";
        if (contentType != null)
        {
            // The clause uses a placeholder, so the content type must be added to argList last to
            // match its position in the query.
            contentTypeClause = "AND ContentType = ?";
        }
        // The >= comparison includes a date equal to the window start, and DESC puts the newest
        // date first.
        String query = String.format(Locale.US, "SELECT %s FROM %s WHERE %s = ? AND %s >= ? %s ORDER BY %s DESC",
                                     "DateRead",
                                     "Reading_Days",
                                     "UserID",
                                     "DateRead", contentTypeClause,
                                     "DateRead");
        List<String> argList = new ArrayList<String>();
        argList.add(userID);
        argList.add(Long.toString(earliestDate));
        if (contentType != null)
        {
            argList.add(contentType.name());
        }
        final String[] args = argList.toArray(new String[argList.size()]);
        return new Querier<List<Long>>().tryQuery(c -> {
            c.cursor = getDb().rawQuery(query, args);
            ArrayList<Long> readingDayDates = new ArrayList<Long>();
            // moveToNext starts from the position before the first row and visits every row; a
            // result with no rows gives an empty list.
            while(c.cursor.moveToNext())
            {
                // Index 0 is DateRead, the only selected column.
                readingDayDates.add(c.cursor.getLong(0));
            }
            return readingDayDates;
        });
    }

    /**
     * Returns the days the user spent reading, grouped by content ID.
     *
     * @param needsSync - whether to only read entries that need syncing, or all entries
     * @return one ReadingDays entry per content ID with the days that user spent reading it.
     */
    public Collection<ReadingDays> getReadingDayDatesByContentId(boolean needsSync, boolean includeSideloaded, String userId)
    {
        String needsSyncClause = "";
        if (needsSync)
        {
            // Keeps rows whose Synched flag is 0; a NULL flag is also left out, because NOT NULL
            // is not true in SQL.
            needsSyncClause = String.format(Locale.US, "AND NOT %s", "Synched");
        }

        String includeSideloadedClause = "";
        if(!includeSideloaded)
        {
            includeSideloadedClause = String.format(Locale.US, "AND %s NOT LIKE '%s%%'", "ContentID", "S-");
        }

        // Clauses that are not needed are empty strings, which leave only extra spaces, so the
        // query stays valid with any mix of flags.
        String query = String.format(Locale.US, "SELECT * FROM %s WHERE %s = ? %s %s",
                                     "Reading_Days",
                                     "UserID",
                                     needsSyncClause,
                                     includeSideloadedClause);
        return new Querier<Collection<ReadingDays>>().tryQuery(c -> {
            c.cursor = getDb().rawQuery(query, new String[]{userId});
            HashMap<String, ReadingDays> datesByContentId = new HashMap<String, ReadingDays>();
            while(c.cursor.moveToNext())
            {
                final String contentId = getString(c.cursor, "ContentID");
                final ContentType contentType = getContentType(c.cursor, "ContentType");
                // Rows are grouped by content ID, and each group keeps the content type of its
                // first row.
                ReadingDays dates = datesByContentId.get(contentId);
                if (dates == null)
                {
                    dates = new ReadingDays(contentId, contentType);
                    datesByContentId.put(contentId, dates);
                }
                final long date = getLong(c.cursor, "DateRead");
                dates.addDate(date);
            }
            // These are the HashMap's values, so the order of the groups is not specified.
            return datesByContentId.values();
        });
    }

    public void updateReadingDays(List<ContentValues> values)
    {
        updateRecords("Reading_Days", values);
    }

    public void updateCountableMetric(List<ContentValues> values)
    {
        updateRecords("Countable_Metric", values);
    }

    public ContentValues createContentValues(String userId, IStat stat)
    {
        // Copies every IStat field into the column layout that putStat and markStatsAsSynched
        // write.
        return createContentValues(userId, stat.getName(), stat.getContentType(), stat.getContentID(), stat.getFirstOccurrence(),
                stat.getLastOccurrence(), stat.getTimeElapsed(), stat.getSynchedTimeElapsed(), stat.getTotalCount(), stat.getSynchedCount());
    }

    private ContentValues createContentValues(String userId, String name, ContentType contentType, String contentId, long firstOccurrence, long lastOccurrence, long timeElapsed, long synchedTime, int totalCount, int synchedCount)
    {
        ContentValues values = new ContentValues();
        // The keys match the column names that getStats reads back, so a saved row maps back into
        // a Stat.
        values.put("UserID", userId);
        values.put("Name", name);
        values.put("ContentType", ContentType.safeName(contentType));
        values.put("ContentID", contentId);
        values.put("FirstOccurrence", firstOccurrence);
        values.put("LastOccurrence", lastOccurrence);
        values.put("TimeLapsed", timeElapsed);
        values.put("SynchedTimeLapsed", synchedTime);
        values.put("TotalCount", totalCount);
        values.put("SynchedCount", synchedCount);
        return values;
    }
}
