/*
 * Stores and reads bookmarks in the Bookmarks table through the database helpers inherited from
 * DbProviderImpl. Writes go through getBookmarkContentValues, which maps each Bookmark field to a
 * column. Reads go back through populateBookmark, which rebuilds a Bookmark from one cursor row.
 * saveBookmarks issues all of its writes from a single tryQueryInTransaction callback, while
 * deleteBookmark and getBookmarks use tryQuery. deleteBookmark and getBookmarks return without
 * touching the database when given an empty id or an empty id collection.
 */
package com.mirivio.android.providers.BookmarkProvider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.common.base.Enums;
import com.mirivio.android.content.bookmark.Bookmark;
import com.mirivio.android.content.bookmark.BookmarkBuilder;
import com.mirivio.android.content.bookmark.BookmarkType;
import com.mirivio.android.helpers.db.Where;
import com.mirivio.android.helpers.db.WhereBuilder;
import com.mirivio.android.providers.DbProviderImpl;
import com.mirivio.android.util.ContentValuesHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

class BookmarkDbProvider extends DbProviderImpl {

    /**
     * Column names here must match the ones populateBookmark reads back. The type is written in
     * its toString form, and the date is boxed to a Long before the put.
     */
    private static ContentValues getBookmarkContentValues(Bookmark bookmark) {
        ContentValues contentValues = new ContentValues();
        ContentValuesHelper.put(contentValues, "EntitlementId", bookmark.getEntitlementId());
        ContentValuesHelper.put(contentValues, "Anchor", bookmark.getTagId());
        ContentValuesHelper.put(contentValues, "EpubContentSource", bookmark.getChapterPath());
        ContentValuesHelper.put(contentValues, "BookProgress", bookmark.getBookProgress());
        ContentValuesHelper.put(contentValues, "BookmarkDateCreated", Long.valueOf(bookmark.getDate()));
        ContentValuesHelper.put(contentValues, "ChapterProgress", bookmark.getChapterProgress());
        ContentValuesHelper.put(contentValues, "ChapterNumber", bookmark.getChapterNumber());
        ContentValuesHelper.put(contentValues, "ChapterAnchor", bookmark.getChapterAnchor());
        ContentValuesHelper.put(contentValues, "BookmarkType", bookmark.getType().toString());

        return contentValues;
    }

    BookmarkDbProvider(Context ctx) {
        super(ctx);
    }

    /**
     * Takes varargs so BookmarkProvider can pass either one bookmark or a whole collection as an
     * array; an empty array just runs an empty loop.
     */
    void saveBookmarks(final Bookmark... bookmarks) {
        new Querier<Void>().tryQueryInTransaction(unused -> {
            for (Bookmark bookmark : bookmarks) {
                // only replaces an existing row when the stored bookmark is older
                Where where = WhereBuilder.create()
                    .equalsArg("EntitlementId", bookmark.getEntitlementId())
                    .and()
                    .lessThan("BookmarkDateCreated", String.valueOf(bookmark.getDate()))
                    .build();
                // The date bound is passed as a string argument, so a bookmark dated 1500 gives
                // the arg "1500" for the BookmarkDateCreated comparison.
                updateOrInsert("Bookmarks", where, getBookmarkContentValues(bookmark));
            }
            return null;
        });
    }

    /**
     * A null or empty id skips the query entirely, so no delete is issued with an empty
     * EntitlementId match.
     */
    void deleteBookmark(final String entitlementId) {
        if (!TextUtils.isEmpty(entitlementId)) {
            new Querier<Void>().tryQuery(unused -> {
                Where where = WhereBuilder.create().equalsArg("EntitlementId", entitlementId).build();
                getDb().delete("Bookmarks", where.getWhereClause(), where.getWhereArgs());
                return null;
            });
        }
    }

    /**
     * Returns an empty immutable list for a null or empty collection, and also when tryQuery
     * yields null. Otherwise it holds one entry per matching row, in cursor order.
     */
    List<Bookmark> getBookmarks(final Collection<String> entitlementIds) {
        final List<Bookmark> retList;
        if (entitlementIds == null || entitlementIds.isEmpty()) {
            retList = Collections.emptyList();
        } else {
            final List<Bookmark> list = new Querier<List<Bookmark>>().tryQuery(outCursor -> {
                final int idSize = entitlementIds.size();
                // The initial capacity is the id count; it does not limit how many rows are read.
                final List<Bookmark> data = new ArrayList<>(idSize);
                final Where where = WhereBuilder
                        .create()
                        .in("EntitlementId", entitlementIds)
                        .build();
                // The cursor is kept in the holder that Querier passes in rather than in a local
                // variable.
                outCursor.cursor = query("Bookmarks", where);

                while (outCursor.cursor.moveToNext()) {
                    final Bookmark bookmark = populateBookmark(outCursor.cursor);
                    data.add(bookmark);
                }
                return data;
            });
            if (list != null) {
                retList = list;
            } else {
                retList = Collections.emptyList();
            }
        }
        return retList;
    }

    /**
     * Returns null when the cursor has no EntitlementId column or when that column's value is
     * null. The other columns are read without such checks.
     */
    private Bookmark populateBookmark(Cursor cursor) {
        Bookmark bookmark = null;

        final int index = cursor.getColumnIndex("EntitlementId");
        if (index != -1) {
            final String bookId = getString(cursor, "EntitlementId");
            if (bookId != null) {
                final String chapterPath = getString(cursor, "EpubContentSource");
                final String tagId = getString(cursor, "Anchor");
                final String chapterAnchor = getString(cursor, "ChapterAnchor");
                final double bookProgress = getReal(cursor, "BookProgress");
                final double chapterProgress = getReal(cursor, "ChapterProgress");
                final int chapterNumber = getInt(cursor, "ChapterNumber");
                final long date = getLong(cursor, "BookmarkDateCreated");
                final String typeString = getString(cursor, "BookmarkType");
                // This default is used when the column is null. Enums.getIfPresent also falls back
                // to it when the stored string names no constant, e.g. a stored "Foo" yields this
                // default too.
                BookmarkType type = BookmarkType.KoboSpan;
                if (typeString != null) {
                    //noinspection Guava
                    type = Enums.getIfPresent(BookmarkType.class, typeString).or(BookmarkType.KoboSpan);
                }

                bookmark = new BookmarkBuilder(bookId, type)
                        .chapterPath(chapterPath)
                        .tagId(tagId)
                        .bookProgress(bookProgress)
                        .chapterProgress(chapterProgress)
                        .chapterNumber(chapterNumber)
                        .chapterAnchor(chapterAnchor)
                        .date(date)
                        .build();
            }
        }

        return bookmark;
    }
}
