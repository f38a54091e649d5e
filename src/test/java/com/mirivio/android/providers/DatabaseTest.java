/*
 * Checks that DbAdapter opens the app database at schema version 135, whether it was made fresh or
 * upgraded from a file left at 134 or 133. It also checks that the debug table screen lists a
 * table's rows. Each test first resets the app through FreshApp.init. open drops the cached
 * adapter and opens again, so creation or migration runs on that call. one runs a query and
 * returns the first row's first column, or null.
 */
package com.mirivio.android.providers;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.mirivio.android.Application;
import com.mirivio.android.providers.dbmigration.DbSchema135;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Before
    public void fresh() throws Exception {
        FreshApp.init();
    }

    private static SQLiteDatabase open() {
        // Dropping the singleton makes getInstance build a new adapter, so a database file a test
        // wrote directly is opened and upgraded on this call.
        DbAdapter.resetInstance();
        return DbAdapter.getInstance(RuntimeEnvironment.getApplication()).open().getDb();
    }

    private static String one(SQLiteDatabase db, String sql, String... args) {
        // try-with-resources closes the cursor on both paths, and an empty result gives null
        // instead of throwing.
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The first start makes schema 135, and the debug screen lists a table's columns and rows. */
    @Test
    public void firstStartCreatesSchema135AndTheDebugScreenListsRows() {
        SQLiteDatabase db = open();
        assertEquals(135, db.getVersion());
        // Each table in the creation map must exist in sqlite_master under exactly that name.
        for (String table : DbSchema135.getTableCreationMap().keySet()) {
            assertEquals(table, one(db, "SELECT name FROM sqlite_master WHERE type='table' AND name=?", table));
        }
        // Supplies six values: two bound strings, then four literals. The insert depends on the
        // table having exactly that many columns.
        db.execSQL("INSERT INTO Recommendations VALUES (?, ?, 1, 3, 0, 0)", new Object[]{"rec", "rel"});

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DebugDbTableListActivity.class)
                .putExtra("TABLE_NAME_KEY", "Recommendations");
        DebugDbTableListActivity screen = Robolectric.buildActivity(DebugDbTableListActivity.class, intent).setup().get();
        ListView list = screen.getListView();
        // Two adapter entries for one inserted row. Index 1 holds that row as a map keyed by
        // column name.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("rec", ((java.util.Map<?, ?>) list.getAdapter().getItem(1)).get("RecommendedVolumeID"));
    }

    /** A database left at 134 keeps its recommendations through the step to 135. */
    @Test
    public void database134IsBroughtTo135() {
        File file = RuntimeEnvironment.getApplication().getDatabasePath(Application.DATABASE_NAME);
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // createTables lays out the current tables. Setting version 134 afterwards makes the next
        // open see the file as old and run the upgrade.
        DbTableFactory.createTables(old);
        old.execSQL("INSERT INTO Recommendations VALUES ('a', 'b', 2, 1, 1, 0)");
        old.setVersion(134);
        old.close();

        SQLiteDatabase db = open();
        assertEquals(135, db.getVersion());
        // The row must survive the upgrade, found again through its RelatedVolumeID.
        assertEquals("a", one(db, "SELECT RecommendedVolumeID FROM Recommendations WHERE RelatedVolumeID = ?", "b"));
    }

    /** A database at 133 (shelves, an opened book with a bookmark) comes to 135 with tags, entitlement and reading state. */
    @Test
    public void database133IsBroughtTo135() {
        File file = RuntimeEnvironment.getApplication().getDatabasePath(Application.DATABASE_NAME);
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        DbTableFactory.createTables(old);
        // Drops the current forms of these tables and views so that older layouts can be created
        // in their place below.
        for (String table : new String[]{"Contents", "Books", "Bookmarks", "Tags", "Tags_Contents", "Readable_Entitlements",
                "Reading_States", "Subscription_Entitlements", "Categories"}) {
            old.execSQL("DROP TABLE " + table);
        }
        old.execSQL("DROP VIEW LibraryContent");
        old.execSQL("DROP VIEW ContentView");
        old.execSQL("CREATE TABLE Contents (ContentID text, Title text, Description text, Publisher text, ImageID text, SideLoadedUniqueID text, Language text, ContentType text, Slug text, Author text, InvertedAuthor text, AverageRating integer, NumRatings integer, ContentOrigin integer, IsSocialEnabled bit, IsPurchased bit, IsFinished bit, DateLastRead long, primary key (ContentID))");
        old.execSQL("CREATE TABLE Books (ContentID text, Series text, SeriesNumber text, Subtitle text, SampleEpubURL text, TOCEpubURL text, FullEpubURL text, NavigationDocumentPath text, RenditionSpread text, ISBN text, HasSMILData bit, HasMediaContent bit, HasEpubData bit, EPubType integer, PageProgression integer, EPubViewportWidth integer, EPubViewportHeight integer, ImagesOnlyStatus integer, FullEPubSize long, SampleEPubSize long, TOCEPubSize long, ObfuscationKey BLOB, primary key (ContentID))");
        old.execSQL("CREATE TABLE Bookmarks (BookmarkedContentID text, Anchor text, EpubContentSource text, ChapterAnchor text, BookProgress real, ChapterProgress real, ChapterNumber integer, BookmarkDateCreated text, ShouldSendToServer bit, SentToServer bit)");
        // Tab_Content, ReadingList and the two Custom_Shelves tables exist only in the older
        // layout; the asserts below check where their data ends up.
        old.execSQL("CREATE TABLE Tab_Content (TabContentID text, IsClosed bit)");
        old.execSQL("CREATE TABLE ReadingList (ContentID text)");
        old.execSQL("CREATE TABLE Custom_Shelves (Id text, Name text, LastModified text, CreationDate text, State text, LocalSortIdx integer)");
        old.execSQL("CREATE TABLE Custom_Shelves_Content (ShelfId text, VolumeId text, State text)");
        // The old LibraryContent view inner-joins Tab_Content, so b1 is listed only because it has
        // a tab row.
        old.execSQL("CREATE VIEW LibraryContent AS SELECT c.*, b.*, t.IsClosed FROM Contents c JOIN Tab_Content t ON t.TabContentID = c.ContentID LEFT JOIN Bookmarks b ON b.BookmarkedContentID = c.ContentID");
        old.execSQL("INSERT INTO Contents (ContentID, Title, ContentType, ContentOrigin, IsPurchased, IsFinished, DateLastRead) VALUES ('b1', 'Old Book', 'Book', 0, 1, 0, 1500000000000)");
        old.execSQL("INSERT INTO Books (ContentID, Series) VALUES ('b1', 'Saga')");
        old.execSQL("INSERT INTO Tab_Content VALUES ('b1', 0)");
        old.execSQL("INSERT INTO Bookmarks VALUES ('b1', 'a', 'ch1.html', 'c', 0.25, 0.5, 1, '2015-08-25T09:02:02.514', 1, 0)");
        old.execSQL("INSERT INTO Custom_Shelves VALUES ('s1', 'Favourites', '/Date(1393578000000)/', '/Date(1393578000000)/', 'SYNCED', 0)");
        old.execSQL("INSERT INTO Custom_Shelves_Content VALUES ('s1', 'b1', 'ADDED')");
        old.setVersion(133);
        old.close();

        SQLiteDatabase db = open();
        assertEquals(135, db.getVersion());
        // b1 must be readable through the new LibraryContent view.
        assertEquals("Old Book", one(db, "SELECT Title FROM LibraryContent WHERE ContentID = ?", "b1"));
        // The shelf becomes a tag with the same id, and its content link carries the book id as
        // RevisionId.
        assertEquals("Favourites", one(db, "SELECT Name FROM Tags WHERE TagId = ?", "s1"));
        assertEquals("b1", one(db, "SELECT RevisionId FROM Tags_Contents WHERE TagId = ?", "s1"));
        // b1 lands in the ReadingList tag even though the old ReadingList table got no row.
        assertEquals("b1", one(db, "SELECT RevisionId FROM Tags_Contents WHERE TagId = ?", "ReadingList"));
        // The reading state is keyed by an entitlement id made of a fixed prefix plus the content
        // id, with status Reading.
        assertEquals("Reading", one(db, "SELECT ReadingStatus FROM Reading_States WHERE EntitlementId = ?", "Shortcoversb1"));
        // The old Series text is carried over into SeriesId.
        assertEquals("Saga", one(db, "SELECT SeriesId FROM Books WHERE ContentID = ?", "b1"));
        // The old shelf table must be gone once the migration is done.
        assertTrue(one(db, "SELECT name FROM sqlite_master WHERE name = ?", "Custom_Shelves") == null);
    }
}
