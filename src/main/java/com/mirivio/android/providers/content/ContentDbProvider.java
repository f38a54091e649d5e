/*
 * Stores and reads a reading app's local library in SQLite, including content rows split across
 * Contents, Books and Magazines, EPub items and anchors, download status, highlights, dogears,
 * ratings, recommendations, related reading, spine items and pulse data. Most entry points wrap
 * their body in a Querier's tryQuery and hand the lambda a holder whose cursor field it fills with
 * the cursor it opens. Writes that touch several rows run between beginTransaction,
 * setTransactionSuccessful and endTransaction on the shared getDb() handle. Reads turn rows into
 * objects through the populate helpers, and populateContent picks Volume or Magazine from the
 * ContentType column. Saving goes insertContent → doContentInsert → Contents row, then the Books
 * or Magazines row, then EPub items, while bulk removal fans one ID list out over every dependent
 * table.
 */
package com.mirivio.android.providers.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.text.TextUtils;
import android.util.Pair;

import com.garridex.readerlibrary.content.DownloadStatus;
import com.garridex.readerlibrary.util.DateUtil;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.content.Anchor;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentFilter;
import com.mirivio.android.content.ContentOrigin;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.Dogear;
import com.mirivio.android.content.EPubInfo;
import com.mirivio.android.content.EPubItem;
import com.mirivio.android.content.Highlight;
import com.mirivio.android.content.Magazine;
import com.mirivio.android.content.PageSpreadType;
import com.mirivio.android.content.Rating;
import com.mirivio.android.content.Recommendation;
import com.mirivio.android.content.RecommendationType;
import com.mirivio.android.content.RelatedReading;
import com.mirivio.android.content.RenditionSpreadType;
import com.mirivio.android.content.SortType;
import com.mirivio.android.content.SpineItem;
import com.mirivio.android.content.Volume;
import com.mirivio.android.helpers.db.Where;
import com.mirivio.android.helpers.db.WhereBuilder;
import com.mirivio.android.helpers.db.WhereBuilderConnector;
import com.mirivio.android.helpers.db.WhereBuilderExpression;
import com.mirivio.android.library.LibraryListType;
import com.mirivio.android.providers.AuthorCount;
import com.mirivio.android.providers.BookmarkProvider.BookmarkProvider;
import com.mirivio.android.providers.ContentDisplayInfo;
import com.mirivio.android.providers.DbProviderImpl;
import com.mirivio.android.providers.SqlBuilder;
import com.mirivio.android.providers.api.onestore.enums.OriginCategory;
import com.mirivio.android.providers.api.onestore.enums.ReadableEntitlementAccessibility;
import com.mirivio.android.providers.api.onestore.responses.metadata.ReadingStatus;
import com.mirivio.android.providers.entitlements.EntitlementsDbProvider;
import com.mirivio.android.providers.tags.TagsProvider;
import com.mirivio.android.reading.EPubDecryptKeysStringStorableHashmap;
import com.mirivio.android.reading.data.ChapterPulseData;
import com.mirivio.android.tasteprofile.FeedbackType;
import com.mirivio.android.util.ContentValuesHelper;
import com.mirivio.android.util.EPubUtil;
import com.mirivio.android.util.Helper;
import com.mirivio.android.util.Visitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Func1;

/**
 * Inherits getDb(), Querier, query, updateOrInsert, getIntValue, the string-list helpers and the
 * typed column getters from DbProviderImpl, so every method works on one database handle. Android
 * transactions nest: when a method opens its own transaction inside a caller's (insertContent
 * inside saveRecommendations or saveRelatedReading, for example), nothing commits until the
 * outermost one ends successfully. An inner transaction that ends without setTransactionSuccessful
 * makes the whole outer one roll back.
 */
public class ContentDbProvider extends DbProviderImpl {

    /**
     * Tag for every Log.e call in this provider; it is the fully qualified class name.
     */
    private static final String LOG_TAG = ContentDbProvider.class.getName();

    public ContentDbProvider(Context context) {
        super(context);
    }

    /**
     * Writes one content item through insertContent, so its Contents row and its Books or
     * Magazines row are saved together in a transaction. replaceOrThrow is used for the Contents
     * row, so a row that clashes on a key is replaced rather than rejected.
     */
    public void saveContent(final Content content) {
        new Querier<Void>().tryQuery(outCursor -> {
            insertContent(content);
            return null;
        });
    }

    /**
     * Applies a partial set of columns to the Contents row of one item, matched on its ContentID.
     * When content is null, release builds return without writing. In debug builds the where
     * clause and arguments are left null, so update applies cv to every row of Contents.
     */
    public void updateContentValues(final Content content, final ContentValues cv) {
        final String whereClause;
        final String[] whereArgs;

        if (content == null) {
            if (!Application.IS_DEBUG) {
                return;
            } else {
                whereClause = null;
                whereArgs = null;
            }
        } else {
            // Produces " ContentID = ? ", and the single argument is the item's ID, so only that
            // row's columns change.
            whereClause = String.format(Locale.US, " %s = ? ", "ContentID");
            whereArgs = new String[] { content.getId() };
        }

        new Querier<Void>().tryQuery(unused -> {
            // Its own transaction; when called from insertRecommendation inside
            // saveRecommendations it nests in the outer one and commits with it.
            getDb().beginTransaction();
            try {
                getDb().update("Contents", cv, whereClause, whereArgs);
                getDb().setTransactionSuccessful();
            } finally {
                getDb().endTransaction();
            }
            return null;
        });
    }

    /**
     * Inserts every item in one transaction. doContentInsert can throw SQLException, which skips
     * setTransactionSuccessful, so one failing item rolls back all items saved in this call.
     * Volumes with in-memory EPub items open a nested transaction through insertEPubItems.
     */
    public void saveContents(final Collection<Content> contents) {
        new Querier<Void>().tryQuery(unused -> {
            try {
                getDb().beginTransaction();
                for (Content content : contents) {
                    doContentInsert(content);
                }
                getDb().setTransactionSuccessful();

            } finally {
                getDb().endTransaction();
            }

            return null;
        });
    }

    /**
     * Runs the SQL that SqlBuilder builds for the given parameters and maps each row with
     * populateContent. The list is then sorted in memory by the BY_RECENTLY_READ comparator, so
     * the final order comes from that comparator and not from any ORDER BY in the generated SQL.
     */
    public List<Content> getMostRecentlyReadContents(SqlBuilder.RecentlyReadVolumesParams params) {
        final String query = SqlBuilder.INSTANCE.getMostRecentlyReadVolumes(params);

        List<Content> volumes = new Querier<List<Content>>().tryQuery(outCursor -> {
            // An empty argument array is passed because the generated query has no placeholders.
            outCursor.cursor = getDb().rawQuery(query, new String[]{});

            ArrayList<Content> vols = new ArrayList<>();

            while (outCursor.cursor.moveToNext()) {
                vols.add(populateContent(outCursor.cursor));
            }

            Collections.sort(vols, SortType.BY_RECENTLY_READ.getSortingComparator());

            return vols;
        });

        return volumes;
    }

    /**
     * Looks up a single library item by reusing the batch lookup with a one-element ID list.
     * Returns null for a null or empty ID and when LibraryContent has no row with that ID. The
     * BY_TITLE sort only matters if several rows come back, in which case the first after sorting
     * is returned.
     */
    Content getLibraryContent(String contentId) {
        Content content = null;
        if (!TextUtils.isEmpty(contentId)) {
            List<String> contentIds = new ArrayList<>();
            contentIds.add(contentId);
            List<Content> contents = getLibraryContents(contentIds, SortType.BY_TITLE);
            if (!contents.isEmpty()) {
                content = contents.get(0);
            }
        }
        return content;
    }

    /**
     * Loads library items whose IDs are in the collection, then sorts them with the comparator of
     * sortType. The IDs are joined into the SQL text rather than bound: for ids a and b the clause
     * becomes ContentID IN ('a','b'). A null or empty collection returns a new empty list without
     * touching the database, and a null result from the Querier becomes an immutable empty list.
     */
    List<Content> getLibraryContents(final Collection<String> contentIds, final SortType sortType) {
        if (contentIds != null && !contentIds.isEmpty()) {
            final String statement = "SELECT * FROM %s WHERE %s IN ('%s')";
            final String query = String.format(Locale.US, statement, "LibraryContent", "ContentID", TextUtils.join("','", contentIds));

            final List<Content> contents = new ArrayList<>();

            List<Content> result = new Querier<List<Content>>().tryQuery(outCursor -> {
                outCursor.cursor = getDb().rawQuery(query, null);

                // populateContent returns null for a ContentType other than Volume or Magazine,
                // and such a null is added to the list as is.
                while (outCursor.cursor.moveToNext()) {
                    contents.add(populateContent(outCursor.cursor));
                }

                Collections.sort(contents, sortType.getSortingComparator());

                return contents;
            });

            return result != null ? result : Collections.<Content> emptyList();
        }

        return new ArrayList<>();
    }

    /**
     * Streams ranked search hits to the visitor instead of building a list. The CASE gives each
     * row the rank of the first column that matches: title 1, author 2, inverted author 3,
     * publisher 4, description 5, and 0 for no match. Rows ranked 0 are filtered out, the rest
     * come back best rank first, capped at searchLimit. ?1 is a numbered SQLite parameter, so the
     * single bound searchParam feeds every LIKE, and any wildcards must already be in searchParam.
     */
    void searchLibraryContents(String searchParam, Visitor<ContentDisplayInfo> visitor, int searchLimit) {
        final String query = "SELECT ContentID, Title, Author, ImageID, InvertedAuthor,  (CASE" +
                "   WHEN Title LIKE ?1 THEN 1" +
                "   WHEN Author LIKE ?1 THEN 2" +
                "   WHEN InvertedAuthor LIKE ?1 THEN 3" +
                "   WHEN Publisher LIKE ?1 THEN 4" +
                "   WHEN Description LIKE ?1 THEN 5" +
                "   ELSE 0 " +
                " END) AS matchType FROM %1$s WHERE ( matchType > 0) ORDER BY matchType ASC LIMIT %2$d";

        // %1$s receives the table name and %2$d the limit, so searchLimit becomes a literal LIMIT
        // in the SQL.
        final String formattedQuery = String.format(Locale.US, query, "LibraryContent", searchLimit);
        final String[] queryArgs = new String[] { searchParam };

        new Querier<Void>().tryQuery(outCursor -> {
            Cursor cursor = getDb().rawQuery(formattedQuery, queryArgs);
            outCursor.cursor = cursor;
            while (cursor.moveToNext()) {
                // Column 5 is the computed matchType; columns 0 to 4 follow the SELECT list order
                // ContentID, Title, Author, ImageID, InvertedAuthor.
                final int type = cursor.getInt(5);
                // An inverted-author hit is reported as an author hit but shows the inverted
                // spelling. For example, a row with matchType 3 gets finalType 2, and its author
                // text is read from column 4 (InvertedAuthor) instead of column 2 (Author).
                final boolean invAuthor = (type == 3);
                final int finalType = (invAuthor) ? 2 : type;
                final ContentDisplayInfo data = new ContentDisplayInfo(
                        cursor.getString(0), // ContentID
                        cursor.getString(1), // Title
                        cursor.getString(invAuthor ? 4 : 2), // Author
                        cursor.getString(3), // ImageID
                        finalType);

                visitor.visit(data);
            }
            return null;
        });
    }

    /**
     * Full-object variant of the library search: it ranks title and PublicationName hits as 1,
     * author 2 and inverted author 3, and it does not search publisher or description. Results go
     * into a HashMap keyed by ContentID, so the rank order from the SQL is not kept and a repeated
     * ID keeps the last row read.
     */
    Map<String, Content> searchLibraryContents(String searchParam) {

        final String query = "SELECT *,  (CASE" +
                "   WHEN Title LIKE ?1 THEN 1" +
                "   WHEN PublicationName LIKE ?1 THEN 1" +
                "   WHEN Author LIKE ?1 THEN 2" +
                "   WHEN InvertedAuthor LIKE ?1 THEN 3" +
                "   ELSE 0 " +
                " END) AS matchType FROM %1$s WHERE (matchType > 0) ORDER BY matchType ASC";

        final String formattedQuery = String.format(Locale.US, query, "LibraryContent");
        final String[] queryArgs = new String[] { searchParam };
        final HashMap<String, Content> libraryContents = new HashMap<>();

        return new Querier<Map<String, Content>>().tryQuery(outCursor -> {
            Cursor cursor = getDb().rawQuery(formattedQuery, queryArgs);
            outCursor.cursor = cursor;
            while (cursor.moveToNext()) {
                Content content = populateContent(cursor);
                libraryContents.put(content.getId(), content);
            }
            return libraryContents;
        });

    }

    /**
     * Counts library rows per Author value and keeps the largest group, so ties are settled by
     * whichever group SQLite returns first. An empty library, or a SQLiteDiskIOException raised
     * while moving to the first row (which is logged), yields AuthorCount(null, 0).
     */
    AuthorCount getAuthorWithMostVolumesInLibrary() {
        final String statement = "SELECT count(*) as c, Author FROM %s GROUP BY Author ORDER BY c DESC LIMIT 1";
        final String query = String.format(Locale.US, statement, "LibraryContent");

        final AuthorCount authorCount = new Querier<AuthorCount>().tryQuery(outCursor -> {
            outCursor.cursor = getDb().rawQuery(query, null);
            try {
                if(outCursor.cursor.moveToFirst()) {
                    // The count comes from the alias c in the SELECT; populateAuthorCount reads it
                    // by that name.
                    return populateAuthorCount(outCursor.cursor);
                }
            } catch (SQLiteDiskIOException e) {
                Log.e(LOG_TAG, e.toString());
            }
            return new AuthorCount(null, 0);
        });

        return authorCount;
    }

    /**
     * Returns the titles of library rows whose Author equals the argument exactly (bound, no
     * LIKE). moveToFirst is checked first because populateStringList reads the current row before
     * advancing and needs a valid starting row.
     */
    List<String> getTitlesForAuthor(String author) {
        final String statement = "SELECT Title FROM %s WHERE Author = ?";
        String query = String.format(Locale.US, statement, "LibraryContent");

        List<String> titles = new Querier<List<String>>().tryQuery(outCursor -> {
            outCursor.cursor = getDb().rawQuery(query, new String[] { author });
            if (outCursor.cursor.moveToFirst()) {
                return populateStringList(outCursor.cursor);
            } else {
                return new ArrayList<String>();
            }
        });

        return titles;
    }

    /**
     * Rebuilds a volume's EPub items with their anchors from one LEFT JOIN. Each item comes back
     * once per anchor, or once with NULL anchor columns when it has none. The first row of a key
     * creates the EPubItem, and each row with a non-null AnchorValue adds one anchor to it. For
     * example, an item with two anchors gives two rows, one map entry and two anchors; an item
     * without anchors gives one row and no anchor. Keys come back in the lower-cased form
     * insertEPubItems stored.
     */
    public EPubDecryptKeysStringStorableHashmap getEPubItems(final String volumeID) {
        final String query = String.format(Locale.US,
                "SELECT * FROM %s e LEFT JOIN %s a ON e.%s = a.%s WHERE e.%s = ?",
                "EPubItems", "Anchors",
                "EPubItemKey",
                "AnchorEPubItemKey", "ParentContentID");

        EPubDecryptKeysStringStorableHashmap ePubItems = new Querier<EPubDecryptKeysStringStorableHashmap>().tryQuery(outCursor -> {
            EPubDecryptKeysStringStorableHashmap result = new EPubDecryptKeysStringStorableHashmap(volumeID);
            outCursor.cursor = getDb().rawQuery(query, new String[] { volumeID });
            if (outCursor.cursor.moveToFirst()) {
                do {
                    String key = getString(outCursor.cursor, "EPubItemKey");
                    if (!result.containsKey(key)) {
                        EPubItem item = populateEPubItem(outCursor.cursor);
                        result.put(key, item);
                    }
                    if (getString(outCursor.cursor, "AnchorValue") != null) {
                        EPubItem item = result.get(key);
                        Anchor anchor = populateAnchor(outCursor.cursor);
                        item.addAnchor(anchor);
                    }
                } while (outCursor.cursor.moveToNext());
            }
            return result;
        });

        return ePubItems;
    }

    /**
     * Runs removeContent, which clears the dependent data of one item in a single transaction.
     */
    void deleteContent(final String contentId) {
        new Querier<Void>().tryQuery(outCursor -> {
            removeContent(contentId);
            return null;
        });
    }

    /**
     * Deletes only the EPubItems rows of the volume; anchor rows, keyed by item key, are left as
     * they are.
     */
    void deleteEPubItems(final String volumeID) {
        new Querier<Void>().tryQuery(unused -> {
            removeEPubItems(volumeID);
            return null;
        });
    }

    /**
     * NOT_IN_QUEUE is represented by the absence of a row, so that status deletes the row and
     * getDownloadStatus maps a missing row back to NOT_IN_QUEUE. Any other status replaces the row
     * with the value from DownloadStatus.toInt.
     */
    void updateDownloadStatus(final String contentID, final DownloadStatus downloadStatus) {
        new Querier<Void>().tryQuery(unused -> {
            if (downloadStatus == DownloadStatus.NOT_IN_QUEUE) {
                removeDownloadStatus(contentID);
            } else {
                getDb().replaceOrThrow("DownloadStatus", null,
                        getDownloadStatusContentValues(contentID, downloadStatus));

            }
            return null;
        });
    }

    /**
     * Changes the status only of IDs that already have a DownloadStatus row; IDs without a row
     * gain none, unlike saveDownloadStatusForMultiple. The IDs are inlined as a quoted list, e.g.
     * ('a','b'), and an empty collection skips the statement entirely.
     */
    void updateDownloadStatusForMultiple(Collection<String> contentIDs, DownloadStatus newDownloadStatus) {

        if (!contentIDs.isEmpty()) {
            String statement = "UPDATE %s SET %s = %d WHERE %s in ('%s')";
            final String query = String.format(Locale.US, statement, "DownloadStatus",
                    "DownloadStatus", DownloadStatus.toInt(newDownloadStatus),
                    "ContentID", TextUtils.join("','", contentIDs));
            executeSQL(query);
        }
    }

    /**
     * Builds one ContentID/status value set per ID and passes the whole batch to the base class's
     * updateRecords for the DownloadStatus table.
     */
    void saveDownloadStatusForMultiple(final Iterable<String> contentIDs, final DownloadStatus newDownloadStatus) {
        final ArrayList<ContentValues> contentValues = new ArrayList<>();
        for (String cId : contentIDs) {
            contentValues.add(getDownloadStatusContentValues(cId, newDownloadStatus));
        }

        updateRecords("DownloadStatus", contentValues);
    }

    /**
     * Moves every row holding the old status to the new one in a single UPDATE. The new value is
     * written through DownloadStatus.toInt, while rows are matched against
     * oldDownloadStatus.ordinal().
     */
    void replaceDownloadStatus(DownloadStatus oldDownloadStatus, DownloadStatus newDownloadStatus) {
        String statement = "UPDATE %s SET %s = %d WHERE %s = %s";
        final String query = String.format(Locale.US, statement, "DownloadStatus",
                "DownloadStatus", DownloadStatus.toInt(newDownloadStatus),
                "DownloadStatus", oldDownloadStatus.ordinal());
        executeSQL(query);
    }

    /**
     * Reads the stored status of one volume, falling back to NOT_IN_QUEUE when the volume has no
     * row.
     */
    DownloadStatus getDownloadStatus(final String volumeID) {
        DownloadStatus status = new Querier<DownloadStatus>().tryQuery(outCursor -> {
            final Where where = WhereBuilder.create().equalsArg("ContentID", volumeID).build();
            outCursor.cursor = query("DownloadStatus", where);
            if (outCursor.cursor.moveToFirst()) {
                return populateDownloadStatus(outCursor.cursor);
            } else {
                return DownloadStatus.NOT_IN_QUEUE;
            }
        });

        return status;
    }

    /**
     * Calling with no statuses returns an empty list without running SQL; otherwise SqlBuilder
     * supplies the query and the first column of each row is collected.
     */
    List<String> getContentIdsWithDownloadStatus(DownloadStatus... downloadStatus) {
        return downloadStatus.length == 0 ? new ArrayList<String>() : getStringListValue(SqlBuilder.INSTANCE.getContentIdsWithDownloadStatus(downloadStatus), null);
    }

    /**
     * Maps each ContentID to its ContentType for rows whose status is among those given; with no
     * statuses it returns an empty map without querying. Column 1 goes through ContentType.valueOf
     * with no null check, unlike the safeValueOf path in getLastReadContentsWithDownloadStatus.
     */
    Map<String, ContentType> getContentsAndTypeWithDownloadStatus(DownloadStatus... downloadStatuses) {
        if (downloadStatuses.length == 0) {
            return new HashMap<>();
        }

        final String statusQuery = SqlBuilder.INSTANCE.getContentsAndTypeWithDownloadStatus(downloadStatuses);
        return new Querier<Map<String, ContentType>>().tryQuery(outCursor -> {
            outCursor.cursor = getDb().rawQuery(statusQuery, null);

            final HashMap<String, ContentType> contents = new HashMap<>();

            while (outCursor.cursor.moveToNext()) {
                contents.put(outCursor.cursor.getString(0), ContentType.valueOf(outCursor.cursor.getString(1)));
            }

            return contents;
        });
    }

    /**
     * Nests the SqlBuilder ID query inside IN ( ... ), so that builder must return a single-column
     * SELECT of content IDs. Side-loaded items are excluded through the bound ContentOrigin value,
     * and the results go into a HashSet.
     */
    Set<Content> getContentWithDownloadStatus(DownloadStatus... downloadStatus) {
        if (downloadStatus.length == 0) {
            return new HashSet<>();
        }

        final String contentQuery = String.format(Locale.US, "SELECT * FROM %s WHERE %s IN (%s) AND %s != ?",
                "LibraryContent", "ContentID",
                SqlBuilder.INSTANCE.getContentIdsWithDownloadStatus(downloadStatus),
                "ContentOrigin");

        final String[] args = {Integer.toString(ContentOrigin.toInt(ContentOrigin.SIDE_LOADED))};

        return new Querier<Set<Content>>().tryQuery(outCursor -> {
            final Set<Content> result = new HashSet<>();
            Cursor cursor = getDb().rawQuery(contentQuery, args);
            outCursor.cursor = cursor;
            while (cursor.moveToNext()) {
                final Content content = populateContent(cursor);
                result.add(content);
            }
            return result;
        });
    }

    /**
     * Returns ContentID → true for magazines and false for other known types, in the order the SQL
     * delivers them. Rows whose type name safeValueOf cannot resolve are skipped. No statuses
     * gives an empty map without querying.
     */
    Map<String, Boolean> getLastReadContentsWithDownloadStatus(DownloadStatus... downloadStatuses) {
        if (downloadStatuses.length == 0) {
            return new LinkedHashMap<>();
        }

        final String statusQuery = SqlBuilder.INSTANCE.getLastReadContentWithDownloadStatus(downloadStatuses);
        return new Querier<Map<String, Boolean>>().tryQuery(outCursor -> {
            outCursor.cursor = getDb().rawQuery(statusQuery, null);

            // use linked hashmap to hold them in the same order the cursor reads them
            final Map<String, Boolean> contents = new LinkedHashMap<>();

            while (outCursor.cursor.moveToNext()) {
                final ContentType type = ContentType.safeValueOf(outCursor.cursor.getString(1));
                if (type != null) {
                    contents.put(outCursor.cursor.getString(0), type == ContentType.Magazine);
                }
            }

            return contents;
        });
    }

    /**
     * Counts DownloadStatus rows whose stored value is in the given set. Each status is converted
     * with DownloadStatus.toInt and joined with commas; for example, statuses converting to 2 and
     * 3 give "DownloadStatus in (2,3)". No statuses returns 0 without querying.
     */
    int getNumContentsWithDownloadStatus(DownloadStatus... downloadStatus) {

        if (downloadStatus.length == 0) {
            return 0;
        }

        final List<Integer> statusOrdinals = new ArrayList<>(downloadStatus.length);
        for (DownloadStatus status : downloadStatus) {
            statusOrdinals.add(DownloadStatus.toInt(status));
        }

        final String statusList = TextUtils.join(",", statusOrdinals);
        String statement = "SELECT COUNT(%s) FROM %s WHERE %s in (%s)";
        final String query = String.format(Locale.US, statement,
                "ContentID", "DownloadStatus",
                "DownloadStatus", statusList);
        return getIntValue(query, null);
    }

    /**
     * Pairs every library item with its download status through a LEFT JOIN on ContentID, so items
     * without a DownloadStatus row are still returned. Map keys are Content instances. A null
     * Querier result becomes an immutable empty map.
     */
    Map<Content, DownloadStatus> getContentsAndDownloadStatus() {
        final String contentQuery = String.format(Locale.US, "SELECT * FROM %s LEFT JOIN %s USING(%s)",
                "LibraryContent", "DownloadStatus",
                "ContentID", "BookmarkDateCreated");

        Map<Content, DownloadStatus> contentsWithDownloadStatus = new Querier<Map<Content, DownloadStatus>>().tryQuery(outCursor -> {
            final HashMap<Content, DownloadStatus> result = new HashMap<>();
            outCursor.cursor = getDb().rawQuery(contentQuery, null);
            while (outCursor.cursor.moveToNext()) {
                final Content content = populateContent(outCursor.cursor);
                final DownloadStatus downloadStatus = DownloadStatus.fromInt(
                        getInt(outCursor.cursor, "DownloadStatus"));
                result.put(content, downloadStatus);
            }
            return result;
        });

        return contentsWithDownloadStatus != null ? contentsWithDownloadStatus : Collections.<Content, DownloadStatus>emptyMap();
    }

    int getNumPreviewsInLibrary() {
        // The Preview accessibility value is written into the SQL as a quoted literal through its
        // string form, not bound.
        final String statement = "SELECT COUNT(c.%s) FROM %s c WHERE %s = '%s'";
        final String query = String.format(Locale.US, statement, "ContentID",
                "LibraryContent",
                "Accessibility",
                ReadableEntitlementAccessibility.Preview);

        return getIntValue(query, null);
    }

    /**
     * Counts volumes in Contents that are fully downloaded, not of INTERNET_ARCHIVE origin, and
     * whose entitlement has OriginCategory Purchased. Because the joined columns are tested in
     * WHERE, a volume with no DownloadStatus or entitlement row compares NULL and is not counted.
     * The four ? placeholders take, in order: type name, COMPLETE ordinal, INTERNET_ARCHIVE
     * ordinal and the Purchased string.
     */
    int getNumPaidAndDownloadBooks() {

        String statement = "SELECT COUNT(%s) FROM %s " +
                " LEFT JOIN %s USING (%s) " +
                " LEFT JOIN %s ON %s.%s = %s.%s" +
                " WHERE %s = ? AND %s = ? AND %s != ? AND %s.%s = ?";

        final String query = String.format(Locale.US, statement,
                "ContentID", "Contents",
                "DownloadStatus", "ContentID",
                "Readable_Entitlements", "Contents", "ContentID",
                "Readable_Entitlements", "ProductId",
                "ContentType",
                "DownloadStatus",
                "ContentOrigin",
                "Readable_Entitlements", "OriginCategory");

        String[] whereClauseArgs = new String[] {
                ContentType.Volume.name(),
                String.valueOf(DownloadStatus.COMPLETE.ordinal()),
                String.valueOf(ContentOrigin.INTERNET_ARCHIVE.ordinal()),
                OriginCategory.Purchased.toString() };

        return getIntValue(query, whereClauseArgs);
    }

    /**
     * Counts fully downloaded volumes that are free. A volume counts as free when its origin is
     * INTERNET_ARCHIVE, when it has no usable Currency, or when its Amount is '0'. A volume with
     * no Prices row gets NULL from the LEFT JOIN, NULLIF(NULL,'') IS NULL is true, and it is
     * counted. COUNT counts joined rows, so a volume joined to two qualifying price rows adds two.
     */
    int getNumFreeAndDownloadBooks() {

        String statement = "SELECT COUNT(c.%s) FROM %s c" +
                " LEFT JOIN %s d ON c.%s = d.%s" +
                " LEFT JOIN %s p ON d.%s = p.%s" +
                " WHERE c.%s = ? AND d.%s = %d AND (c.%s = %s OR NULLIF(p.%s, '') IS NULL OR p.%s = '0')";
        final String query = String.format(Locale.US, statement,
                "ContentID", "Contents",
                "DownloadStatus", "ContentID", "ContentID",
                "Prices", "ContentID", "ContentID",
                "ContentType",
                "DownloadStatus", DownloadStatus.COMPLETE.ordinal(),
                "ContentOrigin", ContentOrigin.INTERNET_ARCHIVE.ordinal(),
                "Currency",
                "Amount");

        return getIntValue(query, new String[] { ContentType.Volume.name() });
    }

    /**
     * Counts magazines in Contents whose download status is COMPLETE; the magazine type name is
     * the only bound argument.
     */
    int getNumDownloadMagazines() {

        String statement = "SELECT COUNT(c.%s) FROM %s c" +
                " LEFT JOIN %s d ON c.%s = d.%s" +
                " WHERE c.%s = ? AND d.%s = %d";
        final String query = String.format(Locale.US, statement,
                "ContentID", "Contents",
                "DownloadStatus", "ContentID", "ContentID",
                "ContentType",
                "DownloadStatus", DownloadStatus.COMPLETE.ordinal());
        return getIntValue(query, new String[] { ContentType.Magazine.name() });
    }

    /**
     * Counts side-loaded rows in Contents, not LibraryContent, so side-loaded rows that the
     * library view leaves out are counted too.
     */
    int geNumSideLoadedContent() {

        String statement = "SELECT COUNT(%s) FROM %s WHERE %s=%d";
        final String query = String.format(Locale.US, statement, "ContentID",
                "Contents",
                "ContentOrigin", ContentOrigin.SIDE_LOADED.ordinal());
        return getIntValue(query, null);
    }

    /**
     * Collects the SideLoadedUniqueID of every side-loaded library row, with the origin ordinal
     * written as a literal.
     */
    List<String> getSideLoadedUniqueIDs() {
        final String statement = "SELECT SideLoadedUniqueID FROM %s WHERE ContentOrigin = %d";
        final String sideloadUIDQuery = String.format(Locale.US, statement, "LibraryContent", ContentOrigin.SIDE_LOADED.ordinal());
        return getStringListValue(sideloadUIDQuery, null);
    }

    /**
     * Returns the ImageIDs of all library rows as a set, so items sharing an image appear once.
     */
    Set<String> getLibraryImageIds() {
        final String statement = "SELECT ImageID FROM %s";
        final String imageIdsQuery = String.format(Locale.US, statement, "LibraryContent");
        return getStringHashSetValue(imageIdsQuery, null);
    }

    /**
     * Saves one item inside its own transaction so its Contents, type-specific and EPub rows
     * commit together. Called from saveContent, and from insertRecommendation and
     * insertRelatedReading, where it nests inside their batch transactions.
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private void insertContent(Content content) {
        getDb().beginTransaction();
        try {
            doContentInsert(content);
            getDb().setTransactionSuccessful();
        } finally {
            getDb().endTransaction();
        }
    }

    /**
     * Writes the shared Contents row first, then the row for the item's type. A Volume gets its
     * Books row through updateOrInsert keyed on ContentID, plus its EPub items when they are
     * already loaded in memory. A Magazine gets its Magazines row the same way. Any other type
     * only gets the Contents row. SQLException from replaceOrThrow is propagated so the caller's
     * transaction can roll back.
     */
    private void doContentInsert(Content content) throws SQLException {
        ContentValues contentCV = new ContentValues();

        addContentToContentValues(content, contentCV);

        getDb().replaceOrThrow("Contents", null, contentCV);

        if (content.getType() == ContentType.Volume) {
            ContentValues bookContentValues = new ContentValues();
            addVolumeToContentValues((Volume) content, bookContentValues);

            Where where = WhereBuilder.create().equalsArg("ContentID", content.getId()).build();
            updateOrInsert("Books", where, bookContentValues);

            // getEPubItemsWithoutGoingToDatabase only returns what is already in memory. When it
            // is null or empty, the stored EPub items are kept, because insertEPubItems, which
            // deletes and rewrites them, is skipped.
            EPubDecryptKeysStringStorableHashmap ePubItems = ((Volume) content)
                    .getEPubInfo().getEPubItemsWithoutGoingToDatabase();
            if (ePubItems != null && !ePubItems.isEmpty()) {
                insertEPubItems(content.getId(), ePubItems);
            }
        } else if (content.getType() == ContentType.Magazine) {
            ContentValues magazineContentValues = new ContentValues();
            addMagazineToContentValues((Magazine) content, magazineContentValues);
            Where where = WhereBuilder.create().equalsArg("ContentID", content.getId()).build();
            updateOrInsert("Magazines", where, magazineContentValues);
        }

    }

    /**
     * Replaces one Pulse_Data row per chapter, all in one transaction, so a failed replace rolls
     * back the whole batch.
     */
    void updatePulseData(final Collection<ChapterPulseData> pulseData) {
        new Querier<Void>().tryQuery(unused -> {
            getDb().beginTransaction();
            try {
                for (ChapterPulseData chapterData : pulseData) {
                    getDb().replaceOrThrow("Pulse_Data",
                            null, getPulseDataContentValues(chapterData));

                }
                getDb().setTransactionSuccessful();
            } finally {
                getDb().endTransaction();
            }
            return null;
        });
    }

    /**
     * Returns the pulse rows of a volume, narrowed to one EPub item when epubItemKey is non-null.
     * A null key returns every chapter's row. The key is matched as given;
     * getPulseDataContentValues stores the chapter path without lower-casing it.
     */
    List<ChapterPulseData> getChapterPulseData(String volumeID, String epubItemKey) {
        final WhereBuilderConnector whereBuilder = WhereBuilder.create().equalsArg("ParentContentID", volumeID);
        if (epubItemKey != null) {
            whereBuilder.and().equalsArg("EPubItemKey", epubItemKey);
        }
        return new Querier<List<ChapterPulseData>>().tryQuery(outCursor -> {
            List<ChapterPulseData> result = new ArrayList<>();
            outCursor.cursor = query("Pulse_Data", whereBuilder.build());
            // Returns the empty list early when the cursor holds no rows; the loop below would
            // give the same result.
            if (outCursor.cursor.getCount() == 0) {
                return result;
            }
            while (outCursor.cursor.moveToNext()) {
                final ChapterPulseData pulseData = populateChapterPulseData(outCursor.cursor);
                result.add(pulseData);
            }
            return result;
        });
    }

    /**
     * Replaces all EPub items of a volume in one transaction. It deletes every EPubItems row of
     * the volume first, then inserts each item with insertOrThrow, so a clash or error aborts and
     * rolls back the whole set. Anchors are keyed by item key rather than volume, so each key's
     * old anchors are deleted before its new ones are written. Item and anchor keys are stored
     * lower-cased by the content-value builders.
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private void insertEPubItems(String volumeID, EPubDecryptKeysStringStorableHashmap ePubItems) {
        getDb().beginTransaction();
        try {
            removeEPubItems(volumeID);
            for (String key : ePubItems.keySet()) {
                EPubItem item = ePubItems.get(key);
                getDb().insertOrThrow("EPubItems", null,
                        getEPubItemContentValues(item, key, volumeID));
                removeAnchors(key);
                for (Anchor anchor : item.getAnchorsList()) {
                    getDb().replaceOrThrow("Anchors", null,
                            getAnchorContentValues(anchor, key));
                }
            }
            getDb().setTransactionSuccessful();
        } finally {
            getDb().endTransaction();
        }
    }

    /**
     * Clears, in one transaction, everything hanging off a content item: EPub items, download
     * status, its bookmark (looked up through its entitlement ID), highlights, pulse data,
     * comments and dogears. The Contents, Books and Magazines rows themselves are left in place by
     * this method.
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private void removeContent(String contentId) {
        getDb().beginTransaction();
        try {
            final String[] contentIdWhereArg = new String[] { contentId };
            removeEPubItems(contentId);
            removeDownloadStatus(contentId);
            // The bookmark is removed through BookmarkProvider, using the entitlement ID that
            // EntitlementsDbProvider maps from the content ID.
            BookmarkProvider.getInstance().deleteBookmark(EntitlementsDbProvider.getInstance().getEntitlementId(contentId));
            removeHighlightsByContentID(contentId);
            removePulseData(contentId);
            removeComment(contentId);
            getDb().delete("Dogears", "ContentID = ?",
                    contentIdWhereArg);
            getDb().setTransactionSuccessful();
        } finally {
            getDb().endTransaction();
        }
    }

    /**
     * Deletes only the pulse data and comments of an item, together in one transaction, leaving
     * the content, highlights and bookmarks in place.
     */
    void removeContentAddOns(final String contentId) {
        new Querier<Void>().tryQuery(outCursor -> {
            getDb().beginTransaction();
            try {
                removePulseData(contentId);
                removeComment(contentId);

                getDb().setTransactionSuccessful();
            } finally {
                getDb().endTransaction();
            }
            return null;
        });
    }

    /**
     * Keyed on ParentContentID; like the other remove helpers below, it opens no transaction, so
     * atomicity comes from the caller.
     */
    private void removePulseData(String volumeID) {
        getDb().delete("Pulse_Data", "ParentContentID = ?",
                new String[] { volumeID });
    }

    private void removeComment(String volumeID) {
        getDb().delete("Comments", "ContentID = ?",
                new String[] { volumeID });
    }

    /**
     * Deletes highlights for several items at once by inlining the IDs as a quoted IN list, e.g.
     * ('a','b'); no arguments are bound.
     */
    private void removeHighlights(Iterable<String> contentIDs) {
        String contentIDsList = "('" + TextUtils.join("','", contentIDs) + "')";
        getDb().delete("Highlights", "ContentID IN "
                + contentIDsList,  null);
    }


    private void removeHighlightsByContentID(String volumeID) {
        getDb().delete("Highlights", "ContentID = ?",
                new String[] { volumeID });
    }

    /**
     * Deletes EPubItems rows by ParentContentID; anchors are keyed by item key and are not
     * affected.
     */
    private void removeEPubItems(String volumeID) {
        getDb().delete("EPubItems", "ParentContentID = ?",
                new String[] { volumeID });
    }

    /**
     * Deletes anchors by item key, compared exactly as passed.
     */
    private void removeAnchors(String epubItemKey) {
        getDb().delete("Anchors", "AnchorEPubItemKey = ?",
                new String[] { epubItemKey });
    }

    private void removeDownloadStatus(String volumeID) {
        getDb().delete("DownloadStatus", "ContentID = ?",
                new String[] { volumeID });
    }

    /**
     * Copies the Books columns of a volume into cv. The three EPub URLs are only put when
     * non-empty, so an empty URL is never written as an empty string, while sizes and EPub flags
     * are always written. EPubType and PageProgression are stored as ordinals and rendition spread
     * by enum name, matching the fromOrdinal and fromText calls in populateVolume.
     */
    private void addVolumeToContentValues(Volume content, ContentValues cv) {
        cv.put("ContentID", content.getId());

        String url = content.getEPubInfo().getFullEPub().getURL();
        if (!TextUtils.isEmpty(url)) {
            cv.put("FullEpubURL", url);
        }

        url = content.getEPubInfo().getSampleEPub().getURL();
        if (!TextUtils.isEmpty(url)) {
            cv.put("SampleEpubURL", url);
        }

        url = content.getEPubInfo().getTocEPub().getURL();
        if (!TextUtils.isEmpty(url)) {
            cv.put("TOCEpubURL", url);
        }

        cv.put("TOCEPubSize", content.getEPubInfo().getTocEPub().getSize());

        cv.put("SampleEPubSize", content.getEPubInfo().getSampleEPub().getSize());

        cv.put("FullEPubSize", content.getEPubInfo().getFullEPub().getSize());
        cv.put("EPubType", content.getEPubInfo().getType().ordinal());
        cv.put("PageProgression", content.getEPubInfo().getPageProgression().ordinal());
        cv.put("EPubViewportWidth", content.getEPubInfo().getViewportWidth());
        cv.put("EPubViewportHeight", content.getEPubInfo().getViewportHeight());
        cv.put("HasSMILData", content.getEPubInfo().hasSMILData());
        cv.put("HasMediaContent", content.getEPubInfo().hasMediaContent());
        cv.put("NavigationDocumentPath", content.getEPubInfo().getNavigationDocumentPath());
        cv.put("ObfuscationKey", content.getObfuscationKey());
        cv.put("ImagesOnlyStatus", Volume.ImagesOnlyStatus.toInt(content.isImagesOnly()));
        ContentValuesHelper.put(cv, "Series", content.getSeriesName());
        ContentValuesHelper.put(cv, "SeriesId", content.getSeriesId());
        ContentValuesHelper.put(cv, "SeriesNumber", content.getSeriesNumber());
        ContentValuesHelper.put(cv, "SeriesNumberFloat", content.getSeriesNumberFloat());
        cv.put("Subtitle", content.getSubtitle());
        cv.put("ISBN", content.getISBN());
        cv.put("RenditionSpread", content.getEPubInfo().getRenditionSpreadType().name());
        // Subscription IDs are joined with commas, e.g. [a, b] becomes "a,b", and split back by
        // splitApplicableSubscriptions on read.
        String applicableSubscriptionIds = TextUtils.join(",", content.getApplicableSubscriptions());
        cv.put("ApplicableSubscriptions", applicableSubscriptionIds);
    }

    /**
     * Copies the Magazines columns; the decrypt key is only put when non-empty, so an empty key is
     * never written.
     */
    private void addMagazineToContentValues(Magazine content, ContentValues cv) {
        cv.put("ContentID", content.getId());

        String decryptKey = content.getDecryptKey();
        if (!TextUtils.isEmpty(decryptKey)) {
            cv.put("DecryptKey", decryptKey);
        }

        cv.put("IssueNumber", content.getIssueNumber());
        cv.put("PublicationDate", content.getPublicationDate());
        cv.put("PublicationName", content.getPublicationName());
        cv.put("PublicationID", content.getPublicationID());
        cv.put("DeliveryFrequency", content.getDeliveryFrequency());
        cv.put("DownloadUrl", content.getDownloadUrl());
        cv.put("ZoomScale", content.getZoomScale());
    }

    /**
     * Copies the shared Contents columns. ContentType is stored by enum name and ContentOrigin
     * through ContentOrigin.toInt, which populateContent reverses with valueOf and fromInt.
     */
    private void addContentToContentValues(Content content, ContentValues cv) {
        cv.put("IsSocialEnabled", content.isSocialEnabled());
        cv.put("AverageRating", content.getRating());
        cv.put("NumRatings", content.getNumRatings());
        cv.put("Publisher", content.getPublisher());
        cv.put("ContentType", content.getType().name());
        cv.put("ContentID", content.getId());
        cv.put("CrossRevisionId", content.getCrossRevisionId());
        cv.put("Author", content.getAuthor());
        cv.put("InvertedAuthor", content.getInvertedAuthor());
        cv.put("Title", content.getTitle());
        cv.put("ImageID", content.getImageId());
        cv.put("SideLoadedUniqueID", content.getSideLoadedUniqueID());
        cv.put("ContentOrigin", ContentOrigin.toInt(content.getContentOrigin()));
        cv.put("Slug", content.getSlug());
        cv.put("Description", content.getDescription());
        cv.put("Language", content.getLanguage());
    }

    /**
     * The chapter path becomes the row's EPubItemKey; the pulse level is stored as its string
     * form.
     */
    private ContentValues getPulseDataContentValues(ChapterPulseData chapterData) {
        ContentValues cv = new ContentValues();
        cv.put("EPubItemKey", chapterData.getChapterPath());
        cv.put("ParentContentID", chapterData.getVolumeID());
        cv.put("LastPulseUpdateTime", chapterData.getLastUpdateTime());
        cv.put("PulseLevel", chapterData.getPulseLevelString());
        return cv;
    }

    /**
     * The key is lower-cased with the default locale before storage, so getEPubItems returns
     * lower-case keys and the anchor rows' keys (lower-cased the same way) match in its join.
     */
    private ContentValues getEPubItemContentValues(EPubItem item, String key, String volumeID) {
        ContentValues cv = new ContentValues();
        cv.put("ParentContentID", volumeID);
        cv.put("EPubItemKey", key.toLowerCase(Locale.getDefault()));
        cv.put("DecryptKey", item.getDecryptKey());
        cv.put("FullPath", item.getFullPath());
        cv.put("IsChapter", item.isChapter());
        cv.put("NCXOrder", item.getNcxOrder());
        cv.put("NavOrder", item.getNavOrder());
        cv.put("OpfID", item.getOpfID());
        cv.put("Title", item.getTitle());
        cv.put("SMILPath", item.getSMILPath());
        cv.put("Level", item.getLevel());
        cv.put("ShowInTOC", item.getShowInTOC());
        cv.put("Size", item.getSize());
        cv.put("IsObfuscated", item.isObfuscated());
        cv.put("MediaType", item.getMediaType());
        cv.put("ImageItemKey", item.getImageItemKey());
        return cv;
    }

    /**
     * Lower-cased the same way as EPubItemKey so that e.EPubItemKey = a.AnchorEPubItemKey holds in
     * getEPubItems.
     */
    private ContentValues getAnchorContentValues(Anchor anchor, String key) {
        ContentValues cv = new ContentValues();
        cv.put("AnchorEPubItemKey", key.toLowerCase(Locale.getDefault()));
        cv.put("AnchorValue", anchor.getValue());
        cv.put("AnchorTitle", anchor.getTitle());
        cv.put("AnchorLevel", anchor.getLevel());
        cv.put("AnchorShowInTOC", anchor.getShowInTOC());
        cv.put("AnchorNavOrder", anchor.getNavOrder());
        return cv;
    }

    /**
     * Status is stored through DownloadStatus.toInt, matching the fromInt used in
     * populateDownloadStatus.
     */
    private ContentValues getDownloadStatusContentValues(String contentID, DownloadStatus downloadStatus) {
        ContentValues cv = new ContentValues();
        cv.put("ContentID", contentID);
        cv.put("DownloadStatus", DownloadStatus.toInt(downloadStatus));
        return cv;
    }

    private DownloadStatus populateDownloadStatus(Cursor cursor) {
        return DownloadStatus.fromInt(getInt(cursor, "DownloadStatus"));
    }

    /**
     * Builds a Content of the subclass named in the row's ContentType column. The cursor must
     * carry the Contents columns plus the Books or Magazines columns, which LibraryContent and
     * ContentView rows provide. Any type other than Volume or Magazine returns null;
     * getContentsMap checks for that, while most list readers add the null as is.
     */
    private Content populateContent(Cursor cursor) {
        final Content content;
        ContentType contentType = ContentType.valueOf(getString(cursor, "ContentType"));
        if (contentType == ContentType.Volume) {
            Volume volume = new Volume();
            populateContent(volume, cursor);
            populateVolume(volume, cursor);
            content = volume;
        } else if (contentType == ContentType.Magazine) {
            Magazine magazine = new Magazine();
            populateContent(magazine, cursor);
            populateMagazine(magazine, cursor);
            content = magazine;
        } else {
            content = null;
        }

        return content;

    }

    /**
     * Copies the columns shared by every content type into the object; the subclass-specific
     * columns are read afterwards by populateVolume or populateMagazine.
     */
    private void populateContent(Content content, Cursor cursor) {
        content.setId(getString(cursor, "ContentID"));
        content.setCrossRevisionId(getString(cursor, "CrossRevisionId"));
        content.setAuthor(getString(cursor, "Author"));
        content.setInvertedAuthor(getString(cursor, "InvertedAuthor"));
        content.setImageId(getString(cursor, "ImageID"));
        content.setTitle(getString(cursor, "Title"));
        content.setContentOrigin(ContentOrigin.fromInt(getInt(cursor, "ContentOrigin")));
        content.setSideLoadedUniqueID(getString(cursor, "SideLoadedUniqueID"));
        content.setSlug(getString(cursor, "Slug"));
        content.setLanguage(getString(cursor, "Language"));
        content.setDescription(getString(cursor, "Description"));
        content.setPublisher(getString(cursor, "Publisher"));
        content.setRating(getInt(cursor, "AverageRating"));
        content.setNumRatings(getInt(cursor, "NumRatings"));
        content.setIsSocialEnabled(getBoolean(cursor, "IsSocialEnabled"));
    }

    private void populateVolume(Volume content, Cursor cursor) {
        content.getEPubInfo().getTocEPub().setSize(getLong(cursor, "TOCEPubSize"));
        content.getEPubInfo().getSampleEPub().setSize(getLong(cursor, "SampleEPubSize"));
        content.getEPubInfo().getFullEPub().setSize(getLong(cursor, "FullEPubSize"));
        content.getEPubInfo().getSampleEPub().setURL(getString(cursor, "SampleEpubURL"));
        content.getEPubInfo().getFullEPub().setURL(getString(cursor, "FullEpubURL"));
        content.getEPubInfo().getTocEPub().setURL(getString(cursor, "TOCEpubURL"));
        content.getEPubInfo().setCurrentEPubLevel(EPubUtil.getInstance().getHighestExistingEPubLevel(content.getId()));
        content.getEPubInfo().setType(EPubInfo.Type.fromOrdinal(getInt(cursor, "EPubType")));
        content.getEPubInfo().setPageProgression(EPubInfo.PageProgression.fromOrdinal(getInt(cursor, "PageProgression")));
        content.getEPubInfo().setViewportWidth(getInt(cursor, "EPubViewportWidth"));
        content.getEPubInfo().setViewportHeight(getInt(cursor, "EPubViewportHeight"));
        content.getEPubInfo().setHasSMILData(getBoolean(cursor, "HasSMILData"));
        content.getEPubInfo().setHasMediaContent(getBoolean(cursor, "HasMediaContent"));
        content.getEPubInfo().setNavigationDocumentPath(getString(cursor, "NavigationDocumentPath"));
        content.getEPubInfo().setRenditionSpreadType(RenditionSpreadType.fromText(getString(cursor, "RenditionSpread")));
        content.setObfuscationKey(getByteArray(cursor, "ObfuscationKey"));
        content.setSeriesName(getString(cursor, "Series"));
        content.setSeriesId(getString(cursor, "SeriesId"));
        content.setSeriesNumber(getString(cursor, "SeriesNumber"));
        content.setSeriesNumberFloat(getString(cursor, "SeriesNumberFloat"));
        content.setSubtitle(getString(cursor, "Subtitle"));
        content.setISBN(getString(cursor, "ISBN"));
        content.setIsImagesOnly(Volume.ImagesOnlyStatus.fromInt(getInt(cursor, "ImagesOnlyStatus")));
        content.setApplicableSubscriptions(splitApplicableSubscriptions(getString(cursor, "ApplicableSubscriptions")));
    }

    /**
     * A null column gives an empty list. Otherwise the text is split on commas into a fixed-size
     * Arrays.asList view, so "a,b" gives [a, b], and an empty string gives a one-element list
     * holding "".
     */
    private List<String> splitApplicableSubscriptions(String applicableSubscriptions) {
        return applicableSubscriptions != null ? Arrays.asList(applicableSubscriptions.split(",")) : Collections.emptyList();
    }

    /**
     * Copies the Magazines columns; PublicationDate is read as a long and ZoomScale as a double.
     */
    private void populateMagazine(Magazine content, Cursor cursor) {
        content.setDecryptKey(getString(cursor, "DecryptKey"));
        content.setIssueNumber(getInt(cursor, "IssueNumber"));
        content.setPublicationDate(getLong(cursor, "PublicationDate"));
        content.setPublicationName(getString(cursor, "PublicationName"));
        content.setPublicationID(getString(cursor, "PublicationID"));
        content.setDeliveryFrequency(getString(cursor, "DeliveryFrequency"));
        content.setDownloadUrl(getString(cursor, "DownloadUrl"));
        content.setZoomScale(getDouble(cursor, "ZoomScale"));
    }

    /**
     * Reads the count from the c alias that getAuthorWithMostVolumesInLibrary gives to COUNT(*).
     */
    private AuthorCount populateAuthorCount(Cursor cursor) {
        String author = getString(cursor, "Author");
        int count = getInt(cursor, "c");
        return new AuthorCount(author, count);
    }

    /**
     * Reads the Title column from the current row onward until the cursor passes the end. The
     * do-while reads before checking, so the cursor must already be on a valid row, which
     * getTitlesForAuthor ensures with moveToFirst.
     */
    private List<String> populateStringList(Cursor cursor) {
        List<String> titles = new ArrayList<>();
        do {
            final String title = getString(cursor, "Title");
            titles.add(title);
            cursor.moveToNext();
        } while (!cursor.isAfterLast());

        return titles;
    }

    /**
     * Copies the EPubItems columns; the item's key is not set here, since getEPubItems uses it as
     * the map key instead.
     */
    private EPubItem populateEPubItem(Cursor cursor) {
        EPubItem item = new EPubItem();
        //Leave id blank
        item.setDecryptKey(getString(cursor, "DecryptKey"));
        item.setFullPath(getString(cursor, "FullPath"));
        item.setIsChapter(getBoolean(cursor, "IsChapter"));
        item.setNcxOrder(getInt(cursor, "NCXOrder"));
        item.setOpfID(getString(cursor, "OpfID"));
        item.setNavOrder(getInt(cursor, "NavOrder"));
        item.setTitle(getString(cursor, "Title"));
        item.setSMILPath(getString(cursor, "SMILPath"));
        item.setLevel(getInt(cursor, "Level"));
        item.setShowInTOC(getBoolean(cursor, "ShowInTOC"));
        item.setSize(getLong(cursor, "Size"));
        item.setIsObfuscated(getBoolean(cursor, "IsObfuscated"));
        item.setMediaType(getString(cursor, "MediaType"));
        item.setImageItemKey(getString(cursor, "ImageItemKey"));
        return item;
    }

    /**
     * Copies the anchor columns that the LEFT JOIN in getEPubItems adds to each item row.
     */
    private Anchor populateAnchor(Cursor cursor) {
        Anchor anchor = new Anchor();
        //Leave ID blank for Anchors
        anchor.setValue(getString(cursor, "AnchorValue"));
        anchor.setTitle(getString(cursor, "AnchorTitle"));
        anchor.setLevel(getInt(cursor, "AnchorLevel"));
        anchor.setShowInTOC(getBoolean(cursor, "AnchorShowInTOC"));
        anchor.setNavOrder(getInt(cursor, "AnchorNavOrder"));
        return anchor;
    }

    /**
     * Builds pulse data from the row; the constructor takes volume ID, item key, level string and
     * update time in that order.
     */
    private ChapterPulseData populateChapterPulseData(Cursor cursor) {
        return new ChapterPulseData(getString(cursor, "ParentContentID"),
                getString(cursor, "EPubItemKey"),
                getString(cursor, "PulseLevel"),
                getLong(cursor, "LastPulseUpdateTime"));
    }

    /**
     * Deletes content according to the filter and returns (ContentID, ImageID) pairs of the
     * removed items. Each single-origin filter clears that origin's items, SIDE_LOADED clears
     * side-loaded items, and IN_CLOUD_LIBRARY first empties the whole Highlights table and then
     * clears both non-side-loaded origins. Any other filter deletes nothing and returns an empty
     * list.
     */
    ArrayList<Pair<String, String>> clearItems(ContentFilter filter) {
        ArrayList<Pair<String, String>> contentIDsAndImageIDsToDelete = new ArrayList<>();
        switch (filter) {
            case KOBO:
                contentIDsAndImageIDsToDelete = clearItemsOfContentOrigin(ContentOrigin.KOBO);
                break;
            case SIDE_LOADED:
                contentIDsAndImageIDsToDelete = clearSideLoadedItemsOnly();
                break;
            case INTERNET_ARCHIVE:
                contentIDsAndImageIDsToDelete = clearItemsOfContentOrigin(ContentOrigin.INTERNET_ARCHIVE);
                break;
            case IN_CLOUD_LIBRARY:
                clearTable("Highlights");
                contentIDsAndImageIDsToDelete = clearItemsOfContentOrigin(ContentOrigin.KOBO, ContentOrigin.INTERNET_ARCHIVE);
                break;
            default:
                break;
        }
        return contentIDsAndImageIDsToDelete;
    }

    /**
     * Reads ContentID, ImageID and origin of every Contents row and splits them in memory into
     * items to clear, which are returned, and items to keep. Deletion runs against the keep list
     * with NOT IN. For example, with A of a cleared origin and B side-loaded, the keep list is
     * [B], the delete removes every row except B, and the result is [(A, A's image)]. Highlights
     * are not touched here.
     */
    private ArrayList<Pair<String, String>> clearItemsOfContentOrigin(final ContentOrigin... contentOriginsToClear) {
        final String clearItemsQuery = "SELECT %s, %s, %s FROM %s";
        final String statement = String.format(Locale.US, clearItemsQuery, "ContentID",
                "ImageID", "ContentOrigin", "Contents");

        return new Querier<ArrayList<Pair<String, String>>>().tryQuery(outCursor -> {
            outCursor.cursor = getDb().rawQuery(statement, null);
            final ArrayList<Pair<String, String>> contentIDsAndImageIDs = new ArrayList<>();
            final ArrayList<String> contentIDsToPreserve = new ArrayList<>();
            while (outCursor.cursor.moveToNext()) {
                final ContentOrigin contentOrigin = ContentOrigin
                        .fromInt(outCursor.cursor.getInt(2));
                // ContentOrigin.fromInt converts the stored integer in column 2 before the
                // membership test.
                if (isInContentOriginList(contentOriginsToClear, contentOrigin)) {
                    contentIDsAndImageIDs.add(new Pair<>(outCursor.cursor.getString(0),
                            outCursor.cursor.getString(1)));
                } else {
                    contentIDsToPreserve.add(outCursor.cursor.getString(0));
                }
            }

            removeContents(contentIDsToPreserve, true);
            return contentIDsAndImageIDs;
        });
    }

    /**
     * Linear scan with identity comparison, which works for enum constants; an empty array gives
     * false.
     */
    private boolean isInContentOriginList(ContentOrigin[] contentOriginsToClear, ContentOrigin contentOrigin) {
        boolean result = false;
        for (ContentOrigin contentOriginToClear : contentOriginsToClear) {
            if (contentOriginToClear == contentOrigin) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Selects ContentID and ImageID of side-loaded rows and hands the statement to
     * removeContents(String), which also deletes their highlights.
     */
    private ArrayList<Pair<String, String>> clearSideLoadedItemsOnly() {
        final String clearItemsQuery = "SELECT %s, %s FROM %s WHERE %s = %d";
        final String statement = String.format(Locale.US, clearItemsQuery, "ContentID",
                "ImageID", "Contents",
                "ContentOrigin", ContentOrigin.SIDE_LOADED.ordinal());
        return removeContents(statement);
    }

    /**
     * Deletes every Contents row that nothing else refers to. An ID is kept when it appears in
     * LibraryContent, among recommendations with IsDeleted = 0, or as a ProductId in
     * Readable_Entitlements; the UNION of those three subqueries forms the NOT IN list. Returns
     * (ContentID, ImageID) of each removed row.
     */
    List<Pair<String, String>> deleteNonLibraryContents() {
        final String libraryContentIDsQuery = getLibraryContentIDsQuery();

        final String recommendationsQuery = "SELECT %s FROM %s WHERE %s = 0";
        final String formattedRecommendationsQuery = String.format(Locale.US, recommendationsQuery, "RecommendedVolumeID", "Recommendations", "IsDeleted");

        final String entitlementsQuery = "SELECT %s AS %s FROM %s";
        final String formattedEntitlementsQuery = String.format(Locale.US, entitlementsQuery, "ProductId", "ContentID", "Readable_Entitlements");

        final String clearItemsQuery = "SELECT %s, %s FROM %s WHERE %s NOT IN (%s UNION %s UNION %s)";

        final String statement = String.format(Locale.US, clearItemsQuery, "ContentID",
                "ImageID", "Contents", "ContentID",
                libraryContentIDsQuery, formattedRecommendationsQuery, formattedEntitlementsQuery);
        return removeContents(statement);
    }

    /**
     * Runs a SELECT whose first two columns are ContentID and ImageID, collects them, deletes the
     * items with an IN list, then deletes their highlights. The highlight delete happens after
     * removeContents' transaction has committed, not inside it.
     */
    private ArrayList<Pair<String, String>> removeContents(final String statement) {
        return new Querier<ArrayList<Pair<String, String>>>().tryQuery(outCursor -> {
            outCursor.cursor = getDb().rawQuery(statement, null);
            final ArrayList<Pair<String, String>> contentIDsAndImageIDs = new ArrayList<>();
            final Collection<String> contentIDs = new ArrayList<>();
            while (outCursor.cursor.moveToNext()) {
                contentIDsAndImageIDs.add(new Pair<>(outCursor.cursor.getString(0),
                        outCursor.cursor.getString(1)));
                contentIDs.add(outCursor.cursor.getString(0));
            }
            removeContents(contentIDs, false);
            removeHighlights(contentIDs);

            return contentIDsAndImageIDs;
        });
    }

    /**
     * Deletes the given IDs from every dependent table in one transaction. When
     * shouldRemoveCollectionFromQuery is true the ID list is a keep list and each statement uses
     * NOT IN instead of IN. The IDs are inlined, e.g. ('a','b'). Bookmarks are keyed by
     * entitlement ID, so the where for them is built from EntitlementsDbProvider's mapping and
     * negated the same way; that lookup happens before the transaction opens.
     */
    private void removeContents(Collection<String> contentIDs, boolean shouldRemoveCollectionFromQuery) {
        final String contentIDsList = String.format(Locale.ENGLISH, "('%s')", TextUtils.join("','", contentIDs));
        String removeItemsQuery = shouldRemoveCollectionFromQuery ? "DELETE FROM %s WHERE %s NOT IN %s"
                : "DELETE FROM %s WHERE %s IN %s";

        WhereBuilderExpression builder = WhereBuilder.create();
        if (shouldRemoveCollectionFromQuery) {
            builder.not();
        }
        final Where bookmarksWhere = builder
                .in("EntitlementId",
                        EntitlementsDbProvider.getInstance().getEntitlementIds(contentIDs)).build();

        getDb().beginTransaction();
        try {
            getDb().execSQL(String.format(Locale.US, removeItemsQuery, "Contents",
                    "ContentID", contentIDsList));
            getDb().execSQL(String.format(Locale.US, removeItemsQuery, "Books",
                    "ContentID", contentIDsList));
            getDb().execSQL(String.format(Locale.US, removeItemsQuery, "Magazines",
                    "ContentID", contentIDsList));
            // Bookmarks go through delete with bound arguments from the Where object, while the
            // other tables use execSQL with the inlined list.
            getDb().delete("Bookmarks", bookmarksWhere.getWhereClause(), bookmarksWhere.getWhereArgs());
            getDb().execSQL(String.format(Locale.US, removeItemsQuery, "EPubItems",
                    "ParentContentID", contentIDsList));
            getDb().execSQL(String.format(Locale.US, removeItemsQuery, "DownloadStatus",
                    "ContentID", contentIDsList));
            getDb().execSQL(String.format(Locale.US, removeItemsQuery, "Pulse_Data",
                    "ParentContentID", contentIDsList));
            getDb().execSQL(String.format(Locale.US, removeItemsQuery, "Comments",
                    "ContentID", contentIDsList));
            // Recommendations are matched on RecommendedVolumeID rather than ContentID.
            getDb().execSQL(String.format(Locale.US, removeItemsQuery,
                    "Recommendations", "RecommendedVolumeID",
                    contentIDsList));

            getDb().setTransactionSuccessful();
        } finally {
            getDb().endTransaction();
        }
    }

    /**
     * Returns every ContentID in LibraryContent as a set.
     */
    Set<String> getLibraryContentIDs() {
        final String libraryContentIDsQuery = getLibraryContentIDsQuery();
        return getStringHashSetValue(libraryContentIDsQuery, null);
    }

    /**
     * Returns library IDs of volumes only, with the type name inlined as a quoted literal.
     */
    Set<String> getLibraryBookContentIds() {
        final String query = String.format("SELECT %s FROM %s WHERE %s = '%s'",
                "ContentID", "LibraryContent",
                "ContentType", ContentType.Volume.toString());
        return getStringHashSetValue(query, null);
    }

    /**
     * Shared subquery text, used as an IN / NOT IN source by recommendation, related-reading,
     * highlight and cleanup queries.
     */
    private String getLibraryContentIDsQuery() {
        String libraryContentIDsQuery = "SELECT %s FROM %s";
        return String.format(Locale.ENGLISH, libraryContentIDsQuery,
                "ContentID", "LibraryContent");
    }

    /**
     * Counts LibraryContent rows for a filter. Non-ALL filters add the origin clause from
     * ContentFilter; when that clause is empty, no origin filter applies. Excluding previews adds
     * Accessibility = the Full value, and for SIDE_LOADED or ALL also ORs in side-loaded rows. AND
     * binds tighter than OR, so for SIDE_LOADED the result is (origin clause AND Full) OR
     * side-loaded. For ALL without previews the where reads WHERE Accessibility = Full OR
     * ContentOrigin == the side-loaded ordinal.
     */
    int getLocalLibrarySize(ContentFilter contentFilter, boolean shouldIncludePreviews) {
        String whereStatement = "";

        if (contentFilter != ContentFilter.ALL) {

            String contentOriginClause = ContentFilter.sqlWhereClauseForContentOrigin(contentFilter);
            if (!TextUtils.isEmpty(contentOriginClause)) {
                whereStatement = String.format(Locale.ENGLISH, " WHERE %s ", contentOriginClause);
            }
        }

        if (!shouldIncludePreviews) {
            if (!TextUtils.isEmpty(whereStatement)) {
                whereStatement += String.format(Locale.ENGLISH, " AND %s = '%s'", "Accessibility", ReadableEntitlementAccessibility.Full);
            } else {
                whereStatement = String.format(Locale.ENGLISH, " WHERE %s = '%s'", "Accessibility", ReadableEntitlementAccessibility.Full);
            }

            if (contentFilter == ContentFilter.SIDE_LOADED || contentFilter == ContentFilter.ALL) {
                whereStatement += String.format(Locale.ENGLISH, " OR %s == %d", "ContentOrigin", ContentOrigin.SIDE_LOADED.ordinal());
            }
        }

        final String libraryContentIDsQuery = "SELECT COUNT(*) FROM %s %s";
        final String formattedQuery = String.format(Locale.US, libraryContentIDsQuery, "LibraryContent", whereStatement);
        return getIntValue(formattedQuery, null);
    }

    /**
     * Counts non-side-loaded library volumes with no usable Currency or an Amount of '0'. A volume
     * without a Prices row is counted, because the LEFT JOIN gives NULL and NULLIF(NULL,'') IS
     * NULL is true. COUNT counts joined rows, so one volume with two qualifying price rows adds
     * two.
     */
    int getNumFreeBooksInLibrary() {

        String statement = "SELECT COUNT(c.%s) FROM %s c" +
                " LEFT JOIN %s p ON c.%s = p.%s" +
                " WHERE c.%s = ? AND c.%s != %d AND (NULLIF(p.%s, '') IS NULL OR p.%s = '0')";
        final String query = String.format(Locale.US, statement,
                "ContentID", "LibraryContent",
                "Prices", "ContentID", "ContentID",
                "ContentType",
                "ContentOrigin", ContentOrigin.SIDE_LOADED.ordinal(),
                "Currency", "Amount");

        return getIntValue(query, new String[] { ContentType.Volume.name() });
    }

    /**
     * Counts library magazines; the type name is inlined through toString.
     */
    int getNumMagazinesInLibrary() {
        final String statement = "SELECT COUNT(%s) FROM %s WHERE %s = '%s'";
        final String query = String.format(Locale.US, statement, "ContentID",
                "LibraryContent", "ContentType",
                ContentType.Magazine.toString());
        return getIntValue(query, null);
    }

    /**
     * Counts library rows whose OriginCategory equals the bound Purchased string, excluding
     * INTERNET_ARCHIVE origin.
     */
    int getNumPaidContentInLibrary() {
        final String query = String.format(Locale.US, "SELECT COUNT(%s) FROM %s WHERE %s = ? AND %s != %d",
                "ContentID",
                "LibraryContent", "OriginCategory", "ContentOrigin", ContentOrigin.INTERNET_ARCHIVE.ordinal());

        String[] whereArgs = new String[] { OriginCategory.Purchased.toString() };

        return getIntValue(query, whereArgs);
    }

    /**
     * Total number of library rows.
     */
    int getNumContentInLibrary() {
        final String statement = "SELECT COUNT(%s) FROM %s";
        final String query = String.format(Locale.US, statement, "ContentID",
                "LibraryContent");
        return getIntValue(query, null);
    }

    /**
     * Library rows of any origin except side-loaded.
     */
    int getNumNotSideloadedContentInLibrary() {
        final String statement = "SELECT COUNT(%s) FROM %s WHERE %s != %d";
        final String query = String.format(Locale.US, statement, "ContentID",
                "LibraryContent", "ContentOrigin", ContentOrigin.SIDE_LOADED.ordinal());
        return getIntValue(query, null);
    }

    /**
     * Updates only the columns present in highlightValues on the row with this HighlightID,
     * without its own transaction.
     */
    void updateHighlightValues(final String highlightId, final ContentValues highlightValues) {

        new Querier<Void>().tryQuery(unused -> {
            final String whereClause = "HighlightID = ?";
            getDb().update("Highlights", highlightValues,
                    whereClause, new String[] { highlightId });
            return null;
        });
    }

    /**
     * Writes one highlight by replace, so saving again under the same key overwrites the stored
     * row.
     */
    public void saveHighlight(final Highlight highlight) {
        new Querier<Void>().tryQuery(unused -> {
            insertHighlight(highlight);
            return null;
        });
    }

    /**
     * Replaces every highlight in one transaction; one failing replaceOrThrow rolls back the whole
     * batch.
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    void saveHighlights(final Iterable<Highlight> highlights) {
        new Querier<Void>().tryQuery(unused -> {
            getDb().beginTransaction();
            try {
                for (Highlight highlightToInsert : highlights) {
                    insertHighlight(highlightToInsert);
                }
                getDb().setTransactionSuccessful();
            } finally {
                getDb().endTransaction();
            }
            return null;
        });
    }

    private void insertHighlight(Highlight highlight) {
        getDb().replaceOrThrow("Highlights", null, getHighlightContentValues(highlight));
    }

    /**
     * Maps every highlight field to a column. The color is stored as its CSS class name, and
     * populateHighlight passes that string back to setHighlightColor.
     */
    private ContentValues getHighlightContentValues(Highlight highlight) {
        ContentValues cv = new ContentValues();
        cv.put("HighlightID", highlight.getId());
        cv.put("ContentID", highlight.getContentID());
        cv.put("ChapterNumber", highlight.getChapterNumber());
        cv.put("ChapterProgress", highlight.getChapterProgress());
        cv.put("StartElementPath", highlight.getStartElementPath());
        cv.put("StartCharOffset", highlight.getStartCharOffset());
        cv.put("EndElementPath", highlight.getEndElementPath());
        cv.put("EndCharOffset", highlight.getEndCharOffset());
        cv.put("HighlightText", highlight.getHighlightText());
        cv.put("IsDeleted", highlight.isDeleted());
        cv.put("IsAnnotation", highlight.isAnnotation());
        cv.put("NoteText", highlight.getNoteText());
        cv.put("IsKoboBook", highlight.isKoboBook());
        cv.put("CloudID", highlight.getCloudID());
        cv.put("Version", highlight.getVersion());
        cv.put("SentToServer", highlight.isSentToServer());
        cv.put("LastModified", highlight.getLastModified());
        cv.put("ChapterPath", highlight.getChapterPath());
        cv.put("ChapterTitle", highlight.getChapterTitle());
        cv.put("HighlightColor", highlight.getHighlightColor().getCssClassName());
        return cv;
    }

    /**
     * Reverses getHighlightContentValues; chapter progress is read with getReal and the color as
     * the stored class-name string.
     */
    private Highlight populateHighlight(Cursor cursor) {
        Highlight highlight = new Highlight();
        highlight.setId(getString(cursor, "HighlightID"));
        highlight.setContentID(getString(cursor, "ContentID"));
        highlight.setChapterNumber(getInt(cursor, "ChapterNumber"));
        highlight.setChapterProgress(getReal(cursor, "ChapterProgress"));
        highlight.setStartElementPath(getString(cursor, "StartElementPath"));
        highlight.setStartCharOffset(getInt(cursor, "StartCharOffset"));
        highlight.setEndElementPath(getString(cursor, "EndElementPath"));
        highlight.setEndCharOffset(getInt(cursor, "EndCharOffset"));
        highlight.setHighlightText(getString(cursor, "HighlightText"));
        highlight.setDeleted(getBoolean(cursor, "IsDeleted"));
        highlight.setAnnotation(getBoolean(cursor, "IsAnnotation"));
        highlight.setNoteText(getString(cursor, "NoteText"));
        highlight.setIsKoboBook(getBoolean(cursor, "IsKoboBook"));
        highlight.setCloudID(getString(cursor, "CloudID"));
        highlight.setVersion(getString(cursor, "Version"));
        highlight.setSentToServer(getBoolean(cursor, "SentToServer"));
        highlight.setLastModified(getLong(cursor, "LastModified"));
        highlight.setChapterPath(getString(cursor, "ChapterPath"));
        highlight.setChapterTitle(getString(cursor, "ChapterTitle"));
        highlight.setHighlightColor(getString(cursor, "HighlightColor"));
        return highlight;
    }

    /**
     * Counts the highlights of one item that are not soft-deleted. For HIGHLIGHTS_ONLY or
     * ANNOTATIONS_ONLY, the filter's isAnnotationValue (0 or 1) is appended as an IsAnnotation
     * literal; ALL appends nothing.
     */
    int getNumHighlights(String contentID, HighlightFilter highlightFilter) {
        String statement = "SELECT COUNT(*) FROM %s WHERE %s = ? AND %s = %d";
        String query = String.format(
                Locale.US, statement, "Highlights",
                "ContentID",
                "IsDeleted", 0);

        if (highlightFilter != HighlightFilter.ALL) {
            query += String.format(
                    Locale.US, " AND %s = %d", "IsAnnotation", highlightFilter.isAnnotationValue);
        }

        return getIntValue(query, new String[] { contentID });
    }

    /**
     * Looks up by local HighlightID.
     */
    public Highlight getHighlight(String highlightID) {
        return getHighlight("HighlightID", highlightID);
    }

    /**
     * Looks up by the server-side CloudID.
     */
    Highlight getHighlightByCloudId(String highlightCloudId) {
        return getHighlight("CloudID", highlightCloudId);
    }

    /**
     * Returns the first highlight whose given column equals the bound value, or null when none
     * does. The column name is formatted into the SQL, so it must be a real Highlights column.
     */
    private Highlight getHighlight(String columnName, String columnValue) {
        String statement = "SELECT * FROM %s WHERE %s = ?";
        String query = String.format(Locale.US, statement, "Highlights", columnName);

        return new Querier<Highlight>().tryQuery(outCursor -> {
            outCursor.cursor = getDb().rawQuery(query, new String[] { columnValue });

            if (outCursor.cursor.moveToFirst()) {
                return populateHighlight(outCursor.cursor);
            } else {
                return null;
            }
        });
    }

    /**
     * Highlights of one item ordered by chapter, then position within the chapter. A chapterNumber
     * of -1 means every chapter.
     */
    List<Highlight> getHighlightsInProgressOrder(
            String contentID, int chapterNumber, HighlightFilter highlightFilter) {
        return getHighlights(contentID, chapterNumber,
                "ChapterNumber ASC, ChapterProgress ASC ", highlightFilter);
    }

    /**
     * Every highlight and annotation of the item (one chapter, or all when chapterNumber is -1),
     * oldest modification first.
     */
    List<Highlight> getAllHighlights(String contentID, int chapterNumber) {
        return getHighlights(contentID, chapterNumber,
                "LastModified ASC ",
                HighlightFilter.ALL);
    }

    /**
     * Selects highlights that were never sent: CloudID null or empty, SentToServer 0, ContentID
     * not starting with "S-", and content still in the library. In the format string %%, becomes a
     * single %, so the pattern is 'S-%'.
     */
    List<Highlight> getUnsentNewHighlights() {
        String libraryContentIDsQuery = getLibraryContentIDsQuery();
        String statement = "SELECT * FROM %s WHERE NULLIF(%s, '') IS NULL AND %s = 0 AND %s NOT LIKE '%s%%' AND %s IN (%s)";
        String query = String.format(Locale.US, statement,
                "Highlights", "CloudID",
                "SentToServer", "ContentID",
                "S-", "ContentID",
                libraryContentIDsQuery);

        return getHighlightsForQuery(query);
    }

    /**
     * Runs a complete SELECT on Highlights and maps every row; no arguments are bound.
     */
    private List<Highlight> getHighlightsForQuery(String query) {
        return new Querier<List<Highlight>>().tryQuery(outCursor -> {
            outCursor.cursor = getDb().rawQuery(query, null);
            ArrayList<Highlight> highlights = new ArrayList<>();
            while (outCursor.cursor.moveToNext()) {
                highlights.add(populateHighlight(outCursor.cursor));
            }

            return highlights;
        });
    }

    /**
     * Selects highlights that have a CloudID but changed locally: not yet sent, not deleted, and
     * ContentID not starting with "S-". Unlike the new-highlight query, there is no library
     * membership test here.
     */
    List<Highlight> getUnsentUpdatedHighlights() {
        String statement = "SELECT * FROM %s WHERE NULLIF(%s, '') IS NOT NULL AND NOT %s AND NOT %s AND %s NOT LIKE '%s%%'";
        String query = String.format(Locale.US, statement,
                "Highlights", "CloudID",
                "SentToServer", "IsDeleted",
                "ContentID", "S-");

        return getHighlightsForQuery(query);
    }

    /**
     * Builds the where for getHighlightsInProgressOrder and getAllHighlights. Only contentID is
     * bound; the annotation flag and chapter number are appended as literals, and soft-deleted
     * rows are always excluded. For example, HIGHLIGHTS_ONLY and chapter 3 give ContentID = ? AND
     * IsAnnotation = 0 AND ChapterNumber = 3 AND IsDeleted = 0.
     */
    private List<Highlight> getHighlights(String contentID, int chapterNumber, String orderBy, HighlightFilter highlightFilter) {
        String whereClause = "ContentID = ?";
        if (highlightFilter != HighlightFilter.ALL) {
            whereClause += " AND IsAnnotation = " + highlightFilter.isAnnotationValue;
        }
        if (chapterNumber != -1) {
            whereClause += " AND ChapterNumber = " + chapterNumber;
        }
        whereClause += " AND IsDeleted = 0 ";

        final String finalWhere = whereClause;
        return new Querier<List<Highlight>>().tryQuery(outCursor -> {
            outCursor.cursor = getDb().query("Highlights", null, finalWhere,
                    new String[] { contentID }, null
                    , null, orderBy);
            ArrayList<Highlight> highlights = new ArrayList<>();
            while (outCursor.cursor.moveToNext()) {
                highlights.add(populateHighlight(outCursor.cursor));
            }
            return highlights;
        });
    }

    protected JSONArray getTableAsJSON(String tableName, String orderBy) {
        final Map<String, String> columnTypes = getColumnTypes(tableName);

        return new Querier<JSONArray>().tryQuery(outCursor -> {
            outCursor.cursor = getDb().query(tableName, null, null, null, null, null, orderBy);
            return getResultsAsJSON(outCursor.cursor, columnTypes);
        });
    }

    /**
     * Soft-deletes every highlight at once, stamping LastModified with DateUtil.getStandardDate.
     * The rows stay in the table for getDeletedCloudHighlights and cleanupLocalHighlights.
     */
    void markAllHighlightsForDeletion() {
        ContentValues highlightCV = new ContentValues();
        highlightCV.put("IsDeleted", true);
        highlightCV.put("LastModified", DateUtil.getStandardDate());

        new Querier<Void>().tryQuery(unused -> {
            getDb().update("Highlights", highlightCV, null, null);
            return null;
        });
    }

    /**
     * Soft-deletes one highlight with the caller's timestamp; the row is physically removed later
     * by cleanupLocalHighlights or deleteCloudHighlights.
     */
    void deleteHighlight(final String highlightID, final long dateLastModified) {
        final ContentValues highlightCV = new ContentValues();
        highlightCV.put("IsDeleted", true);
        highlightCV.put("LastModified", dateLastModified);

        new Querier<Void>().tryQuery(unused -> {
            getDb().update("Highlights", highlightCV, "HighlightID = ?", new String[] { highlightID });
            return null;
        });
    }

    /**
     * Physically deletes highlights whose CloudID is in the list. Null or empty lists return at
     * once. Each ID is wrapped in double quotes and joined with commas, so [a, b] becomes CloudID
     * IN ("a","b").
     */
    void deleteCloudHighlights(final List<String> cloudIDs) {
        if (cloudIDs == null || cloudIDs.isEmpty()) {
            return;
        }

        StringBuilder whereBuilder = new StringBuilder();
        for (int i = 0; i < cloudIDs.size(); i++) {
            if (i > 0) {
                whereBuilder.append(',');
            }
            whereBuilder.append("\"").append(cloudIDs.get(i)).append("\"");
        }

        String whereClause = "CloudID IN (" + whereBuilder + ")";

        deleteHighlights(whereClause);
    }

    /**
     * Selects soft-deleted highlights that have a CloudID and a ContentID not starting with "S-".
     */
    List<Highlight> getDeletedCloudHighlights() {
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("SELECT * FROM ").append("Highlights").append(" WHERE")
                .append(" NULLIF(").append("CloudID").append(", '') IS NOT NULL")
                .append(" AND ").append("IsDeleted")
                .append(" AND ").append("ContentID").append(" NOT LIKE '")
                .append("S-").append("%'");

        return getHighlightsForQuery(whereClause.toString());
    }

    /**
     * Physically removes soft-deleted highlights that never received a CloudID.
     */
    void cleanupLocalHighlights() {
        StringBuilder whereClause = new StringBuilder();
        whereClause
                .append("NULLIF(").append("CloudID").append(", '') IS NULL");
        whereClause.append(" AND ").append("IsDeleted");

        deleteHighlights(whereClause.toString());
    }

    /**
     * Deletes matching rows repeatedly until a pass reports zero deletions, so any matching row
     * means at least two delete calls. The where clause is used as is, with no bound arguments.
     */
    private void deleteHighlights(final String whereClause) {
        new Querier<Void>().tryQuery(unused -> {
            int numDeleted;
            do {
                numDeleted = getDb().delete("Highlights", whereClause, null);
            } while (numDeleted > 0);
            return null;
        });
    }

    /**
     * Tests for a row in Contents of any type with this ID; used before inserting content that
     * arrives with a recommendation or related reading.
     */
    private boolean doesVolumeExist(final String volumeID) {
        String statement = "SELECT COUNT(*) FROM %s WHERE %s = ?";
        String query = String.format(Locale.US, statement, "Contents",
                "ContentID");
        return getIntValue(query, new String[] { volumeID }) > 0;
    }

    // Recommendations

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public List<String> saveRecommendations(final Iterable<Recommendation> recommendations) {
        // Upserts every recommendation in one transaction and returns their IDs in input order.
        // insertRecommendation may open nested transactions (insertContent, updateContentValues),
        // which commit only with this outer one.
        return new Querier<List<String>>().tryQuery(outCursor -> {
            getDb().beginTransaction();
            List<String> recommendationIds = new ArrayList<>();
            try {
                for (Recommendation r : recommendations) {
                    insertRecommendation(r);
                    recommendationIds.add(r.getId());
                }
                getDb().setTransactionSuccessful();
            } finally {
                getDb().endTransaction();
            }
            return recommendationIds;
        });
    }

    /**
     * Extends the base query (joined with ContentView, excluding library volumes and soft-deleted
     * rows) to USER and TASTE_PROFILE types. The type IDs are inlined as numbers. When
     * onlyIncludeNewOnes is true, it keeps only rows with IsNew = 1, then orders by
     * OrderFromServer.
     */
    public List<Recommendation> getLocalUserRecommendations(boolean onlyIncludeNewOnes) {
        StringBuilder queryBuilder = getRecommendationQueryBuilder();
        queryBuilder.append(" AND (")
                .append("RecommendationType")
                .append(" = ").append(RecommendationType.USER.getId())
                .append(" OR ")
                .append("RecommendationType")
                .append(" = ").append(RecommendationType.TASTE_PROFILE.getId())
                .append(")");

        if (onlyIncludeNewOnes) {
            queryBuilder.append(" AND ")
                    .append("Recommendations").append(".")
                    .append("IsNew")
                    .append(" = 1 "); //1 Means true
        }
        queryBuilder.append(" ORDER BY ")
                .append("OrderFromServer");

        return getRecommendations(queryBuilder.toString());
    }

    /**
     * Same base query restricted to the SUBSCRIPTION type, in server order.
     */
    public List<Recommendation> getLocalSubscriptionRecommendations() {
        StringBuilder queryBuilder = getRecommendationQueryBuilder();
        queryBuilder.append(" AND (")
                .append("RecommendationType")
                .append(" = ").append(RecommendationType.SUBSCRIPTION.getId())
                .append(")")
                .append(" ORDER BY ")
                .append("OrderFromServer");

        return getRecommendations(queryBuilder.toString());
    }

    /**
     * IDs of USER and TASTE_PROFILE recommendations.
     */
    public List<String> getUserRecommendationIds() {
        return getRecommendationIds(Arrays.asList(
                RecommendationType.USER, RecommendationType.TASTE_PROFILE));
    }

    /**
     * IDs of SUBSCRIPTION recommendations.
     */
    public List<String> getSubsRecommendationIds() {
        return getRecommendationIds(Collections.singletonList(
                RecommendationType.SUBSCRIPTION));
    }

    /**
     * Reads RecommendedVolumeID for the given types, whose IDs are converted to strings for the IN
     * clause. Unlike the base query, this neither skips library volumes nor soft-deleted rows.
     */
    private List<String> getRecommendationIds(final Collection<RecommendationType> recommendationTypes) {
        final Collection<String> recommendationTypeIds = Helper.map(recommendationTypes,
                recommendationType -> String.valueOf(recommendationType.getId()));

        final Where where = WhereBuilder.create()
                .in("RecommendationType", recommendationTypeIds)
                .build();

        return new Querier<List<String>>().tryQuery(outCursor -> {
            outCursor.cursor = getDb().query(
                    "Recommendations",
                    new String[] { "RecommendedVolumeID" },
                    where.getWhereClause(), where.getWhereArgs(), null, null, null);

            List<String> recommendationIds = new ArrayList<>();
            if (outCursor.cursor.getCount() != 0) {
                while (outCursor.cursor.moveToNext()) {
                    recommendationIds.add(getString(outCursor.cursor, "RecommendedVolumeID"));
                }
            }
            return recommendationIds;
        });
    }

    /**
     * Returns the first visible recommendation for a volume, or null when it is absent, deleted or
     * the volume is already in the library. vId is bound.
     */
    public Recommendation getRecommendation(String vId) {
        StringBuilder queryBuilder = getRecommendationQueryBuilder();
        queryBuilder.append(" AND ")
                .append("Recommendations").append(".")
                .append("RecommendedVolumeID")
                .append(" = ? LIMIT 1");

        final String selectQuery = queryBuilder.toString();
        final String[] selectArgs = new String[] { vId };

        return new Querier<Recommendation>().tryQuery(outCursor -> {
            outCursor.cursor = getDb().rawQuery(selectQuery, selectArgs);
            return outCursor.cursor.moveToNext() ? populateRecommendation(outCursor.cursor) : null;
        });
    }

    /**
     * Soft-deletes every recommendation row for the volume, whatever its type, by setting
     * IsDeleted; rows are kept so later upserts do not bring it back.
     */
    public void removeRecommendation(final String vId) {
        //Soft deletion
        final ContentValues cv = new ContentValues();
        cv.put("IsDeleted", true);

        new Querier<Void>().tryQuery(outCursor -> {
            getDb().update("Recommendations",
                    cv, "RecommendedVolumeID = ?", new String[] { vId });
            return null;
        });
    }

    /**
     * Hard-deletes every recommendation, deleted or not.
     */
    public void deleteAllRecommendations() {
        new Querier<Void>().tryQuery(outCursor -> {
            getDb().delete("Recommendations", null, null);
            return null;
        });
    }

    /**
     * Hard-deletes by volume IDs inlined as a quoted list, e.g. ('a','b').
     */
    public void deleteRecommendationsByIds(final Iterable<String> recommendationIds) {
        new Querier<Void>().tryQuery(unused -> {
            String recommendationIdsList = "('" + TextUtils.join("','", recommendationIds) + "')";
            getDb().delete("Recommendations", "RecommendedVolumeID IN "
                    + recommendationIdsList,  null);
            return null;
        });
    }

    /**
     * Upserts one recommendation. Content carried with it is inserted when no Contents row exists;
     * otherwise only its AverageRating is refreshed. The row is matched on volume, type and
     * related volume, with an empty related ID matched as ''. An update keeps IsNew false and
     * leaves IsDeleted alone. Only when no row matched is the recommendation written with IsNew
     * true and its own IsDeleted flag.
     */
    private void insertRecommendation(Recommendation r) {

        if (r.getContent() != null) {
            if (!doesVolumeExist(r.getId())) {
                insertContent(r.getContent());
            } else {
                final Content volume = r.getContent();
                final ContentValues values = new ContentValues();
                values.put("AverageRating", volume.getRating());

                updateContentValues(volume, values);
            }
        }

        StringBuilder whereClause = new StringBuilder()
                .append("RecommendedVolumeID").append(" = ? AND ")
                .append("RecommendationType").append(" = ? AND ");

        String[] whereArgs;
        if (TextUtils.isEmpty(r.getRelatedVolumeId())) {
            whereClause.append("RelatedVolumeID").append(" = ''");
            whereArgs = new String[] { r.getId(), Integer.toString(r.getType().getId()) };
        } else {
            whereClause.append("RelatedVolumeID").append(" = ?");
            whereArgs = new String[] { r.getId(), Integer.toString(r.getType().getId()), r.getRelatedVolumeId() };
        }

        //Assume not new; only a newly inserted recommendation is marked as new
        r.setIsNew(false);

        ContentValues valuesToUpdate = getUpdateRecommendationContentValues(r);
        int updated = getDb().update("Recommendations", valuesToUpdate, whereClause.toString(), whereArgs);
        if (updated == 0) {
            r.setIsNew(true);
            getDb().replaceOrThrow("Recommendations", null, getInsertRecommendationContentValues(r));
        }
    }

    /**
     * Columns written on update. IsDeleted is left out so that an update keeps the stored
     * soft-delete flag.
     */
    private ContentValues getUpdateRecommendationContentValues(Recommendation r) {
        ContentValues values = new ContentValues();
        values.put("RecommendedVolumeID", r.getId());
        values.put("RelatedVolumeID", r.getRelatedVolumeId());
        values.put("RecommendationType", r.getType().getId());
        values.put("OrderFromServer", r.getOrderFromServer());
        values.put("IsNew", r.isNew());
        return values;
    }

    /**
     * Insert values add IsDeleted on top of the update set, so only new rows take the flag from
     * the object.
     */
    private ContentValues getInsertRecommendationContentValues(Recommendation r) {
        ContentValues values = getUpdateRecommendationContentValues(r);
        values.put("IsDeleted", r.isDeleted());
        return values;
    }

    /**
     * Base SELECT joining Recommendations with ContentView. It excludes volumes already in the
     * library and soft-deleted rows. It returns a StringBuilder so callers can append more AND
     * conditions and an ORDER BY.
     */
    private StringBuilder getRecommendationQueryBuilder() {
        final String query = "SELECT * FROM %s JOIN %s ON %s = %s";
        final String formattedQuery = String.format(Locale.US, query, "Recommendations", "ContentView",
                "RecommendedVolumeID", "ContentID");

        String whereClause = " WHERE RecommendedVolumeID NOT IN (" + getLibraryContentIDsQuery() + ") AND IsDeleted = 0";

        return new StringBuilder(formattedQuery + whereClause);
    }

    /**
     * Runs a built recommendation query and maps each row. Callers pass no arguments, so whereArgs
     * arrives as an empty array.
     */
    private List<Recommendation> getRecommendations(final String queryString, final String... whereArgs) {

        return new Querier<List<Recommendation>>().tryQuery(outCursor -> {
            outCursor.cursor = getDb().rawQuery(queryString, whereArgs);
            List<Recommendation> recommendations = new ArrayList<>();
            while (outCursor.cursor.moveToNext()) {
                recommendations.add(populateRecommendation(outCursor.cursor));
            }
            return recommendations;
        });
    }

    /**
     * Delegates to the base class's debugGetTableData for the chosen columns, ordered by
     * OrderFromServer.
     */
    public List<? extends Map<String, String>> getRecommendationsTableData(List<String> selectedColumns) {
        return debugGetTableData("Recommendations", selectedColumns, "OrderFromServer");
    }

    /**
     * The row carries both recommendation columns and ContentView columns, so the recommended
     * content is built from the same row; its Content is null for a type other than Volume or
     * Magazine.
     */
    private Recommendation populateRecommendation(Cursor cursor) {
        Content recommendedContent = populateContent(cursor);
        RecommendationType type = RecommendationType.fromId(getInt(cursor, "RecommendationType"));
        int orderFromServer = getInt(cursor, "OrderFromServer");
        Recommendation recommendation = new Recommendation(recommendedContent, type, orderFromServer);
        recommendation.setRelatedVolumeId(getString(cursor, "RelatedVolumeID"));
        recommendation.setIsNew(getBoolean(cursor, "IsNew"));
        recommendation.setIsDeleted(getBoolean(cursor, "IsDeleted"));
        return recommendation;
    }

    /**
     * Collects ImageIDs of recommended volumes that also appear in LibraryContent, including
     * soft-deleted recommendations.
     */
    public Set<String> getRecommendationImages() {
        final String query = "SELECT %s FROM %s JOIN %s ON %s = %s";
        final String formattedQuery = String.format(Locale.US, query,
                "ImageID", "Recommendations",
                "LibraryContent", "RecommendedVolumeID",
                "ContentID");

        return new Querier<Set<String>>().tryQuery(outCursor -> {
            outCursor.cursor = getDb().rawQuery(formattedQuery, null);
            Set<String> images = new HashSet<>();
            while (outCursor.cursor.moveToNext()) {
                images.add(outCursor.cursor.getString(0));
            }
            return images;
        });
    }

    /**
     * Stores one feedback row with replace; the feedback type is saved by enum name.
     */
    public void saveTasteProfileFeedback(final Recommendation recommendation, final FeedbackType feedbackType, final long dateReviewed) {
        new Querier<Void>().tryQuery(unused -> {
            getDb().replaceOrThrow("Taste_Profile_Feedback", null, getTasteProfileContentValues(recommendation, feedbackType, dateReviewed));
            return null;
        });

    }

    /**
     * Reads all feedback newest first and sorts each row into the caller's collections:
     * INTERESTED, NOT_INTERESTED or rated. Returns the total number of rows, which also counts
     * rows that fit none of the three. The type name goes back through FeedbackType.valueOf.
     */
    public int getTasteProfileFeedback(final Collection<Recommendation> notInterested, final Collection<Recommendation> interested, final List<Recommendation> rated) {
        final StringBuilder queryBuilder = getTasteProfileFeedbackQueryBuilder();
        final String query = queryBuilder.toString();

        return new Querier<Integer>().tryQuery(outCursor -> {
            outCursor.cursor = getDb().rawQuery(query, new String[0]);
            int count = 0;
            while (outCursor.cursor.moveToNext()) {
                ++count;
                final FeedbackType feedbackType = FeedbackType.valueOf(getString(outCursor.cursor, "FeedbackType"));
                final Recommendation recommendation = populateRecommendationFromFeedback(outCursor.cursor);
                if (feedbackType == FeedbackType.INTERESTED) {
                    interested.add(recommendation);
                } else if (feedbackType == FeedbackType.NOT_INTERESTED) {
                    notInterested.add(recommendation);
                } else if (feedbackType.isRating()) {
                    rated.add(recommendation);
                }
            }

            return count;
        });
    }

    /**
     * Builds a recommendation from a feedback row with order 0; its content comes from
     * populateContent on the same row.
     */
    private Recommendation populateRecommendationFromFeedback(Cursor cursor) {
        RecommendationType type = RecommendationType.fromId(getInt(cursor, "RecommendationType"));
        return new Recommendation(populateContent(cursor), type, 0);
    }

    /**
     * Newest feedback first.
     */
    private StringBuilder getTasteProfileFeedbackQueryBuilder() {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT * FROM ").append("Taste_Profile_Feedback")
                .append(" ORDER BY ").append("DateReviewed").append(" DESC");
        return queryBuilder;
    }

    /**
     * RecommendationType is only written when the recommendation has a type; otherwise the column
     * is left out of the values.
     */
    private ContentValues getTasteProfileContentValues(Recommendation recommendation, FeedbackType feedbackType, long dateReviewed) {
        ContentValues values = new ContentValues();
        values.put("VolumeID", recommendation.getId());
        values.put("FeedbackType", feedbackType.name());
        values.put("DateReviewed", dateReviewed);
        if (recommendation.getType() != null) {
            values.put("RecommendationType", recommendation.getType().getId());
        }
        values.put("Description", recommendation.getDescription());
        return values;
    }

    /**
     * All dogears of an item, ordered by book progress.
     */
    List<Dogear> getDogears(String contentID) {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT * FROM ").append("Dogears")
                .append(" WHERE ").append("ContentID").append(" = ?")
                .append(" ORDER BY ").append("BookProgress");

        final String query = queryBuilder.toString();
        final String[] whereArgs = new String[] { contentID };
        return getDogears(query, whereArgs);
    }

    /**
     * Dogears of one chapter, with the chapter number bound as a string, ordered by book progress.
     */
    List<Dogear> getDogears(String contentID, int chapterNumber) {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT * FROM ").append("Dogears")
                .append(" WHERE ").append("ContentID").append(" = ?")
                .append(" AND ").append("ChapterNumber").append(" = ?")
                .append(" ORDER BY ").append("BookProgress");

        final String query = queryBuilder.toString();
        final String[] args = new String[] { contentID, String.valueOf(chapterNumber) };
        return getDogears(query, args);
    }

    /**
     * Iterates from moveToFirst until isAfterLast; an empty result never enters the loop.
     */
    private List<Dogear> getDogears(final String query, final String[] args) {

        return new Querier<List<Dogear>>().tryQuery(outCursor -> {
            outCursor.cursor = getDb().rawQuery(query, args);
            ArrayList<Dogear> dogears = new ArrayList<>();
            for (outCursor.cursor.moveToFirst(); !outCursor.cursor.isAfterLast(); outCursor.cursor.moveToNext()) {
                Dogear dogear = populateDogear(outCursor.cursor);
                dogears.add(dogear);
            }
            return dogears;
        });
    }

    /**
     * Number of dogears for an item.
     */
    int getNumDogears(String contentID) {
        String statement = "SELECT COUNT(*) FROM %s WHERE %s = ?";
        String query = String.format(Locale.US, statement, "Dogears",
                "ContentID");
        return getIntValue(query, new String[] { contentID });
    }

    /**
     * Gives a new dogear a random UUID, writing it back into the object, then inserts the row. A
     * dogear that already has an ID is logged as an error but still inserted under that ID. insert
     * reports failure through its return value rather than throwing, and that return is not read.
     */
    void saveDogear(final Dogear dogear) {
        final ContentValues cv = new ContentValues();
        String id = dogear.getDogearId();
        if (id == null) {
            id = UUID.randomUUID().toString();
            dogear.setDogearId(id);
        } else {
            Log.e(LOG_TAG, "Cannot resave already-saved dogear with ID " + id);
        }
        cv.put("DogearID", id);
        cv.put("ContentID", dogear.getContentId());
        cv.put("Anchor", dogear.getTagId());
        cv.put("EpubContentSource", dogear.getChapterPath());
        cv.put("DateCreated", dogear.getDate());
        cv.put("BookProgress", dogear.getBookProgress());
        cv.put("ChapterNumber", dogear.getChapterNumber());
        cv.put("ChapterProgress", dogear.getChapterProgress());

        new Querier<Void>().tryQuery(outCursor -> {
            getDb().insert("Dogears", null, cv);
            return null;
        });
    }

    /**
     * Hard-deletes dogears by ID. The IDs are quoted and joined, and the trailing comma is
     * dropped, so x and y give DogearID IN ('x','y'). If the number of deleted rows differs from
     * the list size, the list is logged as an error.
     */
    void deleteDogears(List<Dogear> dogears) {
        StringBuilder dogearIdsBuilder = new StringBuilder();
        for (Dogear dogear : dogears) {
            dogearIdsBuilder.append("'").append(dogear.getDogearId()).append("',");
        }
        if (dogearIdsBuilder.length() > 0) {
            dogearIdsBuilder.deleteCharAt(dogearIdsBuilder.length() - 1);
        }
        final String dogearIds = dogearIdsBuilder.toString();

        int deletions = new Querier<Integer>().tryQuery(unused ->
                getDb().delete("Dogears",
                        String.format(Locale.US, "DogearID IN (%s)", dogearIds),
                        null));

        if (deletions != dogears.size()) {
            Log.e(LOG_TAG, "Could not delete dogears " + dogears);
        }
    }

    /**
     * The ID is not a constructor argument, so it is set afterwards from the DogearID column.
     */
    private Dogear populateDogear(Cursor c) {
        Dogear result = new Dogear(getString(c, "ContentID"),
                getString(c, "EpubContentSource"),
                getString(c, "Anchor"),
                getDouble(c, "BookProgress"),
                getDouble(c, "ChapterProgress"),
                getInt(c, "ChapterNumber"),
                getLong(c, "DateCreated")
        );
        result.setDogearId(c.getString(c.getColumnIndex("DogearID")));
        return result;
    }

    /**
     * Rating for one item, or null when there is none.
     */
    public Rating getRating(String contentID) {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT * FROM ").append("Ratings")
                .append(" WHERE ").append("ContentID").append(" = ? LIMIT 1");
        final String query = queryBuilder.toString();
        final String[] whereArgs = { contentID };
        List<Rating> result = getRatings(query, whereArgs);
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * All ratings, or only those with SentToServer = 0 when unsentOnly is true.
     */
    public List<Rating> getRatings(boolean unsentOnly) {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT * FROM ").append("Ratings");
        if (unsentOnly) {
            queryBuilder.append(" WHERE ").append("SentToServer").append(" = 0");
        }
        return getRatings(queryBuilder.toString(), null);
    }

    /**
     * Writes each rating by replace, without a transaction. A SQLException for one rating is
     * caught and ignored so the rest are still written. One ContentValues object is reused, which
     * works because every key is overwritten on each pass.
     */
    public void saveRatings(final List<Rating> ratings) {
        new Querier<Void>().tryQuery(outCursor -> {
            ContentValues contentValues = new ContentValues();
            for (Rating rating : ratings) {
                contentValues.put("ContentID", rating.getContentID());
                contentValues.put("UserRating", rating.getRating());
                contentValues.put("SentToServer", rating.isSentToServer());
                try {
                    getDb().replaceOrThrow("Ratings", null, contentValues);
                } catch (SQLException sql) {
                }
            }

            return null;
        });
    }

    /**
     * Replaces the synced ratings with the given list in one transaction. Rows with SentToServer =
     * 1 are deleted first, so unsent local rows remain. The new rows go in with CONFLICT_IGNORE,
     * so when one clashes with a row already present, such as an unsent local rating, the stored
     * row stays. Per-row SQLExceptions are ignored.
     */
    public void replaceAndUpdateRatings(final List<Rating> ratings) {
        new Querier<Void>().tryQuery(outCursor -> {
            ContentValues contentValues = new ContentValues();
            getDb().beginTransaction();
            try {
                //Delete current synced ratings
                final String whereClause = "SentToServer = ?";
                getDb().delete("Ratings", whereClause, new String[] { "1" });

                //Add all the ratings
                for (Rating rating : ratings) {
                    contentValues.put("ContentID", rating.getContentID());
                    contentValues.put("UserRating", rating.getRating());
                    contentValues.put("SentToServer", rating.isSentToServer());
                    try {
                        getDb().insertWithOnConflict("Ratings", null,
                                contentValues, SQLiteDatabase.CONFLICT_IGNORE);
                    } catch (SQLException sql) {
                    }
                }
                getDb().setTransactionSuccessful();
            } finally {
                getDb().endTransaction();
            }
            return null;
        });
    }

    /**
     * Deletes ratings by content ID, with the IDs inlined as a quoted list, e.g. ('a','b'). An
     * empty list returns without touching the database.
     */
    public void deleteRatings(List<Rating> ratings) {
        if (ratings.isEmpty()) {
            return;
        }
        StringBuilder contentIDsBuilder = new StringBuilder();
        for (Rating rating : ratings) {
            contentIDsBuilder.append("'").append(rating.getContentID()).append("',");
        }
        if (contentIDsBuilder.length() > 0) {
            contentIDsBuilder.deleteCharAt(contentIDsBuilder.length() - 1);
        }
        final String contentIDs = contentIDsBuilder.toString();

        new Querier<Void>().tryQuery(unused -> {
            getDb().delete("Ratings",
                    String.format(Locale.US, "ContentID IN (%s)", contentIDs),
                    null);
            return null;
        });
    }

    /**
     * Deletes the rating of one item, with the ID bound.
     */
    public void deleteRatingForContent(final String contentId) {
        new Querier<Void>().tryQuery(unused -> {
            getDb().delete("Ratings",
                    "ContentID = ?",
                    new String[] { contentId });
            return null;
        });
    }

    /**
     * Runs a ratings query and builds a Rating from each row's ContentID, UserRating and
     * SentToServer.
     */
    private List<Rating> getRatings(final String query, final String[] args) {

        return new Querier<List<Rating>>().tryQuery(outCursor -> {
            Cursor c = getDb().rawQuery(query, args);
            outCursor.cursor = c;
            ArrayList<Rating> result = new ArrayList<>();
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                Rating rating = new Rating(
                        getString(c, "ContentID"),
                        getInt(c, "UserRating"),
                        getBoolean(c, "SentToServer"));
                result.add(rating);
            }
            return result;
        });
    }

    /**
     * Returns up to maxItems related volumes for contentId, in server order, leaving out volumes
     * already in the library. The LinkedHashMap is keyed by VolumeID and keeps that order.
     */
    public Map<String, RelatedReading> getRelatedReading(String contentId, int maxItems) {
        StringBuilder queryBuilder = createRelatedReadingQuery("Related_Reading", maxItems, "*");
        return getRelatedReading(queryBuilder.toString(), contentId);
    }

    /**
     * Same as getRelatedReading, read from the Next_Reads table.
     */
    public Map<String, RelatedReading> getNextReads(String contentId, int maxItems) {
        StringBuilder queryBuilder = createRelatedReadingQuery("Next_Reads", maxItems, "*");
        return getRelatedReading(queryBuilder.toString(), contentId);
    }

    /**
     * contentId is matched against RelatedVolumeID, meaning the volume whose list this is. Table
     * name, columns and maxItems are concatenated into the SQL; only contentId is bound.
     */
    private StringBuilder createRelatedReadingQuery(String tableName, int maxItems, String selectionCols) {
        StringBuilder queryBuilder = new StringBuilder().
                append("SELECT ").append(selectionCols)
                .append(" FROM ").append(tableName)
                .append(" WHERE ").append("VolumeID")
                .append(" NOT IN (").append(getLibraryContentIDsQuery()).append(")")
                .append(" AND ").append("RelatedVolumeID").append(" = ? ")
                .append("ORDER BY ").append("OrderFromServer").append(" ASC")
                .append(" LIMIT ").append(maxItems);
        return queryBuilder;
    }

    public void saveRelatedReading(List<RelatedReading> relatedReadings) {
        saveRelatedReading("Related_Reading", relatedReadings);
    }

    public void saveNextReads(List<RelatedReading> nextReadsList) {
        saveRelatedReading("Next_Reads", nextReadsList);
    }

    /**
     * Upserts every entry into the given table in one transaction; a failure rolls back the whole
     * list.
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private void saveRelatedReading(final String table, final List<RelatedReading> relatedReadings) {
        new Querier<Void>().tryQuery(unused -> {
            getDb().beginTransaction();
            try {
                for (RelatedReading r : relatedReadings) {
                    insertRelatedReading(table, r);

                }
                getDb().setTransactionSuccessful();
            } finally {
                getDb().endTransaction();
            }
            return null;
        });
    }

    /**
     * Maps each row into a LinkedHashMap keyed by VolumeID, so a repeated volume keeps the last
     * row but its first position.
     */
    private LinkedHashMap<String, RelatedReading> getRelatedReading(final String queryString, final String... whereArgs) {

        return new Querier<LinkedHashMap<String, RelatedReading>>().tryQuery(outCursor -> {
            outCursor.cursor = getDb().rawQuery(queryString, whereArgs);
            final LinkedHashMap<String, RelatedReading> readings = new LinkedHashMap<>();
            while (outCursor.cursor.moveToNext()) {
                final RelatedReading item = populateRelatedReading(outCursor.cursor);
                readings.put(item.getContentId(), item);
            }
            return readings;
        });
    }

    /**
     * VolumeID becomes the entry's content ID and RelatedVolumeID its related ID.
     */
    private RelatedReading populateRelatedReading(Cursor c) {
        RelatedReading relatedReading = new RelatedReading();
        relatedReading.setContentId(getString(c, "VolumeID"));
        relatedReading.setImageId(getString(c, "ImageID"));
        relatedReading.setRelatedContentId(getString(c, "RelatedVolumeID"));
        relatedReading.setOrderFromServer(getInt(c, "OrderFromServer"));
        relatedReading.setDateAdded(getLong(c, "DateAdded"));
        return relatedReading;
    }

    /**
     * Inserts the carried content when no Contents row exists for it, and unlike recommendations
     * refreshes nothing when one does. The row is matched on VolumeID, ImageID and
     * RelatedVolumeID; an update that changes nothing leads to a replace with the same values.
     */
    private void insertRelatedReading(String table, RelatedReading r) {
        if (r.getContent() != null && r.getContentId() != null) {
            if (!doesVolumeExist(r.getContentId())) {
                insertContent(r.getContent());
            }
        }

        final StringBuilder whereClause = new StringBuilder()
                .append("VolumeID").append(" = ?  AND ")
                .append("ImageID").append(" = ?  AND ")
                .append("RelatedVolumeID").append(" = ?");
        final String[] whereArgs = new String[] { r.getContentId(), r.getImageId(), r.getRelatedContentId() };
        int updated = getDb().update(table, getUpdateRelatedReadingContentValues(r), whereClause.toString(), whereArgs);
        if (updated == 0) {
            getDb().replaceOrThrow(table, null, getUpdateRelatedReadingContentValues(r));
        }
    }

    private ContentValues getUpdateRelatedReadingContentValues(RelatedReading r) {
        ContentValues values = new ContentValues();
        values.put("VolumeID", r.getContentId());
        values.put("RelatedVolumeID", r.getRelatedContentId());
        values.put("ImageID", r.getImageId());
        values.put("OrderFromServer", r.getOrderFromServer());
        values.put("DateAdded", r.getDateAdded());
        return values;
    }

    public void deleteRelatedReadingByContentId(String contentId) {
        deleteRelatedReadingByContentId(contentId, "Related_Reading");
    }

    public void deleteNextReadsByContentId(String contentId) {
        deleteRelatedReadingByContentId(contentId, "Next_Reads");
    }

    /**
     * Deletes every entry listed for contentId, matched on RelatedVolumeID.
     */
    private void deleteRelatedReadingByContentId(String contentId, final String table) {
        final String statement = "%s = ?";
        final String whereClause = String.format(Locale.US, statement, "RelatedVolumeID");

        new Querier<Void>().tryQuery(unused -> {
            getDb().delete(table, whereClause, new String[] { contentId });
            return null;
        });

    }

    /**
     * Returns the stored flag for the item, defaulting to true when it has no row.
     */
    boolean isFrictionlessReadingEnabled(final String contentID) {
        final String statement = "SELECT %s FROM %s WHERE %s = ?";
        final String query = String.format(Locale.ENGLISH, statement,
                "IsEnabled", "Frictionless_Reading",
                "ContentID");

        return new Querier<Boolean>().tryQuery(outCursor -> {
            outCursor.cursor = getDb().rawQuery(query, new String[] { contentID });
            return outCursor.cursor.moveToFirst() ? getBoolean(outCursor.cursor, "IsEnabled") : true;
        });
    }

    /**
     * Upserts the flag in one transaction: the row is updated, and only inserted when the update
     * matched nothing.
     */
    void setIsFrictionlessReadingEnabled(String contentID, boolean isEnabled) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put("ContentID", contentID);
        contentValues.put("IsEnabled", isEnabled);

        final String whereClause = String.format(Locale.US, "%s = ?", "ContentID");

        new Querier<Void>().tryQuery(outCursor -> {
            getDb().beginTransaction();
            try {
                int numUpdated = getDb().update("Frictionless_Reading", contentValues, whereClause, new String[] { contentID });
                if (numUpdated == 0) {
                    getDb().insert("Frictionless_Reading", null, contentValues);
                }
                getDb().setTransactionSuccessful();
            } finally {
                getDb().endTransaction();
            }
            return null;
        });
    }

    private Map<String, String> getColumnTypes(String tableName) {
        final String queryTypes = "PRAGMA table_info(%s)";
        final String query = String.format(Locale.US, queryTypes, tableName);
        return new Querier<Map<String, String>>().tryQuery(outCursor -> {
            Map<String, String> result = new HashMap<>();
            outCursor.cursor = getDb().rawQuery(query, null);
            Cursor cursor = outCursor.cursor;
            while (cursor.moveToNext()) {
                String columnName = cursor.getString(cursor.getColumnIndex("name"));
                String columnType = cursor.getString(cursor.getColumnIndex("type"));
                result.put(columnName, columnType);
            }
            return result;
        });
    }

    /**
     * Converts each remaining row of the cursor into a JSON object, starting from the cursor's
     * current position.
     */
    private JSONArray getResultsAsJSON(Cursor c, Map<String, String> columnTypes) {
        JSONArray result = new JSONArray();
        while (c.moveToNext()) {
            result.put(getRowAsJSON(c, columnTypes));
        }
        return result;
    }

    /**
     * Chooses the JSON type from the declared column type, case-insensitively: real → double,
     * integer/long/short → long, text → string, bit → boolean. Any other type, including a column
     * missing from the map, is logged and left out of the object. A JSONException on one column is
     * logged and the remaining columns are still converted.
     */
    private JSONObject getRowAsJSON(Cursor c, Map<String, String> columnTypes) {
        JSONObject result = new JSONObject();
        for (int i = 0; i < c.getColumnCount(); i++) {
            String colName = c.getColumnName(i);
            String colType = columnTypes.get(colName);
            try {
                if ("real".equalsIgnoreCase(colType)) {
                    result.put(colName, c.getDouble(i));
                } else if ("integer".equalsIgnoreCase(colType) ||
                        "long".equalsIgnoreCase(colType) || "short".equalsIgnoreCase(colType)) {
                    result.put(colName, c.getLong(i));
                } else if ("text".equalsIgnoreCase(colType)) {
                    result.put(colName, c.getString(i));
                } else if ("bit".equalsIgnoreCase(colType)) {
                    result.put(colName, getBoolean(c, colName));
                } else {
                    Log.e(LOG_TAG, "Unrecognized column type: " + colType);
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Could not convert row to JSON.", e);
            }
        }

        return result;
    }

    /**
     * Reads spine entries from the current row onward, so the cursor must already be on a valid
     * row. The page spread name goes through PageSpreadType.valueOf, matching the name() written
     * by getSpineItemValues.
     */
    private List<SpineItem> populateSpineItemList(Cursor cursor) {
        List<SpineItem> spineItems = new ArrayList<>();
        do {
            final int order = getInt(cursor, "EPubItemOrder");
            final String epubItemIdRef = getString(cursor, "EPubItemIdRef");
            final PageSpreadType pageSpreadType = PageSpreadType.valueOf(getString(cursor, "PageSpread"));

            spineItems.add(new SpineItem(order, epubItemIdRef, pageSpreadType));
            cursor.moveToNext();
        } while (!cursor.isAfterLast());

        return spineItems;
    }

    /**
     * Spine entries of a volume in ascending EPubItemOrder; an empty result gives an empty list.
     */
    List<SpineItem> getSpineItems(String volumeID) {
        String queryWhere = "SELECT * from %s WHERE %s = ? ORDER BY %s ASC";
        final String query = String.format(Locale.US, queryWhere,
                "Spine", "ContentID", "EPubItemOrder");

        List<SpineItem> spineItems = new Querier<List<SpineItem>>().tryQuery(outCursor -> {
            outCursor.cursor = getDb().rawQuery(query, new String[] { volumeID });

            return outCursor.cursor.moveToFirst() ? populateSpineItemList(outCursor.cursor) : new ArrayList<SpineItem>();
        });

        return spineItems;
    }

    void deleteSpineItems(final String volumeID) {
        new Querier<Void>().tryQuery(unused -> {
            removeSpineItems(volumeID);
            return null;
        });
    }

    /**
     * Replaces the whole spine of a volume in one transaction. The old rows are deleted and each
     * entry is inserted with insertOrThrow, so a failed insert restores the previous spine.
     */
    void saveSpineItems(final String volumeID, final Iterable<SpineItem> spineItems) {
        new Querier<Void>().tryQuery(unused -> {
            getDb().beginTransaction();
            try {
                removeSpineItems(volumeID);
                for (SpineItem spineItem : spineItems) {
                    getDb().insertOrThrow("Spine", null, getSpineItemValues(volumeID, spineItem));
                }
                getDb().setTransactionSuccessful();
            } finally {
                getDb().endTransaction();
            }
            return null;
        });
    }

    private ContentValues getSpineItemValues(String volumeID, SpineItem spineItem) {
        ContentValues values = new ContentValues();
        values.put("ContentID", volumeID);
        values.put("EPubItemOrder", spineItem.getEPubItemOrder());
        values.put("EPubItemIdRef", spineItem.getEPubItemIdRef());
        // A missing page spread type is stored as NONE, so populateSpineItemList can always
        // resolve the name.
        values.put("PageSpread",
                spineItem.getPageSpreadType() != null ? spineItem.getPageSpreadType().name() : PageSpreadType.NONE.name());

        return values;
    }

    private void removeSpineItems(String volumeID) {
        getDb().delete("Spine", "ContentID = ?", new String[] { volumeID });
    }

    /**
     * Moves stored file paths from one prefix to another in one transaction and returns true once
     * committed. Key columns are compared against lower-cased prefixes because item keys are
     * stored lower-cased; path columns use the prefixes as given. An anonymous DbQuery is used so
     * the per-column update helper can sit beside run.
     */
    boolean migrateAllEPubItemPaths(final String oldPrefix, final String newPrefix) {
        return new Querier<Boolean>().tryQuery(new DbQuery<Boolean>() {
            @Override
            public Boolean run(DbProviderImpl.CursorContainer cursorContainer) {
                getDb().beginTransaction();
                try {
                    final String oldPrefixLowerCase = oldPrefix.toLowerCase();
                    final String newPrefixLowerCase = newPrefix.toLowerCase();
                    update("EPubItems", "EPubItemKey", oldPrefixLowerCase, newPrefixLowerCase);
                    update("EPubItems", "ImageItemKey", oldPrefixLowerCase, newPrefixLowerCase);
                    update("EPubItems", "FullPath", oldPrefix, newPrefix);
                    update("EPubItems", "SMILPath", oldPrefix, newPrefix);
                    update("Books", "NavigationDocumentPath", oldPrefix, newPrefix);
                    getDb().setTransactionSuccessful();
                    return true;
                } finally {
                    getDb().endTransaction();
                }
            }

            // Updates rows whose column starts with oldPrefix. SQLite's replace rewrites every
            // occurrence of oldPrefix in the value, not only the leading one: with prefixes /a/
            // and /b/, /a/x/a/y becomes /b/x/b/y. Both prefixes are inlined as quoted literals,
            // and the LIKE pattern is the prefix followed by %.
            private void update(final String tableName, final String colName, final String oldPrefix, final String newPrefix) {
                String statement = "UPDATE %s SET %s = replace(%s, '%s', '%s') WHERE %s LIKE '%s%%'";
                final String query = String.format(Locale.US, statement, tableName, colName, colName, oldPrefix, newPrefix, colName, oldPrefix);
                getDb().execSQL(query);
            }
        });
    }

    /**
     * Sets ImagesOnlyStatus to UNKNOWN for every volume, or for the one given. When forAllVolumes
     * is false and volumeId is empty, nothing is updated and the empty transaction commits.
     */
    void resetImagesOnlyStatus(boolean forAllVolumes, String volumeId) {
        new Querier<Void>().tryQuery(unused -> {
            getDb().beginTransaction();
            try {
                ContentValues volumeValues = new ContentValues();
                volumeValues.put("ImagesOnlyStatus",
                        Volume.ImagesOnlyStatus.toInt(Volume.ImagesOnlyStatus.UNKNOWN));
                if (forAllVolumes) {
                    getDb().update("Books", volumeValues, null, null);
                } else if (!TextUtils.isEmpty(volumeId)) {
                    getDb().update("Books", volumeValues, "ContentID = ?", new String[] { volumeId });
                }
                getDb().setTransactionSuccessful();
            } finally {
                getDb().endTransaction();
            }
            return null;
        });
    }

    /**
     * Resets rendition spread to UNKNOWN by name, for every volume or the one given. As with the
     * images-only reset, no update runs when forAllVolumes is false and volumeId is empty.
     */
    void resetRenditionSpreadType(boolean forAllVolumes, String volumeId) {
        new Querier<Void>().tryQuery(unused -> {
            getDb().beginTransaction();
            try {
                ContentValues volumeValues = new ContentValues();
                volumeValues.put("RenditionSpread", RenditionSpreadType.UNKNOWN.name());
                if (forAllVolumes) {
                    getDb().update("Books", volumeValues, null, null);
                } else if (!TextUtils.isEmpty(volumeId)) {
                    getDb().update("Books", volumeValues, "ContentID = ?", new String[] { volumeId });
                }
                getDb().setTransactionSuccessful();
            } finally {
                getDb().endTransaction();
            }
            return null;
        });
    }

    /**
     * Reads FullEPubSize of the volume through getIntValue, so the result is an int.
     */
    int getVolumeSize(String volumeId) {
        final String statement = "SELECT %s FROM %s WHERE %s = ? ";
        final String query = String.format(Locale.US, statement,
                "FullEPubSize", "Books",
                "ContentID"
        );

        return getIntValue(query, new String[] { volumeId });
    }

    /**
     * Deletes every rating, sent or not.
     */
    public void clearRatingTable() {
        new Querier<Void>().tryQuery(unused -> {
            getDb().delete("Ratings", null, null);
            return null;
        });
    }

    /**
     * Library rows where the named column equals the bound value. The column name is formatted
     * into the SQL, so it must be a LibraryContent column.
     */
    List<Content> getLibraryContents(String columnName, String tableColumnValue) {
        String query = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s = ?", "LibraryContent", columnName);

        return new Querier<List<Content>>().tryQuery(outCursor -> {
            final List<Content> contents = new ArrayList<>();

            outCursor.cursor = getDb().rawQuery(query, new String[] { tableColumnValue });
            while (outCursor.cursor.moveToNext()) {
                contents.add(populateContent(outCursor.cursor));
            }
            return contents;
        });

    }

    /**
     * Non-side-loaded magazines in the library, keyed by ContentID; the origin ordinal is the one
     * bound argument.
     */
    Map<String, Content> getAllCloudLibraryMagazines() {

        String whereClause = String.format(Locale.ENGLISH,
                "WHERE %s != ? AND %s = 'Magazine'",
                "ContentOrigin", "ContentType");

        return getLibraryContents(whereClause, new String[] { Integer.toString(ContentOrigin.SIDE_LOADED.ordinal()) });
    }

    /**
     * Shortcut that reads from LibraryContent.
     */
    private Map<String, Content> getLibraryContents(String selection, String[] selectionArgs) {
        return getLibraryContents(selection, selectionArgs, "LibraryContent");
    }

    /**
     * Appends the selection text after SELECT * FROM %s and only then formats, so the selection
     * must not contain % signs that String.format would read as specifiers. Rows are keyed by
     * ContentID, so a repeated ID keeps the last row. A null Querier result becomes an immutable
     * empty map.
     */
    private Map<String, Content> getLibraryContents(String selection, String[] selectionArgs, String tableName) {
        String query = "SELECT * FROM %s";
        if (!TextUtils.isEmpty(selection)) {
            query += " " + selection;
        }

        final String finalQuery = String.format(Locale.ENGLISH, query, tableName);
        Map<String, Content> results = new Querier<Map<String, Content>>().tryQuery(outCursor -> {
            outCursor.cursor = getDb().rawQuery(finalQuery, selectionArgs);
            final Map<String, Content> libraryContents = new HashMap<>();
            while (outCursor.cursor.moveToNext()) {
                final Content content = populateContent(outCursor.cursor);
                libraryContents.put(content.getId(), content);
            }
            return libraryContents;
        });

        return results != null ? results : Collections.<String, Content> emptyMap();
    }

    /**
     * Counts magazines per publication whose ReadingStatus is ReadyToRead and copies the counts
     * into an in-memory MatrixCursor with columns mag_publication_id and mag_new_count. The caller
     * therefore receives the counts rather than the live query cursor.
     */
    Cursor getNewMagazineCount() {
        final String magazineIdCol = "mag_publication_id";
        final String magazineCountCol = "mag_new_count";
        final String query = "SELECT %s, COUNT(*) AS %s FROM %s WHERE %s = ? AND %s = ? GROUP BY %s";
        final String querySql = String.format(Locale.US, query, "PublicationID", magazineCountCol, "LibraryContent",
                "ReadingStatus", "ContentType", "PublicationID");
        final String[] args = new String[] { ReadingStatus.ReadyToRead.name(), ContentType.Magazine.name() };
        return new Querier<Cursor>().tryQuery(outCursor -> {
            outCursor.cursor = getDb().rawQuery(querySql, args);
            final MatrixCursor matrixCursor = new MatrixCursor(new String[] { magazineIdCol, magazineCountCol });
            while (outCursor.cursor.moveToNext()) {
                String publicationId = getString(outCursor.cursor, "PublicationID");
                matrixCursor.addRow(new Object[] { publicationId, getInt(outCursor.cursor, magazineCountCol) });
            }
            return matrixCursor;
        });
    }

    /**
     * Returns magazine issues of a publication that are in Contents but whose ContentID is not
     * among LibraryContent magazines. Rows without a Magazines match have a NULL PublicationID and
     * fail the bound comparison. A null Querier result becomes a new empty list.
     */
    public List<Content> getBackIssueMagazines(final String publicationId) {
        final List<Content> contents = new ArrayList<>();
        final String whereClause = "SELECT * FROM %s c LEFT JOIN %s m ON c.%s = m.%s WHERE %s = ? AND c.%s NOT IN (SELECT %s FROM %s WHERE ContentType = 'Magazine') ";
        final String query = String.format(Locale.US,  whereClause, "Contents", "Magazines", "ContentID",
                "ContentID", "PublicationID", "ContentID", "ContentID", "LibraryContent");

        final List<Content> list = new Querier<List<Content>>().tryQuery(outCursor -> {
            outCursor.cursor = getDb().rawQuery(query, new String[] { publicationId });
            while (outCursor.cursor.moveToNext()) {
                contents.add(populateContent(outCursor.cursor));
            }
            return contents;
        });

        return list != null ? list : new ArrayList<Content>();
    }

    /**
     * Picks the library issue of a publication that sorts first by Status ascending, newest
     * bookmark, then newest publication date, and casts it to Magazine. Returns null when the
     * publication has no library row.
     */
    Magazine getCurrentMagazineIssue(final String publicationId) {
        final String selection = "PublicationID = ?";
        final String[] selectionArgs = { publicationId };
        final String sortOrder = "Status ASC, BookmarkDateCreated DESC, PublicationDate DESC ";
        final String limit = "1";

        return new Querier<Magazine>().tryQuery(outCursor -> {
            outCursor.cursor = getDb().query("LibraryContent", null, selection, selectionArgs, null, null, sortOrder, limit);
            return outCursor.cursor.moveToFirst() ? (Magazine) populateContent(outCursor.cursor) : null;
        });
    }

    /**
     * Updates only the ZoomScale of one issue.
     */
    void updateMagazineZoom(final String issueId, final double zoomScale) {
        final ContentValues cv = new ContentValues();
        cv.put("ZoomScale", zoomScale);
        new Querier<Void>().tryQuery(outCursor -> {
            getDb().update("Magazines", cv, "ContentID=?", new String[] { issueId });
            return null;
        });
    }

    /**
     * Builds a LibraryContent selection for each shelf and returns the values of the resulting
     * ID-keyed map, so no SQL ordering survives. Most branches bind the content type and inline
     * enum text or origin ordinals. For SERIES_TAB and AUTHORS_TAB, the != '' test also drops
     * NULLs, since NULL != '' is not true. A shelf type with no case returns null.
     */
    Collection<Content> getShelfContents(LibraryListType libraryListType, String customTagId) {
        String whereClause;
        String[] args;
        Map<String, Content> result;
        switch (libraryListType) {
            case BOOKS_TAB:
                whereClause = "WHERE (%s = ?)";
                result = getLibraryContents(String.format(Locale.ENGLISH, whereClause, "ContentType"),
                        new String[] { ContentType.Volume.name() });
                return result.values();
            case SERIES_TAB:
                whereClause = "WHERE (%s = ? AND %s != '')";
                result = getLibraryContents(
                        String.format(Locale.ENGLISH, whereClause, "ContentType", "Series"),
                        new String[] { ContentType.Volume.name() });
                return result.values();
            case AUTHORS_TAB:
                whereClause = "WHERE (%s = ? AND %s != '')";
                result = getLibraryContents(
                        String.format(Locale.ENGLISH, whereClause, "ContentType", "Author"),
                        new String[] { ContentType.Volume.name() });
                return result.values();
            case BOOKS:
                // Volumes readable in full or through a subscription, plus side-loaded ones; the
                // two accessibility values are inlined as quoted text.
                whereClause = "Where %s = ? AND (%s IN ('%s', '%s') OR %s = %d)";
                String query = String.format(Locale.ENGLISH,
                        whereClause,
                        "ContentType",
                        "Accessibility",
                        ReadableEntitlementAccessibility.Full,
                        ReadableEntitlementAccessibility.Subscribed,
                        "ContentOrigin",
                        ContentOrigin.SIDE_LOADED.ordinal());
                args = new String[] { ContentType.Volume.name() };
                result = getLibraryContents(query, args);
                return result.values();
            case MAGAZINES:
            case MAGAZINES_TAB:

                whereClause = "WHERE %s = ?";
                result = getLibraryContents(String.format(Locale.ENGLISH, whereClause, "ContentType"),
                        new String[] { ContentType.Magazine.name() });

                return result.values();

            case FINISHED:
                // The arguments bind, in order, the first ? (content type) and the last ?
                // (ReadingStatus Finished); the middle part is inlined.
                args = new String[] { ContentType.Volume.name(), ReadingStatus.Finished.toString() };

                whereClause = "Where %s = ? AND (%s = '%s' OR %s = %d) AND %s = ?";
                whereClause = String.format(Locale.ENGLISH, whereClause,
                                "ContentType",
                                "Accessibility",
                                ReadableEntitlementAccessibility.Full,
                                "ContentOrigin",
                                ContentOrigin.SIDE_LOADED.ordinal(),
                                "ReadingStatus");
                return getLibraryContents(whereClause, args, "LibraryContent").values();

            case PREVIEWS:
                whereClause = "WHERE %s = ? AND %s = '%s'";
                args = new String[] { ContentType.Volume.name() };

                whereClause = String.format(Locale.ENGLISH, whereClause,
                        "ContentType",
                        "Accessibility",
                        ReadableEntitlementAccessibility.Preview);
                return getLibraryContents(whereClause, args, "LibraryContent").values();

            case ALL:
                args = new String[] { ContentType.Volume.name(), ContentType.Magazine.name() };

                whereClause = "WHERE (%s = ? OR %s = ?)";
                result = getLibraryContents(String.format(Locale.ENGLISH, whereClause,
                        "ContentType", "ContentType"), args);

                return result.values();

            case IM_READING:
                // Started items: full access or side-loaded, ReadyToRead, with an entitlement, and
                // with some progress or an anchor other than the default literal shown. The anchor
                // test uses NULLIF so null and empty anchors both count as none.
                String whereClauseItems = String.format(Locale.US,
                        "WHERE (%s == '%s' OR %s == %d) AND ReadingStatus = '" + ReadingStatus.ReadyToRead + "' AND EntitlementId IS NOT NULL AND (BookProgress > 0 OR ChapterProgress > 0 OR (NULLIF(Anchor, '') IS NOT NULL AND Anchor != 'kobo.1.1'))",
                        "Accessibility", ReadableEntitlementAccessibility.Full,
                        "ContentOrigin", ContentOrigin.SIDE_LOADED.ordinal());

                // Also requires that the item's entitlement ID appears among ContentIDs whose
                // download status is COMPLETE.
                whereClauseItems += String.format(Locale.US, " AND %s IN (SELECT %s FROM %s WHERE %s == %d)",
                        "EntitlementId", "ContentID",
                        "DownloadStatus", "DownloadStatus", DownloadStatus.COMPLETE.ordinal());

                return getLibraryContents(whereClauseItems, null, "LibraryContent").values();

            case CUSTOM:
                // Custom shelves take their content IDs from TagsProvider and load them by
                // ContentID.
                result = getContentsByRevisionId(TagsProvider.getInstance().getCustomShelfContentIds(customTagId));
                return result.values();
        }

        return null;
    }

    /**
     * Items with ReadingStatus Reading, highest PriorityTimestamp first with ties by title. A
     * limit of zero or less passes null, so every row is returned.
     */
    List<Content> getCurrentReads(int limit) {
        final Where where = getCurrentReadsWhereClause();

        return new Querier<List<Content>>().tryQuery(outCursor -> {
            final List<Content> currentReads = new ArrayList<>();

            outCursor.cursor = getDb().query("LibraryContent",
                    null, where.getWhereClause(), where.getWhereArgs(),
                    null, null, "PriorityTimestamp DESC, Title ASC",
                    limit > 0 ? String.valueOf(limit) : null);

            while (outCursor.cursor.moveToNext()) {
                Content content = populateContent(outCursor.cursor);
                currentReads.add(content);
            }

            return currentReads;
        });
    }

    private Where getCurrentReadsWhereClause() {
        return WhereBuilder.create()
                .equalsArg("ReadingStatus", ReadingStatus.Reading.toString())
                .build();
    }

    /**
     * Loads ContentView rows whose ContentID is in the collection and keys the map by getId.
     */
    public Map<String, Content> getContentsByRevisionId(final Collection<String> contentIds) {
        final Where where = WhereBuilder.create()
                .in("ContentID", contentIds)
                .build();
        return getContentsMap(where, Content::getId);
    }

    /**
     * Loads ContentView rows whose CrossRevisionId is in the collection and keys the map by that
     * ID; when several rows share one, the last row read wins.
     */
    Map<String, Content> getContentsByCrossRevisionId(final Collection<String> crossRevisionIds) {
        final Where where = WhereBuilder.create()
                .in("CrossRevisionId", crossRevisionIds)
                .build();
        return getContentsMap(where, Content::getCrossRevisionId);
    }

    /**
     * Queries ContentView with the given Where and keys each item by the key function. Rows whose
     * type populateContent cannot build are skipped. A null Querier result becomes an immutable
     * empty map.
     */
    Map<String, Content> getContentsMap(final Where where, final Func1<Content, String> key) {
        final Map<String, Content> contents = new Querier<Map<String, Content>>().tryQuery(outCursor -> {
            final Map<String, Content> contentsMap = new HashMap<>();

            outCursor.cursor = query("ContentView", where);

            while (outCursor.cursor.moveToNext()) {
                Content content = populateContent(outCursor.cursor);
                if (content != null) {
                    contentsMap.put(key.call(content), content);
                }
            }

            return contentsMap;
        });

        return contents != null ? contents : Collections.<String, Content> emptyMap();
    }

    /**
     * Renames ContentID from old to new in Contents, Books and Magazines, handling the pairs in
     * list order. Other tables keyed by content ID are not updated here. Order matters for chains:
     * with (a→b) then (b→c), the first pair turns a into b and the second then turns every b row,
     * including the renamed one, into c.
     */
    void updateContentRevisionIds(final List<Pair<String, String>> oldRevisionIdToNewRevisionId) {
        new Querier<>().tryQueryInTransaction(outCursor -> {
            for (Pair<String, String> contentId : oldRevisionIdToNewRevisionId) {
                final ContentValues contentValues = new ContentValues(1);
                contentValues.put("ContentID", contentId.second);
                final Where where = WhereBuilder.create()
                        .equalsArg("ContentID", contentId.first)
                        .build();
                getDb().update("Contents", contentValues,
                        where.getWhereClause(), where.getWhereArgs());
                getDb().update("Books", contentValues,
                        where.getWhereClause(), where.getWhereArgs());
                getDb().update("Magazines", contentValues,
                        where.getWhereClause(), where.getWhereArgs());
            }
            return null;
        });
    }

    /**
     * Chooses which highlights a query returns. isAnnotationValue is written straight into SQL as
     * the IsAnnotation value; ALL's -1 is never written, because every query skips the
     * IsAnnotation condition for ALL.
     */
    public enum HighlightFilter {
        ALL(-1),
        HIGHLIGHTS_ONLY(0),
        ANNOTATIONS_ONLY(1);

        private final int isAnnotationValue;

        HighlightFilter(int isAnnotationValue) {
            this.isAnnotationValue = isAnnotationValue;
        }
    }

}
