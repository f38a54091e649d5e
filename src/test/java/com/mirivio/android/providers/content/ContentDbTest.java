/*
 * Checks the local content database with no server involved. Library items are built and saved the
 * way the side-load import saves them, then read back through SaxLiveContentProvider,
 * BookmarkProvider and PriceProvider. The add helper ties each book's pieces together through one
 * entitlement id, which keys both the bookmark and the library item. FreshApp.init runs before
 * each test, so both tests start from an empty database and can reuse the same ids.
 */
package com.mirivio.android.providers.content;

import com.garridex.readerlibrary.content.DownloadStatus;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentOrigin;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.Magazine;
import com.mirivio.android.content.Price;
import com.mirivio.android.content.Volume;
import com.mirivio.android.content.bookmark.Bookmark;
import com.mirivio.android.content.bookmark.BookmarkBuilder;
import com.mirivio.android.content.bookmark.BookmarkType;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.helpers.BookHelper;
import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.providers.PriceProvider;
import com.mirivio.android.providers.BookmarkProvider.BookmarkProvider;
import com.mirivio.android.providers.api.onestore.responses.entitlements.ReadableEntitlement;
import com.mirivio.android.providers.api.onestore.responses.metadata.ReadingStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContentDbTest {

    @Before
    public void fresh() throws Exception {
        FreshApp.init();
    }

    /**
     * Saves content the way a side-loaded import does. It creates a side-loaded entitlement for
     * the content id, builds a bookmark of the given type dated 1000 under that entitlement's id,
     * and saves the library item with the status ReadyToRead. The entitlement is returned so a
     * test can find the bookmark by its id.
     */
    private static <T extends Content> ReadableEntitlement add(T content, BookmarkType type) {
        ReadableEntitlement entitlement = BookHelper.createSideloadedEntitlement(content.getId());
        Bookmark bookmark = new BookmarkBuilder(entitlement.mId, type).date(1000L).build();
        LibraryItem<Content> item = LibraryItem.createLibraryItem((Content) content, entitlement, bookmark, null);
        BookHelper.saveLibraryItem(item, entitlement, ReadingStatus.ReadyToRead);
        // The bookmark is also saved through BookmarkProvider, and that is where getBookmark looks
        // for it later.
        BookmarkProvider.getInstance().saveBookmark(bookmark, false);
        return entitlement;
    }

    /** A book and a magazine saved as the import does come back with entitlement, bookmark, status, price; deleting one's content drops its bookmark and download status only. */
    @Test
    public void contentDatabaseKeepsLibraryItems() {
        Volume volume = new Volume(ContentOrigin.SIDE_LOADED);
        volume.setId("vol-1");
        volume.setTitle("Tide Tables");
        volume.setAuthor("Ada Whitcombe");
        Magazine magazine = new Magazine(ContentOrigin.SIDE_LOADED);
        magazine.setId("mag-1");
        magazine.setTitle("Spring Issue");
        // The book and the magazine get different bookmark types. Only the book's entitlement is
        // kept, because only its bookmark is checked below.
        ReadableEntitlement volumeEntitlement = add(volume, BookmarkType.KoboSpan);
        add(magazine, BookmarkType.AFLocation);
        SaxLiveContentProvider provider = SaxLiveContentProvider.getInstance();
        // Download status is set per id, apart from the library item. That lets the end of the
        // test check that deleting the book resets only the book's status.
        provider.updateDownloadStatus("vol-1", DownloadStatus.COMPLETE);
        provider.updateDownloadStatus("mag-1", DownloadStatus.COMPLETE);
        Price price = new Price("vol-1");
        // The price goes in as the string 2.99 and comes back as a decimal. toPlainString prints
        // it as 2.99, with no exponent.
        price.setValues(Price.Type.DEFAULT, "USD", "2.99");
        PriceProvider.getInstance().savePrice(price);

        List<String> titles = new ArrayList<>();
        // The titles are collected so that a failed check prints every title the recently-read
        // list held.
        for (Content content : provider.getLibraryContentsByRecentRead()) {
            titles.add(content.getTitle());
        }
        assertTrue(titles.toString(), titles.contains("Tide Tables") && titles.contains("Spring Issue"));
        assertEquals(ReadingStatus.ReadyToRead, provider.getLibraryItem("vol-1").getReadingStatus());
        assertNotNull(BookmarkProvider.getInstance().getBookmark(volumeEntitlement.mId));
        assertEquals(DownloadStatus.COMPLETE, provider.getDownloadStatus("vol-1"));
        assertEquals("2.99", PriceProvider.getInstance().getPriceByContentId("vol-1").getDefaultAmount().toPlainString());

        // The store is out of reach: its copy can't be removed, so nothing local is touched.
        assertFalse(provider.removeFromLibrary("vol-1"));
        // The item is still there after the refused removal.
        assertNotNull(provider.getLibraryItem("vol-1"));
        // deleteContent drops the bookmark stored under the book's entitlement id and sets the
        // book's download status back to NOT_IN_QUEUE. The magazine keeps its COMPLETE status.
        provider.deleteContent(volume);
        assertNull(BookmarkProvider.getInstance().getBookmark(volumeEntitlement.mId));
        assertEquals(DownloadStatus.NOT_IN_QUEUE, provider.getDownloadStatus("vol-1"));
        assertEquals(DownloadStatus.COMPLETE, provider.getDownloadStatus("mag-1"));
    }

    /** A book and a magazine waiting to download come back from the download queue each with its own type. */
    @Test
    public void queuedDownloadsKeepTheirOwnContentTypes() {
        Volume volume = new Volume(ContentOrigin.SIDE_LOADED);
        volume.setId("vol-1");
        volume.setTitle("Tide Tables");
        Magazine magazine = new Magazine(ContentOrigin.SIDE_LOADED);
        magazine.setId("mag-1");
        magazine.setTitle("Spring Issue");
        add(volume, BookmarkType.KoboSpan);
        add(magazine, BookmarkType.AFLocation);
        SaxLiveContentProvider provider = SaxLiveContentProvider.getInstance();
        // The two ids are put in different waiting states, and the query below asks for both
        // ACTIVE and QUEUED, so both must come back.
        provider.updateDownloadStatus("vol-1", DownloadStatus.QUEUED);
        provider.updateDownloadStatus("mag-1", DownloadStatus.ACTIVE);

        // The result maps each content id to its type, so the book and the magazine from one query
        // must each keep their own ContentType.
        Map<String, ContentType> types = provider.getContentsAndTypeWithDownloadStatus(DownloadStatus.ACTIVE, DownloadStatus.QUEUED);
        assertEquals(ContentType.Volume, types.get("vol-1"));
        assertEquals(ContentType.Magazine, types.get("mag-1"));
    }
}
