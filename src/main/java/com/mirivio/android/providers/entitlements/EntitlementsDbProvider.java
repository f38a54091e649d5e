/*
 * Stores and queries entitlement rows in the Readable_Entitlements table, where each row links an
 * EntitlementId to a ProductId (the content id) and carries sync and removal flags. Every public
 * method wraps its database work in a DbQuery run by a Querier, and the lookups read rows back
 * either as single columns or through ContentValues into ReadableEntitlement. Writes go through
 * insertEntitlement, which matches an existing row on either key, and markAsSynced later sets the
 * sent flag on rows that getUnsentEntitlements returned. All callers share the one eagerly created
 * instance.
 */
package com.mirivio.android.providers.entitlements;

import android.content.ContentValues;
import android.database.DatabaseUtils;

import com.mirivio.android.Application;
import com.mirivio.android.helpers.db.Where;
import com.mirivio.android.helpers.db.WhereBuilder;
import com.mirivio.android.helpers.db.WhereBuilderConnector;
import com.mirivio.android.providers.DbProviderImpl;
import com.mirivio.android.providers.api.onestore.enums.ReadableEntitlementAccessibility;
import com.mirivio.android.providers.api.onestore.responses.entitlements.ReadableEntitlement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EntitlementsDbProvider extends DbProviderImpl {

    /**
     * Created when the class loads, so Application.getContext() must already return a context by
     * the first access to this class.
     */
    private static final EntitlementsDbProvider INSTANCE = new EntitlementsDbProvider();

    public static EntitlementsDbProvider getInstance() {
        return INSTANCE;
    }

    private EntitlementsDbProvider() {
        super(Application.getContext());
    }

    /**
     * Runs one upsert through tryQuery without a transaction; saveEntitlements is the batch form.
     */
    public void saveEntitlement(final ReadableEntitlement entitlement) {
        new DbProviderImpl.Querier<Void>().tryQuery(new DbProviderImpl.DbQuery<Void>() {

            @Override
            public Void run(DbProviderImpl.CursorContainer outCursor) {
                insertEntitlement(entitlement);
                return null;
            }
        });
    }

    /**
     * A null or empty collection returns before any database work. Otherwise every upsert runs
     * inside one tryQueryInTransaction call, so the batch shares a single transaction.
     */
    public void saveEntitlements(final Collection<ReadableEntitlement> entitlements) {
        if (entitlements == null || entitlements.isEmpty()) {
            return;
        }

        new DbProviderImpl.Querier<Void>().tryQueryInTransaction(new DbProviderImpl.DbQuery<Void>() {

            @Override
            public Void run(DbProviderImpl.CursorContainer cursor) {
                for (ReadableEntitlement entitlement : entitlements) {
                    insertEntitlement(entitlement);
                }
                return null;
            }
        });
    }

    /**
     * Builds on the batch lookup with a one-element list. It returns whichever map value iterates
     * first, or null when no row has that ProductId.
     */
    public ReadableEntitlement getEntitlementByContentId(String contentId) {
        Map<String, ReadableEntitlement> entitlements = getEntitlementsByContentIds(Collections.singletonList(contentId));
        return entitlements.values().iterator().hasNext() ? entitlements.values().iterator().next() : null;
    }

    /**
     * The null check on the result covers a null return from tryQuery. In that case callers get an
     * empty, unmodifiable map instead of null.
     */
    public Map<String, ReadableEntitlement> getEntitlementsByContentIds(final Collection<String> contentIds) {
        Map<String, ReadableEntitlement> result = new DbProviderImpl.Querier<Map<String, ReadableEntitlement>>().tryQuery(new DbProviderImpl.DbQuery<Map<String, ReadableEntitlement>>() {

            @Override
            public Map<String, ReadableEntitlement> run(DbProviderImpl.CursorContainer outCursor) {
                // The map is sized to the number of requested ids, which is at most one entry per
                // id when keys line up with ProductId.
                Map<String, ReadableEntitlement> readableEntitlements = new HashMap<String, ReadableEntitlement>(contentIds.size());
                Where where = WhereBuilder.create().in("ProductId", contentIds).build();
                outCursor.cursor = query("Readable_Entitlements", where);

                while (outCursor.cursor.moveToNext()) {
                    ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(outCursor.cursor, values);
                    ReadableEntitlement entitlement = ReadableEntitlement.fromContentValues(values);
                    // The key is mRevisionId. insertEntitlement writes ProductId from that same
                    // field, so the keys correspond to the ProductId values that were queried.
                    readableEntitlements.put(entitlement.mRevisionId, entitlement);
                }

                return readableEntitlements;
            }
        });

        return result != null ? result : Collections.<String, ReadableEntitlement>emptyMap();
    }

    /**
     * Unlike the content-id lookup, the tryQuery result is returned as is, with no fallback to an
     * empty map.
     */
    public Map<String, ReadableEntitlement> getEntitlementsByEntitlementIds(final Collection<String> entitlementIds) {
        return new DbProviderImpl.Querier<Map<String, ReadableEntitlement>>().tryQuery(new DbProviderImpl.DbQuery<Map<String, ReadableEntitlement>>() {

            @Override
            public Map<String, ReadableEntitlement> run(DbProviderImpl.CursorContainer outCursor) {
                Where where = WhereBuilder.create().in("EntitlementId", entitlementIds).build();
                outCursor.cursor = query("Readable_Entitlements", where);
                Map<String, ReadableEntitlement> entitlements = new HashMap<String, ReadableEntitlement>();

                while (outCursor.cursor.moveToNext()) {
                    ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(outCursor.cursor, values);
                    ReadableEntitlement entitlement = ReadableEntitlement.fromContentValues(values);
                    // Keyed by mId, the field that insertEntitlement matches against the
                    // EntitlementId column.
                    entitlements.put(entitlement.mId, entitlement);
                }

                return entitlements;
            }
        });
    }

    /**
     * Reads only the EntitlementId column and passes a limit of "1", so SQLite returns at most one
     * row. If no row matches, the method returns null.
     */
    public String getEntitlementId(final String contentId) {
        return new DbProviderImpl.Querier<String>().tryQuery(new DbProviderImpl.DbQuery<String>() {

            @Override
            public String run(DbProviderImpl.CursorContainer outCursor) {
                Where where = WhereBuilder.create().equalsArg("ProductId", contentId).build();
                outCursor.cursor = getDb().query("Readable_Entitlements", new String[] { "EntitlementId" }, where.getWhereClause(), where.getWhereArgs(), null, null, null, "1");
                return outCursor.cursor.moveToNext() ? getString(outCursor.cursor, "EntitlementId") : null;
            }
        });
    }

    /**
     * Returns an empty list for null or empty input without querying. One id is added per matching
     * row, so two rows sharing a ProductId give two entries.
     */
    public Collection<String> getEntitlementIds(final Collection<String> contentIds) {
        if (contentIds == null || contentIds.isEmpty()) {
            return Collections.emptyList();
        }

        Collection<String> result = new DbProviderImpl.Querier<Collection<String>>().tryQuery(new DbProviderImpl.DbQuery<Collection<String>>() {

            @Override
            public Collection<String> run(DbProviderImpl.CursorContainer outCursor) {
                Collection<String> entitlementIds = new ArrayList<String>();
                Where where = WhereBuilder.create().in("ProductId", contentIds).build();
                outCursor.cursor = getDb().query("Readable_Entitlements", new String[] { "EntitlementId" }, where.getWhereClause(), where.getWhereArgs(), null, null, null);

                while (outCursor.cursor.moveToNext()) {
                    entitlementIds.add(getString(outCursor.cursor, "EntitlementId"));
                }

                return entitlementIds;
            }
        });

        return result != null ? result : Collections.<String> emptyList();
    }

    /**
     * The mirror of getEntitlementIds: it maps entitlement ids back to ProductId values, with the
     * same empty-input shortcut and the same null-result fallback.
     */
    public Collection<String> getContentIds(final Collection<String> entitlementIds) {
        if (entitlementIds == null || entitlementIds.isEmpty()) {
            return Collections.emptyList();
        }

        Collection<String> result = new DbProviderImpl.Querier<Collection<String>>().tryQuery(new DbProviderImpl.DbQuery<Collection<String>>() {

            @Override
            public Collection<String> run(DbProviderImpl.CursorContainer outCursor) {
                Collection<String> contentIds = new ArrayList<String>();
                Where where = WhereBuilder.create().in("EntitlementId", entitlementIds).build();
                outCursor.cursor = getDb().query("Readable_Entitlements", new String[] { "ProductId" }, where.getWhereClause(), where.getWhereArgs(), null, null, null);

                while (outCursor.cursor.moveToNext()) {
                    contentIds.add(getString(outCursor.cursor, "ProductId"));
                }

                return contentIds;
            }
        });

        return result != null ? result : Collections.<String> emptyList();
    }
    
    /**
     * Selects rows whose IsSentToServer and IsRemoved both compare equal to "0". A row that
     * markAsSynced has updated stores true for IsSentToServer, which SQLite keeps as 1, so that
     * row drops out of later results.
     */
    public List<ReadableEntitlement> getUnsentEntitlements() {
        return new DbProviderImpl.Querier<List<ReadableEntitlement>>().tryQuery(new DbProviderImpl.DbQuery<List<ReadableEntitlement>>() {
            @Override
            public List<ReadableEntitlement> run(DbProviderImpl.CursorContainer outCursor) {
                Where where = WhereBuilder.create()
                        .equalsArg("IsSentToServer", "0")
                        .and()
                        .equalsArg("IsRemoved", "0")
                        .build();
                outCursor.cursor = query("Readable_Entitlements", where);
                List<ReadableEntitlement> entitlements = new ArrayList<ReadableEntitlement>();

                while (outCursor.cursor.moveToNext()) {
                    ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(outCursor.cursor, values);
                    entitlements.add(ReadableEntitlement.fromContentValues(values));
                }

                return entitlements;
            }
        });
    }

    /**
     * A missing row counts as not in the library. Otherwise the answer comes from the stored
     * entitlement's own isInLibrary.
     */
    public boolean isInLibrary(String productId) {
        ReadableEntitlement entitlement = getEntitlementByContentId(productId);
        return entitlement != null && entitlement.isInLibrary();
    }

    /**
     * A null id returns early. Otherwise every row with that EntitlementId is deleted.
     */
    public void deleteEntitlement(final String entitlementId) {
        if (entitlementId == null) {
            return;
        }

        new DbProviderImpl.Querier<Void>().tryQuery(new DbProviderImpl.DbQuery<Void>() {

            @Override
            public Void run(DbProviderImpl.CursorContainer cursor) {
                Where where = WhereBuilder.create().equalsArg("EntitlementId", entitlementId).build();
                getDb().delete("Readable_Entitlements", where.getWhereClause(), where.getWhereArgs());
                return null;
            }
        });
    }

    /**
     * The isEmpty guard skips the delete, so no IN clause is built from an empty collection. The
     * collection itself must be non-null.
     */
    public void deleteEntitlementsByContentId(final Collection<String> contentIds) {
        if (!contentIds.isEmpty()) {
            new DbProviderImpl.Querier<Collection<String>>().tryQuery(new DbProviderImpl.DbQuery<Collection<String>>() {

                @Override
                public Collection<String> run(DbProviderImpl.CursorContainer outCursor) {
                    Where deleteWhere = WhereBuilder.create().in("ProductId", contentIds).build();
                    getDb().delete("Readable_Entitlements", deleteWhere.getWhereClause(), deleteWhere.getWhereArgs());

                    return null;
                }
            });
        }
    }

    /**
     * Same shape as deleteEntitlementsByContentId, but it matches on the EntitlementId column.
     */
    public void deleteEntitlementsByEntitlementId(final Collection<String> entitlementIds) {
        if (!entitlementIds.isEmpty()) {
            new DbProviderImpl.Querier<Collection<String>>().tryQuery(new DbProviderImpl.DbQuery<Collection<String>>() {

                @Override
                public Collection<String> run(DbProviderImpl.CursorContainer outCursor) {
                    Where deleteWhere = WhereBuilder.create().in("EntitlementId", entitlementIds).build();
                    getDb().delete("Readable_Entitlements", deleteWhere.getWhereClause(), deleteWhere.getWhereArgs());

                    return null;
                }
            });
        }
    }

    /**
     * Runs as two separate Querier calls: first it collects ProductIds, then it deletes by
     * ProductId. Any row that shares one of those ProductIds is removed too, even if its own
     * EntitlementId lacks the prefix. The ids collected in the first step are returned.
     */
    public Collection<String> deleteShortCoverEntitlementsAndReturnContentIds() {
        Collection<String> contentIds = getShortCoverEntitlementsContentIds();
        deleteEntitlementsByContentId(contentIds);
        return contentIds;
    }

    private Collection<String> getShortCoverEntitlementsContentIds() {
        Collection<String> result = new DbProviderImpl.Querier<Collection<String>>().tryQuery(new DbProviderImpl.DbQuery<Collection<String>>() {

            @Override
            public Collection<String> run(DbProviderImpl.CursorContainer outCursor) {
                // A fixed SQL fragment with no bound arguments: the LIKE pattern selects
                // EntitlementIds that start with the prefix. SQLite's LIKE ignores case for ASCII
                // letters by default.
                Where where = WhereBuilder.create().custom("EntitlementId LIKE 'Shortcovers%'").build();
                outCursor.cursor = getDb().query("Readable_Entitlements", new String[]{"ProductId"}, where.getWhereClause(), where.getWhereArgs(), null, null, null);
                // getCount pre-sizes the list to the number of matched rows.
                Collection<String> contentIds = new ArrayList<String>(outCursor.cursor.getCount());

                while (outCursor.cursor.moveToNext()) {
                    contentIds.add(getString(outCursor.cursor, "ProductId"));
                }

                return contentIds;
            }
        });

        return result != null ? result : Collections.<String>emptyList();
    }

    private void insertEntitlement(ReadableEntitlement entitlement) {
        ContentValues values = entitlement.toContentValues();
        // The OR makes a row count as existing if either its EntitlementId equals mId or its
        // ProductId equals mRevisionId. Take a stored row (E1, P1) and an incoming entitlement
        // (E2, P1): the clause matches the stored row through P1.
        Where where = WhereBuilder.create()
                .equalsArg("EntitlementId", entitlement.mId)
                .or()
                .equalsArg("ProductId", entitlement.mRevisionId)
                .build();

        updateOrInsert("Readable_Entitlements", where, values);
    }

    /**
     * Opens its own transaction inside tryQuery. setTransactionSuccessful is reached only after
     * every entitlement has been updated, so an exception partway leaves endTransaction in the
     * finally block to roll back all the updates together.
     */
    public void markAsSynced(final Iterable<ReadableEntitlement> syncedEntitlements){
        new DbProviderImpl.Querier<Void>().tryQuery(new DbProviderImpl.DbQuery<Void>() {

            @Override
            public Void run(DbProviderImpl.CursorContainer outCursor) {
                try{
                    getDb().beginTransaction();
                    for (ReadableEntitlement entitlement : syncedEntitlements){
                        // Each element is a single ReadableEntitlement, and it gets one per-row
                        // update.
                        markAsSynced(entitlement);
                    }
                    getDb().setTransactionSuccessful();
                } finally
                {
                    getDb().endTransaction();
                }
                return null;
            }
        });
    }

    /**
     * Updates every row whose EntitlementId equals mId. Writing EntitlementId back with its own
     * value leaves it unchanged, and IsSentToServer is set to true.
     */
    private void markAsSynced(ReadableEntitlement entitlement){
        ContentValues values = new ContentValues();
        values.put("EntitlementId", entitlement.mId);
        values.put("IsSentToServer", true);
        String whereClause = "EntitlementId = ?";
        String[] whereArgs = {entitlement.mId};
        getDb().update("Readable_Entitlements", values, whereClause, whereArgs);
    }

    /**
     * Counts rows whose Accessibility column equals the enum's toString value. A null contentIds
     * means no ProductId filter, so the count covers all rows.
     */
    public int getCountOfEntitlementsByAccessibility(final ReadableEntitlementAccessibility readableEntitlementAccessibility, final Collection<String> contentIds) {
        Integer totalValue = new DbProviderImpl.Querier<Integer>().tryQuery(new DbProviderImpl.DbQuery<Integer>() {

            @Override
            public Integer run(DbProviderImpl.CursorContainer outCursor) {
                WhereBuilderConnector builderConnector = WhereBuilder.create().equalsArg("Accessibility", readableEntitlementAccessibility.toString());
                // Because the IN condition is appended only here, null and non-null contentIds
                // produce different WHERE clauses. For example, with two matching Accessibility
                // rows, one of them in the given ids, the result is 1 when the ids are passed and
                // 2 when contentIds is null.
                if (contentIds != null) {
                    builderConnector.and().in("ProductId", contentIds);
                }
                Where where = builderConnector.build();
                // COUNT(EntitlementId) skips rows where EntitlementId is NULL. Aggregate queries
                // without GROUP BY return exactly one row, even when nothing matches.
                outCursor.cursor = getDb().query("Readable_Entitlements", new String[] { "COUNT(EntitlementId)" }, where.getWhereClause(), where.getWhereArgs(), null, null, null);

                return outCursor.cursor.moveToNext() ? outCursor.cursor.getInt(0) : 0;
            }
        });

        // A null from tryQuery becomes 0, so callers always receive a plain int.
        return totalValue != null ? totalValue.intValue() : 0;
    }

}
