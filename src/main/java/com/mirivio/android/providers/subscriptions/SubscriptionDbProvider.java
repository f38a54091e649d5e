/*
 * Stores book-subscription entitlements in the "Subscription_Entitlements" table and answers
 * questions about them. It also keeps a cached valid-subscription flag in SubscriptionsDbCache.
 * Each database access runs as a DbQuery inside a Querier, and a null result from tryQuery is
 * treated as false. Saving an entitlement and clear() both invalidate the cache, so the next
 * hasValidSubscription call queries the table again. Lookups of the current entitlement skip
 * locked rows, can also skip Inactive ones, and take only the single row with the latest
 * NextBillingDate.
 */
package com.mirivio.android.providers.subscriptions;

import android.content.ContentValues;
import android.database.DatabaseUtils;

import com.mirivio.android.Application;
import com.mirivio.android.helpers.db.Where;
import com.mirivio.android.helpers.db.WhereBuilder;
import com.mirivio.android.helpers.db.WhereBuilderConnector;
import com.mirivio.android.providers.DbProviderImpl;
import com.mirivio.android.providers.api.onestore.enums.SubscriptionStatus;
import com.mirivio.android.providers.api.onestore.responses.entitlements.subs.BookSubscriptionEntitlement;

final class SubscriptionDbProvider extends DbProviderImpl {

    /**
     * Holds whether a valid subscription exists; every write or clear must invalidate it, or
     * hasValidSubscription keeps answering from stale data.
     */
    private final SubscriptionsDbCache mCache = new SubscriptionsDbCache();

    SubscriptionDbProvider() {
        super(Application.getContext());
    }

    void saveEntitlement(final BookSubscriptionEntitlement entitlement) {
        // A null entitlement is ignored without touching the table or the cache.
        if (entitlement != null) {
            new Querier<Void>().tryQuery(new DbQuery<Void>() {
                @Override
                public Void run(CursorContainer outCursor) {
                    // The row is matched on EntitlementId, so saving the same entitlement again
                    // targets its existing row through updateOrInsert.
                    Where where = WhereBuilder.create()
                            .equalsArg("EntitlementId", entitlement.mId)
                            .build();
                    updateOrInsert("Subscription_Entitlements", where, entitlement.toContentValues());
                    mCache.invalidate();
                    return null;
                }
            });
        }
    }

    boolean hasValidSubscription() {
        // Null means nothing is cached yet, so the table is queried.
        Boolean hasValidSub = mCache.getHasValidSubscription();
        if (hasValidSub != null) {
            return hasValidSub.booleanValue();
        } else {
            Boolean result = new Querier<Boolean>().tryQuery(new DbQuery<Boolean>() {
                @Override
                public Boolean run(CursorContainer outCursor) {
                    // A valid subscription is a row that is not locked and not Inactive; the query
                    // has a limit of one row, so the count is 0 or 1.
                    fetchSubscriptionColumns(outCursor, new String[]{"EntitlementId"}, true);
                    return outCursor.cursor.getCount() > 0;
                }
            });
            // A failed query hands false to the cache, so the user counts as unsubscribed until
            // the cache is next invalidated.
            return mCache.updateHasValidSubscription(result != null ? result.booleanValue() : false);
        }
    }

    /**
     * Puts the cursor into outCursor instead of returning it. Passing null columns selects every
     * column. Rows whose IsLocked is "1" are always excluded, and activeOnly also drops rows whose
     * status string matches Inactive.
     */
    private void fetchSubscriptionColumns(CursorContainer outCursor, String[] columns, boolean activeOnly) {
        final WhereBuilderConnector builder = WhereBuilder.create()
                .not().equalsArg("IsLocked", "1");
        if (activeOnly) {
            builder.and().not().equalsArg("SubscriptionStatus", SubscriptionStatus.Inactive.toString());
        }
        Where where = builder.build();
        // Sorting by NextBillingDate descending with limit "1" keeps only the entitlement with the
        // latest billing date.
        outCursor.cursor = getDb().query("Subscription_Entitlements", columns, where.getWhereClause(), where.getWhereArgs(), null, null,
                "NextBillingDate DESC", "1");
    }

    BookSubscriptionEntitlement getBookSubscriptionEntitlement(final boolean activeOnly) {
        return new Querier<BookSubscriptionEntitlement>().tryQuery(new DbQuery<BookSubscriptionEntitlement>() {
            @Override
            public BookSubscriptionEntitlement run(CursorContainer outCursor) {
                fetchSubscriptionColumns(outCursor, null, activeOnly);
                BookSubscriptionEntitlement entitlement = null;
                // An empty cursor leaves the result null, which callers read as having no
                // entitlement.
                if (outCursor.cursor.moveToNext()) {
                    final ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(outCursor.cursor, values);
                    entitlement = BookSubscriptionEntitlement.fromContentValues(values);
                }
                return entitlement;
            }
        });
    }

    /**
     * Unlike the other lookups, this applies no IsLocked filter and no row limit, so a locked
     * Inactive row still counts.
     */
    boolean hasInactiveSubscription() {
        Boolean result = new Querier<Boolean>().tryQuery(new DbQuery<Boolean>() {
            @Override
            public Boolean run(CursorContainer outCursor) {
                Where where = WhereBuilder.create()
                        .equalsArg("SubscriptionStatus", SubscriptionStatus.Inactive.toString())
                        .build();
                outCursor.cursor = getDb().query("Subscription_Entitlements",
                        new String[]{"EntitlementId"}, where.getWhereClause(), where.getWhereArgs(), null, null, null);
                return outCursor.cursor.getCount() > 0;
            }
        });
        // A failed query reports no inactive subscription.
        return result != null ? result.booleanValue() : false;
    }

    @Override
    public void clear() {
        super.clear();
        // The cached flag is dropped along with the stored data, so it cannot outlive the rows it
        // was computed from.
        mCache.invalidate();
    }
}
