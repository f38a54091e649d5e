/*
 * Upgrades a SQLite database from revision 133 to 134. It marks Contents rows as transient or not,
 * turns the reading list and custom shelves into tags and tag items, and builds
 * Readable_Entitlements from Tab_Content. It then rewrites Bookmarks against those entitlements,
 * derives Reading_States, drops the old tables and rebuilds Contents, Books, Magazines and the
 * content views. Most steps first read every cursor row into a list of ContentValues and insert
 * only after reading ends. The call order in doMigration is significant, because later steps join
 * on tables, columns and ids that earlier steps create.
 */
package com.mirivio.android.providers.dbmigration;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import com.garridex.readerlibrary.util.DateUtil;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.util.Helper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import rx.functions.Func1;

public class DbMigrateR133ToR134 extends DbMigrateHelper {

    /**
     * The db and provider fields used throughout are not declared here, so they come from the
     * parent class that receives this database.
     */
    public DbMigrateR133ToR134(SQLiteDatabase db){
        super(db);
    }


    @Override
    public void doMigration() throws InstantiationException, SQLException {
        // Must run first, because populateReadableEntitlements selects c.IsTransient and this step
        // adds that column.
        updateOldContentsTable();

        // Creates Tags and Tags_Contents, so it has to precede the shelf copies that insert into
        // them.
        migrateReadingList();
        migrateShelvesToTags();
        migrateShelvesContentsToTagItems();

        // Its EntitlementId values are looked up by updateBookmarkTable, so it must come before
        // the bookmark rewrite.
        populateReadableEntitlements();

        updateBookmarkTable();
        // Joins the new Bookmarks to Readable_Entitlements on EntitlementId, so it only works
        // after updateBookmarkTable.
        populateReadingStateTable();

        // Safe to drop here because populateReadableEntitlements has already read Tab_Content.
        deleteTabContentImReadingValues();
        dropReadingListTable();

        // The column list gives NULL for CrossRevisionId, and IsTransient, which was added by
        // updateOldContentsTable, is not among the listed columns. The callback supplies the
        // revision 134 CREATE statement for whatever table name it is given.
        recreateTable("Contents", "ContentID, NULL AS CrossRevisionId, Title, Description, Publisher, ImageID, SideloadedUniqueID, Language, ContentType, Slug, Author, InvertedAuthor, AverageRating, NumRatings, ContentOrigin, IsSocialEnabled", new Func1<String, String>() {
            @Override
            public String call(String tableName) {
                return DbSchema134.createCreateContentsTableSql(tableName);
            }
        });

        // The shelf tables are dropped only after both shelf copy steps have read them.
        dropShelfTables();
        // SeriesId has to exist before prepopulateSeriesIdWithSeriesName writes to it.
        addColumnsToBooksTable();
        prepopulateSeriesIdWithSeriesName();
        updateBooksTable();
        updateMagazineTable();
        createSubscriptionEntitlementsTable();
        createCategoriesTable();
        // Runs last so that the views are built over the final Books and Magazines columns.
        recreateContentViews();
    }

    /**
     * Because the where clause is null, every Books row gets empty URLs and zero sizes for the
     * TOC, sample and full epub.
     */
    private void updateBooksTable(){
        ContentValues values = new ContentValues();
        values.put("TOCEpubURL", "");
        values.put("TOCEPubSize", 0L);

        values.put("SampleEpubURL", "");
        values.put("SampleEPubSize", 0L);

        values.put("FullEpubURL", "");
        values.put("FullEPubSize", 0L);
        db.update("Books", values, null, null);
    }

    /**
     * Sets DownloadUrl to an empty string on every Magazines row.
     */
    private void updateMagazineTable(){
        ContentValues contentValues = new ContentValues();
        contentValues.put("DownloadUrl", "");
        db.update("Magazines", contentValues, null, null);
    }

    private void updateOldContentsTable(){
        List<Pair<String, String>> addedFields = new ArrayList<>();
        final String IS_TRANSIENT = "IsTransient";
        // The new column is paired with the value "1". The update below then sets "0" on the rows
        // that the LibraryContent view lists.
        addedFields.add(new Pair<String, String>(IS_TRANSIENT, "1"));
        // Inserts the column definition after the first comma of the revision 133 statement, which
        // places it right after the first column. For example, "(ContentID text, Title text"
        // becomes "(ContentID text, IsTransient text,  Title text".
        String changeShortcutDbSqlText = DbSchema133.CREATE_CONTENTS_TABLE.replaceFirst(",", ", " + IS_TRANSIENT + " text, ");
        provider.changeTableSchema("Contents", changeShortcutDbSqlText, null, addedFields);

        ContentValues values = new ContentValues();
        values.put(IS_TRANSIENT, "0");
        // Relies on the LibraryContent view, which still exists because views are only dropped at
        // the end of the migration.
        String whereClause = "ContentId IN (SELECT ContentId From LibraryContent)";
        db.update("Contents", values, whereClause, null);
    }

    /**
     * Copies each Custom_Shelves row into Tags as a UserTag. All rows are read before any insert,
     * and the cursor is closed in finally.
     */
    private void migrateShelvesToTags(){
        final Cursor cursor = db.rawQuery("SELECT * FROM Custom_Shelves", null);
        try {
            List<ContentValues> insertList = new ArrayList<>(cursor.getCount());

            while (cursor.moveToNext()) {
                final ContentValues values = generateTagContentValues(cursor);
                insertList.add(values);
            }

            for(ContentValues insert : insertList){
                db.insert("Tags", null, insert);
            }
        }
        finally {
            cursor.close();
        }
    }

    /**
     * Copies each Custom_Shelves_Content row into Tags_Contents. ShelfId becomes TagId and
     * VolumeId becomes RevisionId.
     */
    private void migrateShelvesContentsToTagItems(){
        final Cursor cursor = db.rawQuery("SELECT * FROM Custom_Shelves_Content", null);
        List<ContentValues> insertList = new ArrayList<>(cursor.getCount());

        while (cursor.moveToNext()) {
            final ContentValues values = generateTagItemsContentValues(cursor);
            insertList.add(values);
        }

        for(ContentValues insert : insertList){
            db.insert("Tags_Contents", null, insert);
        }

        cursor.close();
    }


    /**
     * Recreates Readable_Entitlements and writes one row for each row of the joined query below.
     */
    private void populateReadableEntitlements(){
        db.execSQL("DROP TABLE IF EXISTS Readable_Entitlements");
        db.execSQL(DbSchema134.CREATE_READABLE_ENTITLEMENTS_TABLE);

        // Contents and bookmarks are LEFT JOINed, so a content item with two bookmarks yields two
        // rows and therefore two entitlement inserts.
        final Cursor cursor = db.rawQuery("SELECT c.ContentID, c.IsPurchased, c.ContentOrigin, c.IsTransient, c.ContentType, b.ShouldSendToServer, b.SentToServer FROM Tab_Content AS tab LEFT JOIN CONTENTS AS c ON c.ContentID = tab.TabContentID LEFT JOIN BOOKMARKS AS b ON b.BookmarkedContentID = c.ContentID", null);
        List<ContentValues> insertList = new ArrayList<>(cursor.getCount());

        while (cursor.moveToNext()) {
            final ContentValues values = generateReadableEntitlementContentValues(cursor);
            insertList.add(values);
        }

        for(ContentValues insert : insertList){
            db.insert("Readable_Entitlements", null, insert);
        }

        cursor.close();
    }

    /**
     * Dropping the table before creating it means it always starts empty.
     */
    private void createSubscriptionEntitlementsTable() {
        db.execSQL("DROP TABLE IF EXISTS Subscription_Entitlements");
        db.execSQL(DbSchema134.CREATE_SUBSCRIPTION_ENTITLEMENTS_TABLE);
    }

    /**
     * Same drop-then-create pattern as the other new tables, so the table always starts empty.
     */
    private void createCategoriesTable() {
        db.execSQL("DROP TABLE IF EXISTS Categories");
        db.execSQL(DbSchema134.CREATE_CATEGORIES_TABLE);
    }

    /**
     * Maps one joined Tab_Content, Contents and Bookmarks row to a Readable_Entitlements row.
     */
    private ContentValues generateReadableEntitlementContentValues(Cursor cursor) {
        ContentValues values = new ContentValues();

        String productId = cursor.getString(cursor.getColumnIndex("ContentID"));
        final boolean isPreview = cursor.getInt(cursor.getColumnIndex("IsPurchased")) == 0;
        final boolean isSideloaded = cursor.getInt(cursor.getColumnIndex("ContentOrigin")) == 1;
        final boolean isMagazine = "Magazine".equals(cursor.getString(cursor.getColumnIndex("ContentType")));
        final boolean shouldSendToServer = cursor.getInt(cursor.getColumnIndex("ShouldSendToServer")) == 1;
        final boolean hasSentToServer = cursor.getInt(cursor.getColumnIndex("SentToServer")) == 1;
        final boolean isTransient = cursor.getInt(cursor.getColumnIndex("IsTransient")) == 1;

        // A store item, meaning neither sideloaded nor transient, gets a fixed id: product "abc"
        // gives "Shortcoversabc". Any other item gets a random UUID, which is different on every
        // run.
        final String entitlementId = !isSideloaded && !isTransient
                ? "Shortcovers" + productId
                : UUID.randomUUID().toString();

        values.put("EntitlementId", entitlementId);
        values.put("ProductId", productId);
        // "Preview" is used only when an item is unpurchased, not sideloaded and not a magazine.
        // For example, IsPurchased 0, ContentOrigin 0 and type Book give Preview, while an
        // unpurchased Magazine gives Full.
        values.put("Accessibility", isPreview && !isSideloaded && !isMagazine ? "Preview" : "Full");
        values.put("IsRemoved", Boolean.FALSE);
        values.put("IsLocked", Boolean.FALSE);
        values.put("Status", "Active");
        // The row is unsent only when ShouldSendToServer is 1 and SentToServer is 0. Every other
        // combination is treated as already sent.
        values.put("IsSentToServer", !shouldSendToServer || hasSentToServer);
        values.put("IsTransient", isTransient);

        return values;
    }

    /**
     * Recreates Reading_States and writes one row for each content, entitlement and bookmark
     * match.
     */
    private void populateReadingStateTable(){
        db.execSQL("DROP TABLE IF EXISTS Reading_States");
        db.execSQL(DbSchema134.CREATE_READING_STATES_TABLE);

        // These are inner joins, so content with no entitlement or no bookmark gets no reading
        // state. BookmarkDateCreated is already a long at this point, because updateBookmarkTable
        // converted it.
        final Cursor cursor = db.rawQuery("SELECT\n  c.ContentID,\n  c.DateLastRead,\n  e.EntitlementId,\n  c.IsFinished,\n  BookProgress,\n  ChapterNumber,\n  ChapterProgress,\n  BookmarkDateCreated,\n  ContentOrigin,\n  EpubContentSource\nFROM CONTENTS AS c\n  JOIN Readable_Entitlements AS e ON e.ProductId = c.ContentID\n  JOIN Bookmarks ON e.EntitlementId = Bookmarks.EntitlementId", null);
        List<ContentValues> insertList = new ArrayList<>(cursor.getCount());

        while (cursor.moveToNext()) {
            final ContentValues values = generateReadingStateContentValue(cursor);
            insertList.add(values);
        }

        for(ContentValues insert : insertList){
            db.insert("Reading_States", null, insert);
        }

        cursor.close();
    }

    private ContentValues generateReadingStateContentValue(Cursor cursor) {
        ContentValues values = new ContentValues();
        String entitlementId = cursor.getString(cursor.getColumnIndex("EntitlementId"));
        boolean isFinished = cursor.getInt(cursor.getColumnIndex("IsFinished")) == 1;
        float bookProgress = cursor.getFloat(cursor.getColumnIndex("BookProgress"));
        int chapterIndex = cursor.getInt(cursor.getColumnIndex("ChapterNumber"));
        float chapterProgress = cursor.getFloat(cursor.getColumnIndex("ChapterProgress"));
        long bookmarkCreationDate = cursor.getLong(cursor.getColumnIndex("BookmarkDateCreated"));
        long contentDateOfLastRead = cursor.getLong(cursor.getColumnIndex("DateLastRead"));
        // ContentOrigin 0 or 2 counts as syncable. IsSynced stores the negation, so those rows
        // start out unsynced.
        boolean isSyncable = Helper.equalsAny(cursor.getInt(cursor.getColumnIndex("ContentOrigin")), 0, 2);
        String epubContentSource = cursor.getString(cursor.getColumnIndex("EpubContentSource"));

        String currentReadingStatus = determineReadingStatus(isFinished, bookProgress, chapterIndex, chapterProgress, epubContentSource);

        values.put("EntitlementId", entitlementId);
        values.put("ReadingStatus", currentReadingStatus);
        values.put("TimesStartedReading", 0);
        // When DateLastRead is 0, the bookmark creation time is used instead. PriorityTimestamp
        // below uses the same fallback.
        values.put("StatusLastModified", contentDateOfLastRead == 0 ? bookmarkCreationDate : contentDateOfLastRead);
        values.put("LastTimeStartedReading", 0);
        values.put("LastTimeFinished", 0);
        values.put("PriorityTimestamp", (contentDateOfLastRead == 0 ? bookmarkCreationDate : contentDateOfLastRead));
        values.put("IsSynced", !isSyncable);

        return values;
    }

    /**
     * Returns "Reading" unless three things all hold: progress is not positive, the item is not
     * open on its first page (chapter 0 with progress -1), and the epub source is empty or the
     * item is finished. Example: progress 0, chapter 2, chapter progress 0.5, empty source, not
     * finished gives ReadyToRead. Progress 0.3 gives Reading.
     */
    private String determineReadingStatus(boolean isFinished, float bookProgress, int chapterNumber, float chapterProgress, String epubContentSource) {
        final boolean isOpenOnFirstPage = chapterNumber == 0 && chapterProgress == -1;
        String readingState = !(bookProgress > 0)
                && !isOpenOnFirstPage
                && (TextUtils.isEmpty(epubContentSource) || isFinished)
                        ? isFinished ? "Finished" : "ReadyToRead"
                        : "Reading";
        return readingState;
    }

    /**
     * Reads every joined bookmark into memory first, because the source table is the one being
     * dropped and recreated. The rows are then written back inside a transaction.
     */
    private void updateBookmarkTable() {
        Cursor cursor = null;
        try {
            // Each selected column becomes a value of the same name in the new row. EntitlementId
            // comes from Readable_Entitlements through a LEFT JOIN.
            cursor = db.rawQuery("SELECT\n  Anchor,\n  EpubContentSource,\n  ChapterAnchor,\n  BookProgress,\n  ChapterProgress,\n  ChapterNumber,\n  BookmarkDateCreated,\n  EntitlementId,\n  ContentType\nFROM BOOKMARKS\n  LEFT JOIN Readable_Entitlements ON BookmarkedContentID = ProductId\n  LEFT JOIN Contents ON BookmarkedContentID = Contents.ContentID", null);
            List<ContentValues> insertList = new ArrayList<>(cursor.getCount());

            while (cursor.moveToNext()) {
                final ContentValues values = generateBookmarkContentValues(cursor);
                insertList.add(values);
            }

            db.execSQL("BEGIN TRANSACTION");
            db.execSQL("DROP TABLE IF EXISTS Bookmarks");
            db.execSQL(DbSchema134.CREATE_BOOKMARKS_TABLE);

            for(ContentValues insert : insertList){
                db.insert("Bookmarks", null, insert);
            }

            db.execSQL("COMMIT");
        }
        finally {
            if(cursor != null){
                cursor.close();
            }
        }
    }

    private ContentValues generateBookmarkContentValues(Cursor cursor) {
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, values);
        // Turns the text timestamp into milliseconds. Text that cannot be parsed becomes 0.
        values.put("BookmarkDateCreated", parseDateStringToLong(values.getAsString("BookmarkDateCreated")));
        if("Magazine".equals(values.getAsString("ContentType"))) {
            values.put("BookmarkType", "AFLocation");
        } else {
            values.put("BookmarkType", "KoboSpan");
        }
        // ContentType only chooses BookmarkType, so it is removed and not written to the new row.
        values.remove("ContentType");
        return values;
    }

    /**
     * Parse ISO Date String like 2012-08-25T09:02:02.514 into long
     */
    public static long parseDateStringToLong(String dateString) {
        // The calendar is set to GMT, so the fields below, read from fixed character positions,
        // are taken as UTC.
        final GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"), new Locale("en", "US", "POSIX"));
        try {
            calendar.set(GregorianCalendar.YEAR, Integer.parseInt(dateString.substring(0, 4)));
            calendar.set(Calendar.MONTH, Integer.parseInt(dateString.substring(5, 7)) - 1);
            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateString.substring(8, 10)));
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dateString.substring(11, 13)));
            calendar.set(Calendar.MINUTE, Integer.parseInt(dateString.substring(14, 16)));
            calendar.set(Calendar.SECOND, Integer.parseInt(dateString.substring(17, 19)));
            // The fractional digits sit at positions 20 to 22. "…02.514" gives 500 + 10 + 4 = 514.
            // With "…02.5", reading position 21 throws, the inner catch handles it, and millis
            // stays 500.
            int millis = 0;
            if (dateString.length() > 20) {
                millis += Integer.parseInt(dateString.substring(20, 21)) * 100;
                try {
                    millis += Integer.parseInt(dateString.substring(21, 22)) * 10;
                    millis += Integer.parseInt(dateString.substring(22, 23));
                } catch (Exception e) {
                    // 1 millisecond accuracy, so ignore any additional
                }
                calendar.set(Calendar.MILLISECOND, millis);
            } else {
                calendar.set(Calendar.MILLISECOND, 0);
            }
            return calendar.getTimeInMillis();
        } catch (Exception e) {
            com.garridex.readerlibrary.util.Log.e("parseDateStringToDate", "Cannot parse given date String", e);
        }
        return 0;
    }

    /**
     * ex: \/Date(1393578000000+0530)\/"
     */
    public static long parseJsonDateString(String jsonDate) {
        //strip JSON away
        String date = jsonDate.substring(6, jsonDate.length() - 2);

        // Given "/Date(1393578000000+0530)/", the stripped value is "1393578000000+0530". A '-' is
        // searched for only when there is no '+'.
        int offsetSignIndex = date.indexOf('+');
        int offsetSign = 1;
        if (offsetSignIndex == -1) {
            offsetSignIndex = date.indexOf('-');
            offsetSign = -1;
        }

        long offset = 0;
        if (offsetSignIndex != -1) {
            String offsetHh = date.substring(offsetSignIndex + 1, offsetSignIndex + 3);
            String offsetMm = date.substring(offsetSignIndex + 3, offsetSignIndex + 5);

            date = date.substring(0, offsetSignIndex);
            // "0530" adds 5 hours and 30 minutes in milliseconds to the offset.
            offset += Long.parseLong(offsetHh) * DateUtil.MILLISECONDS_IN_HOUR;
            offset += Long.parseLong(offsetMm) * DateUtil.MILLISECONDS_IN_MINUTE;
        }

        // A '+' offset is added and a '-' offset is subtracted. With no sign the raw number is
        // returned unchanged. Non-numeric text throws rather than returning 0.
        return Long.parseLong(date) + offsetSign * offset;
    }


    /**
     * Creates the tag tables, adds the system ReadingList tag, and tags each qualifying
     * LibraryContent item with it.
     */
    private void migrateReadingList() {
        db.execSQL(DbSchema134.CREATE_TAGS_TABLE);
        db.insert("Tags", null, generateReadingListTagContentValues());
        db.execSQL(DbSchema134.CREATE_TAGS_CONTENTS_TABLE);

        // Selects items that are not closed and either have a DateLastRead at or above the
        // constant or have an empty EpubContentSource.
        final Cursor cursor = db.rawQuery("SELECT ContentID FROM LibraryContent WHERE IsClosed = 0 AND (DateLastRead >= 1428292800550 OR EpubContentSource = '')", null);
        List<ContentValues> insertList = new ArrayList<>(cursor.getCount());

        while (cursor.moveToNext()) {
            final ContentValues values = generateReadingListContentContentValues(cursor);
            insertList.add(values);
        }

        for(ContentValues insert : insertList){
            db.insert("Tags_Contents", null, insert);
        }

        cursor.close();
    }

    /**
     * TagId equals the TagId that generateReadingListContentContentValues gives each item, which
     * is how the items reach this tag.
     */
    private ContentValues generateReadingListTagContentValues() {
        ContentValues values = new ContentValues();
        values.put("Type", "SystemTag");
        values.put("Name", "ReadingList");
        values.put("TagId", "ReadingList");
        long now = DateUtil.getStandardDate();
        values.put("LastModified", now);
        values.put("Created", now);
        values.put("State", "SYNCED");
        return values;
    }

    private ContentValues generateReadingListContentContentValues(Cursor cursor) {
        ContentValues values = new ContentValues();
        String productId = cursor.getString(cursor.getColumnIndex("ContentID"));
        values.put("TagId", "ReadingList");
        values.put("Type", "ProductRevisionTagItem");
        values.put("RevisionId", productId);
        values.put("State", "ADDED");
        return values;
    }

    /**
     * Keeping the shelf Id as TagId means shelf content rows, whose ShelfId becomes TagId, still
     * point at this tag. Any date parse failure here throws out of the migration.
     */
    private ContentValues generateTagContentValues(Cursor cursor) {
        ContentValues values = new ContentValues();
        values.put("Type", "UserTag");
        values.put("Name", cursor.getString(cursor.getColumnIndex("Name")));
        values.put("TagId", cursor.getString(cursor.getColumnIndex("Id")));
        values.put("LastModified", parseJsonDateString(cursor.getString(cursor.getColumnIndex("LastModified"))));
        values.put("Created", parseJsonDateString(cursor.getString(cursor.getColumnIndex("CreationDate"))));
        values.put("State", cursor.getString(cursor.getColumnIndex("State")));
        values.put("LocalSortOrder", cursor.getString(cursor.getColumnIndex("LocalSortIdx")));
        return values;
    }

    private ContentValues generateTagItemsContentValues(Cursor cursor) {
        ContentValues values = new ContentValues();
        values.put("TagId", cursor.getString(cursor.getColumnIndex("ShelfId")));
        values.put("Type", "ProductRevisionTagItem");
        values.put("RevisionId", cursor.getString(cursor.getColumnIndex("VolumeId")));
        values.put("State", cursor.getString(cursor.getColumnIndex("State")));
        return values;
    }


    private void dropReadingListTable() {
        db.execSQL("DROP TABLE IF EXISTS ReadingList");
    }

    private void deleteTabContentImReadingValues() {
        db.execSQL("DROP TABLE IF EXISTS Tab_Content");
    }

    private void dropShelfTables(){
        db.execSQL("DROP TABLE IF EXISTS Custom_Shelves");
        db.execSQL("DROP TABLE IF EXISTS Custom_Shelves_Content");
    }

    /**
     * Drops the three old views inside one transaction. It then creates ContentView, which LEFT
     * JOINs Books and Magazines to Contents by ContentID, and the revision 134 user library view.
     */
    private void recreateContentViews() {
        //recreate the content views to the new columns in Books & Magazines.
        db.execSQL("BEGIN TRANSACTION");
        db.execSQL("DROP VIEW IF EXISTS LibraryContent");
        db.execSQL("DROP VIEW IF EXISTS LibraryBookContent");
        db.execSQL("DROP VIEW IF EXISTS LibraryMagazineContent");
        db.execSQL("CREATE VIEW ContentView AS SELECT contents.*, books.*, magazines.*  FROM Contents AS contents  LEFT JOIN Books                 AS books        ON contents.ContentID = books.ContentID  LEFT JOIN Magazines             AS magazines    ON contents.ContentID = magazines.ContentID ");
        db.execSQL(DbSchema134.CREATE_USER_LIBRARY_CONTENT_VIEW);
        db.execSQL("COMMIT");
    }


    /**
     * Adds three columns to Books, each paired with a null value, against the revision 134 CREATE
     * statement.
     */
    private void addColumnsToBooksTable() {
        List<Pair<String, String>> addedFields = new ArrayList<>(3);
        addedFields.add(new Pair<String, String>("SeriesId", null));
        addedFields.add(new Pair<String, String>("SeriesNumberFloat", null));
        addedFields.add(new Pair<String, String>("ApplicableSubscriptions", null));

        provider.changeTableSchema("Books", DbSchema134.CREATE_BOOKS_TABLE, null, addedFields);
    }

    /**
     * Copies each book's Series text into SeriesId. All updates run in one transaction.
     */
    private void prepopulateSeriesIdWithSeriesName(){
        Collection<ContentValues> series = getSeriesData();

        db.beginTransaction();
        for(ContentValues seriesValues : series) {
            // ContentID stays in the values, so the update also writes it back unchanged.
            String id = seriesValues.getAsString("ContentID");
            db.update("Books", seriesValues, "ContentID = ?", new String[]{id});
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }


    private Collection<ContentValues> getSeriesData() {
        Cursor cursor = db.rawQuery("SELECT ContentID, Series FROM Books", null);
        Collection<ContentValues> results = new ArrayList<>(cursor.getCount());

        while(cursor.moveToNext()){
            ContentValues contentValues = buildSeriesValues(cursor);
            results.add(contentValues);
        }

        cursor.close();

        return results;
    }

    /**
     * A row {ContentID "b1", Series "Dune"} becomes {ContentID "b1", SeriesId "Dune"}.
     */
    private ContentValues buildSeriesValues(Cursor cursor) {
        ContentValues values = new ContentValues(2);
        DatabaseUtils.cursorRowToContentValues(cursor, values);
        String seriesName = values.getAsString("Series");
        values.remove("Series");
        values.put("SeriesId", seriesName);
        return values;
    }

}
