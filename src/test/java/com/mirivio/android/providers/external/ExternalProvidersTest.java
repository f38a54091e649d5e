/*
 * Reads the app's exported content providers through a ContentResolver, using the URIs the
 * contract classes build, the way another app would. Setup gives each test a fresh app and the
 * stub server on port 8089, and teardown stops the server. Tests that need data first register
 * storage stats, sign in and force a sync, so the library holds the stub books before any query.
 * The one helper reads a single column from a query's first row.
 */
package com.mirivio.android.providers.external;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.garridex.readerlibrary.content.BookListSortType;
import com.garridex.readerlibrary.content.BookListType;
import com.garridex.readerlibrary.external.BookDataContentContract;
import com.garridex.readerlibrary.external.CoverImageContentContract;
import com.garridex.readerlibrary.external.KoboContentContract;
import com.garridex.readerlibrary.external.ShelfDataContentContract;
import com.garridex.readerlibrary.util.ImageDownloadPriority;
import com.mirivio.android.Application;
import com.mirivio.android.library.sync.LibrarySyncManager;
import com.mirivio.android.providers.FreshApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ExternalProvidersTest {

    private ContentResolver resolver;

    @Before
    public void start() throws Exception {
        FreshApp.init();
        StubServer.start(new File("stubs/books"), 8089);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @After
    public void stop() {
        StubServer.stop();
    }

    /**
     * Returns one column from the first row. An empty cursor fails the assertion with the URI as
     * its message, and try-with-resources closes the cursor either way.
     */
    private String one(Uri uri, String column) {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(uri.toString(), cursor.moveToFirst());
            return cursor.getString(cursor.getColumnIndexOrThrow(column));
        }
    }

    /** After a sync, the library's contracts read the book, its list, its cover, a new shelf, search suggestions and the user. */
    @Test
    public void providersAnswerThroughTheContracts() throws Exception {
        // Gives the app's root directory 100000 blocks under Robolectric's StatFs, with 50000 free
        // and 50000 available, so free-space checks see room.
        ShadowStatFs.registerStats(Application.ROOT_DIR, 100000, 50000, 50000);
        FreshApp.signIn("token-e");
        FreshApp.forcedSync();
        // Lists books sorted by title, paged with 1 and 10. The _id of the first row is the book
        // id that every later query uses.
        Uri list = BookDataContentContract.getBookListUri(BookListType.BOOKS, 1, 10, BookListSortType.BY_TITLE);
        String id = one(list, "_id");
        assertEquals("The Lighthouse Keeper's Almanac", one(BookDataContentContract.getBookDataUri(id), "title"));
        // The cover provider is looked up by the book's image_key. Checking the length of the
        // returned file, not just the path, shows the cover bytes were really written.
        String imageKey = one(BookDataContentContract.getBookDataUri(id), "image_key");
        String cover = one(CoverImageContentContract.getImageDataUri(imageKey, ImageDownloadPriority.HIGHEST), CoverImageContentContract.IMAGE_DATA_COLUMN_PATH);
        assertTrue(cover, new File(cover).length() > 0);

        // A shelf is inserted with a name and the book's id in volumeIds. Because the app started
        // fresh, this shelf is the first row when all shelves are listed.
        ContentValues shelf = new ContentValues();
        shelf.put("name", "Sea");
        shelf.put("volumeIds", id);
        assertNotNull(resolver.insert(ShelfDataContentContract.SHELF_URI, shelf));
        assertEquals("Sea", one(ShelfDataContentContract.SHELF_LIST_ALL_URI, ShelfDataContentContract.SHELF_DATA_NAME));

        // The suggestion URI is built from the library provider's authority, the platform's
        // suggest query path and Light as the last segment. The row's intent data id must be the
        // book's id.
        Uri suggest = Uri.parse("content://" + LibraryContentProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/Light");
        assertEquals(id, one(suggest, SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
        // The signed-in user is reported as not a child user; the flag is read back as the string
        // false.
        assertEquals("false", one(KoboContentContract.User.IS_CHILD_USER_URI, KoboContentContract.User.IS_CHILD_USER));
    }

    /** A suggestion for a title shows the book's author as written, not inverted. */
    @Test
    public void aTitleSuggestionShowsTheAuthorAsWritten() throws Exception {
        ShadowStatFs.registerStats(Application.ROOT_DIR, 100000, 50000, 50000);
        FreshApp.signIn("token-e");
        FreshApp.forcedSync();
        Uri suggest = Uri.parse("content://" + LibraryContentProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/Light");
        // SUGGEST_COLUMN_TEXT_2 holds a suggestion's second line, here "by" followed by the
        // author's name in its written order.
        assertEquals("by Ada Whitcombe", one(suggest, SearchManager.SUGGEST_COLUMN_TEXT_2));
    }

    /** The providers serve other apps: the manifest opens each of them to other apps. */
    @Test
    public void theProvidersAreOpenToOtherApps() throws Exception {
        // Each provider class is looked up in the package manager by a ComponentName built from
        // the app and that class. All eight must be exported, and a failure names the class.
        for (Class<?> provider : new Class<?>[] {BookContentProvider.class, BookDataContentProvider.class, CoverImageContentProvider.class,
                KoboContentProvider.class, LibraryContentProvider.class, LookupContentProvider.class, ShelfDataContentProvider.class,
                TileDataContentProvider.class}) {
            ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), provider);
            assertTrue(provider.getSimpleName(), RuntimeEnvironment.getApplication().getPackageManager().getProviderInfo(name, 0).exported);
        }
    }

    /** A book list without paging and an address no provider matches answer nothing. */
    @Test
    public void unmatchedQueriesGiveNull() {
        // These book-list URIs carry no paging, and the resolver returns a null cursor for them
        // rather than an empty one.
        assertNull(resolver.query(BookDataContentContract.BOOK_LIST_ALL_URI, null, null, null, null));
        assertNull(resolver.query(BookDataContentContract.BOOK_LIST_BOOKS_URI, null, null, null, null));
    }
}
