/*
 * Keeps one reading-state row per entitlement in the Reading_States table, merging local status
 * changes, states arriving from the server and priority timestamps, and tracking which rows still
 * need to be sent. Local edits write IsSynced false with a fresh StatusLastModified.
 * getUnsentReadingStates collects the rows whose IsSynced equals "0", and markAsSynced flips those
 * rows back once they are sent. Incoming states overwrite a stored row only when that row holds no
 * newer unsent change. Each public call wraps its database work in a Querier.
 */
package com.mirivio.android.providers.readingstate;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.util.Pair;

import com.google.common.base.Enums;
import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.Application;
import com.mirivio.android.content.bookmark.Bookmark;
import com.mirivio.android.helpers.db.Where;
import com.mirivio.android.helpers.db.WhereBuilder;
import com.mirivio.android.providers.BookmarkProvider.BookmarkProvider;
import com.mirivio.android.providers.DbProviderImpl;
import com.mirivio.android.providers.api.onestore.responses.changes.readingstate.ReadingState;
import com.mirivio.android.providers.api.onestore.responses.metadata.ReadingStatus;
import com.mirivio.android.util.Helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ReadingStateDbProvider extends DbProviderImpl {

    /**
     * Created eagerly when the class is first loaded, so Application.getContext() must already be
     * available by then.
     */
    private static final ReadingStateDbProvider INSTANCE = new ReadingStateDbProvider();

    public static ReadingStateDbProvider getInstance() {
        return INSTANCE;
    }

    /**
     * Undefined is ignored entirely and writes nothing. Any other status marks the row unsynced
     * and stamps it with the current time.
     */
    public void updateReadingStatus(final String entitlementId, final ReadingStatus newReadingStatus,
                                    final ReadingStatus previousReadingStatus) {
        if (newReadingStatus != ReadingStatus.Undefined) {
            new Querier<Void>().tryQuery(output -> {
                final long currentTime = DateUtil.getStandardDate();

                final ContentValues values = new ContentValues();
                values.put("ReadingStatus", newReadingStatus.toString());
                values.put("EntitlementId", entitlementId);
                values.put("StatusLastModified", currentTime);
                values.put("IsSynced", false);

                // Update dates if status changed.
                if (newReadingStatus == ReadingStatus.Reading && previousReadingStatus != ReadingStatus.Reading) {
                    values.put("LastTimeStartedReading", currentTime);
                } else if (newReadingStatus == ReadingStatus.Finished && previousReadingStatus != ReadingStatus.Finished) {
                    values.put("LastTimeFinished", currentTime);
                }

                final Where where = WhereBuilder.create()
                        .equalsArg("EntitlementId", entitlementId)
                        .build();

                // Rows are keyed by EntitlementId, and the same key also appears in the values.
                updateOrInsert("Reading_States", where, values);

                return null;
            });
        }
    }

    /**
     * Applies a single incoming state, using the same newer-than check as the batch version.
     */
    public void saveReadingState(final ReadingState readingState) {
        new Querier<Void>().tryQuery(output -> {
            insertReadingState(readingState);
            return null;
        });
    }

    public void saveReadingStates(final Collection<ReadingState> readingStates) {
        // An empty collection returns before any transaction is opened.
        if (!readingStates.isEmpty()) {
            // The whole batch goes through tryQueryInTransaction rather than one tryQuery per
            // state.
            new Querier<Void>().tryQueryInTransaction(output -> {
                for (ReadingState readingState : readingStates) {
                    insertReadingState(readingState);
                }
                return null;
            });
        }
    }

    private void insertReadingState(final ReadingState readingState) {
        // States with an Undefined status or no modification date are dropped without touching the
        // table.
        if (readingState.mStatusInfo.mReadingStatus != ReadingStatus.Undefined
                && readingState.mStatusInfo.mDateLastModified != null) {
            // The stored row is only matched if it is not marked as unsynced, has no sync flag,
            // has no modification date, or is older than the provided reading state.
            final Where where = WhereBuilder.create()
                    .equalsArg("EntitlementId", readingState.mEntitlementId)
                    .and().brackets(WhereBuilder.create()
                            .not().equalsArg("IsSynced", "0")
                            .or().isNull("IsSynced")
                            .or().isNull("StatusLastModified")
                            .or().lessThan("StatusLastModified", readingState.mStatusInfo.mDateLastModified.toString())
                    )
                    .build();

            // A stored row that is unsynced and modified at or after the incoming date fails the
            // where clause, so it is not overwritten by that state.
            updateOrInsert("Reading_States", where, readingState.toContentValues());
        }
    }

    /**
     * Only the first row matching the entitlement id is read. If no row matches, the lambda
     * returns null.
     */
    public ReadingState getReadingState(final Bookmark bookmark, final String entitlementId) {
        return new Querier<ReadingState>().tryQuery(output -> {
            final Where where = WhereBuilder.create()
                    .equalsArg("EntitlementId", entitlementId)
                    .build();

            output.cursor = query("Reading_States", where);
            // The lambda assigns the cursor to output.cursor rather than handling it itself.
            if (output.cursor.moveToNext()) {
                final ContentValues contentValues = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(output.cursor, contentValues);
                return ReadingState.fromContentValuesAndBookmark(contentValues, bookmark);
            } else {
                return null;
            }
        });
    }

    /**
     * Returns an empty list rather than null when tryQuery yields null.
     */
    public Collection<ReadingState> getUnsentReadingStates() {
        final Collection<ReadingState> result = new Querier<Collection<ReadingState>>().tryQuery(output -> {
            final Where where = WhereBuilder.create()
                    .equalsArg("IsSynced", "0")
                    .build();

            output.cursor = query("Reading_States", where);

            // The list capacity is taken from the cursor's row count.
            final Collection<ReadingState> readingStates = new ArrayList<>(output.cursor.getCount());
            while (output.cursor.moveToNext()) {
                final ContentValues contentValues = new ContentValues();

                DatabaseUtils.cursorRowToContentValues(output.cursor, contentValues);
                // The bookmark is looked up once per row, by that row's EntitlementId.
                final Bookmark bookmark = BookmarkProvider.getInstance().getBookmark(contentValues.getAsString("EntitlementId"));

                final ReadingState rs = ReadingState.fromContentValuesAndBookmark(contentValues, bookmark);
                readingStates.add(rs);
            }

            return readingStates;
        });

        // Callers can iterate the result without a null check.
        return result == null ? Collections.emptyList() : result;
    }

    public void markAsSynced(final Collection<ReadingState> syncedStates) {
        new Querier<Void>().tryQuery(output -> {
            // Rows are matched by entitlement id and modification date, so a row changed after
            // the state was read stays unsynced.
            final ContentValues values = new ContentValues(1);
            // IsSynced is set to true here, while the unsent query matches IsSynced equal to "0".
            values.put("IsSynced", true);

            for (ReadingState readingState : syncedStates) {
                final String sentDate = readingState.mStatusInfo.mDateLastModified == null
                        ? null : readingState.mStatusInfo.mDateLastModified.toString();
                // A state with no date matches only rows that also have no StatusLastModified.
                // Otherwise, rows with a null, earlier or equal date match. Example: a state sent
                // with date 100 marks a row stamped 100, while a row restamped 150 after reading
                // stays unsynced.
                final Where where = sentDate == null
                        ? WhereBuilder.create()
                                .equalsArg("EntitlementId", readingState.mEntitlementId)
                                .and().isNull("StatusLastModified")
                                .build()
                        : WhereBuilder.create()
                                .equalsArg("EntitlementId", readingState.mEntitlementId)
                                .and().brackets(WhereBuilder.create()
                                        .isNull("StatusLastModified")
                                        .or().lessThan("StatusLastModified", sentDate)
                                        .or().equalsArg("StatusLastModified", sentDate)
                                )
                                .build();

                // Each state runs its own update, and a state whose row no longer matches changes
                // nothing.
                getDb().update("Reading_States", values, where.getWhereClause(), where.getWhereArgs());
            }

            return null;
        });
    }

    /**
     * Builds a map from each entitlement id to its stored status and priority timestamp. Ids with
     * no row are simply absent from the map.
     */
    public Map<String, Pair<ReadingStatus, Long>> getReadingStatusesAndPriorityTimestamps(Collection<String> entitlementIds) {
        final Map<String, Pair<ReadingStatus, Long>> result = new Querier<Map<String, Pair<ReadingStatus, Long>>>().tryQuery(output -> {
            final Where where = WhereBuilder.create()
                    .in("EntitlementId", entitlementIds).build();
            output.cursor = getDb().query("Reading_States",
                    new String[] {
                            "EntitlementId",
                            "ReadingStatus",
                            "PriorityTimestamp"
                    }, where.getWhereClause(), where.getWhereArgs(), null, null, null);

            // The map capacity is sized from the requested ids, not from the number of rows
            // returned.
            final Map<String, Pair<ReadingStatus, Long>> results = new HashMap<>(entitlementIds.size());

            while (output.cursor.moveToNext()) {
                final String entitlementId = getString(output.cursor, "EntitlementId");
                final String readingStatus = getString(output.cursor, "ReadingStatus");
                final long timestamp = getLong(output.cursor, "PriorityTimestamp");

                // Rows without an entitlement id are skipped, and a repeated id keeps the last row
                // read.
                if (entitlementId != null) {
                    final ReadingStatus res;
                    if (readingStatus == null) {
                        res = ReadingStatus.Undefined;
                    } else {
                        // Enums.getIfPresent matches the stored text against constant names
                        // exactly. Text matching no constant, like a null value, becomes Undefined
                        // instead of throwing.
                        res = Enums.getIfPresent(ReadingStatus.class, readingStatus).or(ReadingStatus.Undefined);
                    }
                    results.put(entitlementId, new Pair<>(res, timestamp));
                }
            }
            return results;
        });

        // A null tryQuery result becomes an empty map.
        return result == null ? Collections.emptyMap() : result;
    }

    /**
     * Uses update only, so an entitlement that has no row yet gets no row and the timestamp is not
     * stored.
     */
    public void updatePriorityTimestamp(String entitlementId, long timestamp) {
        new Querier<Void>().tryQuery(output -> {
            final ContentValues values = getPriorityTimestampValues(entitlementId, timestamp);
            // Updating the priority timestamp is enough to mark reading state as modified
            values.put("StatusLastModified", DateUtil.getStandardDate());
            // Flags the row for sending, so getUnsentReadingStates picks it up again.
            values.put("IsSynced", false);
            final Where where = WhereBuilder.create().equalsArg("EntitlementId", entitlementId).build();
            getDb().update("Reading_States", values, where.getWhereClause(), where.getWhereArgs());
            return null;
        });
    }

    /**
     * Bundles the entitlement id and the priority timestamp, and the caller then adds the sync
     * fields to it.
     */
    private ContentValues getPriorityTimestampValues(String entitlementId, long timeStamp) {
        final ContentValues values = new ContentValues();
        values.put("EntitlementId", entitlementId);
        values.put("PriorityTimestamp", timeStamp);
        return values;
    }

    /**
     * Private so that INSTANCE stays the only instance, bound to the application context.
     */
    private ReadingStateDbProvider() {
        super(Application.getContext());
    }
}
