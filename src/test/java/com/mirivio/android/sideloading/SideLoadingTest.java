/*
 * Tests the side-loading page against a copy of an EPUB that page() puts in the device's external
 * Books folder. page() signs in without syncing and copies the file. It then opens the page from a
 * plain Activity's intent and settles. One test imports the book and looks for its title in the
 * library. Another checks the layout of the first found row. The last reuses the import and then
 * checks each library item against the authors tab's filter.
 */
package com.mirivio.android.sideloading;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.mirivio.android.content.Content;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.library.LibraryListType;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.screens.SignedIn;
import com.mirivio.android.sideloading.screens.SideLoadingPage;
import com.mirivio.android.tw.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SideLoadingTest {

    @After
    public void stop() {
        StubServer.stop();
    }

    private static SideLoadingPage page() throws Exception {
        SignedIn.start(false);
        File books = new File(Environment.getExternalStorageDirectory(), "Books");
        books.mkdirs();
        // The file is renamed to rivers.epub, so the title found later must come from the book's
        // metadata, not its file name. Files.copy fails if the target already exists.
        Files.copy(new File("stubs/books/seven-small-rivers.epub").toPath(), new File(books, "rivers.epub").toPath());
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = NavigationHelper.INSTANCE.getSideLoadingPageIntent(from);
        // The page searches storage after it starts, so it is settled before a caller reads its
        // list.
        SideLoadingPage page = Robolectric.buildActivity(SideLoadingPage.class, intent).setup().get();
        SignedIn.settle(20);
        return page;
    }

    @Test
    public void anEpubInTheDevicesStorageIsFoundAndAddedToTheLibrary() throws Exception {
        // With the found book listed, the import button adds it to the library; the import is
        // slower, hence 30 settle rounds.
        page().findViewById(R.id.side_loading_list_import_button).performClick();
        SignedIn.settle(30);
        List<String> titles = new ArrayList<>();
        for (Content content : SaxLiveContentProvider.getInstance().getLibraryContentsByRecentRead()) {
            titles.add(content.getTitle());
        }
        assertTrue(titles.toString(), titles.contains("Seven Small Rivers"));
    }

    /** The row's top padding centres the cover above the divider: the whole cover and the checkbox show. */
    @Test
    public void aFoundBooksRowShowsItsWholeCoverAndCheckbox() throws Exception {
        // The first child of the list is the row for the single found book; an empty list would
        // make this null.
        View row = ((ViewGroup) page().findViewById(R.id.side_loading_list_view)).getChildAt(0);
        ViewGroup content = row.findViewById(R.id.side_loading_content_layout);
        View cover = row.findViewById(R.id.side_loading_content_icon);
        View box = row.findViewById(R.id.side_loading_import_checkbox);
        // The cover must keep its full height from the dimension resource and not be clipped by
        // the row.
        assertEquals(row.getResources().getDimensionPixelSize(R.dimen.side_loading_list_image_height), cover.getHeight());
        // The cover's bottom fits inside the content layout, and the checkbox starts below the top
        // padding, so neither is cut off.
        assertTrue(cover.getBottom() <= content.getHeight() && box.getTop() >= content.getPaddingTop());
    }

    @Test
    public void theImportedBookJoinsTheAuthorsTabAsItIsImported() throws Exception {
        // Runs the import test first, so the library holds the imported book before the filter is
        // checked.
        anEpubInTheDevicesStorageIsFoundAndAddedToTheLibrary();
        for (Content content : SaxLiveContentProvider.getInstance().getLibraryContentsByRecentRead()) {
            // Each library item, including the new import, must pass the authors tab's filter; the
            // title is the failure message.
            assertTrue(content.getTitle(), LibraryListType.AUTHORS_TAB.shouldAddToListAdapter(SaxLiveContentProvider.getInstance().getLibraryItem(content.getId())));
        }
    }
}
