/*
 * Opens the sample book, bookmarks the shown page through the add-dog-ear menu item, and checks
 * that the content provider stores exactly one dog-ear, for the first chapter. It then removes the
 * dog-ear through the remove item and checks that none remain. The menu items are fake items
 * handed straight to onOptionsItemSelected, with no menu inflated.
 */
package com.mirivio.android.reading;

import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.reading.epub3.EPub3Viewer;
import com.mirivio.android.tw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

import static com.mirivio.android.reading.EPub3ViewerTest.chapterShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DogEarTest {

    @Test
    public void dogEarMenuItemsBookmarkThePageAndTakeTheBookmarkAway() throws Exception {
        FreshApp.init();
        EPub3Viewer viewer = Robolectric.buildActivity(EPub3Viewer.class,
                Books.viewerIntent(Books.sideLoad(new File("stubs/books/seven-small-rivers.epub"), "Seven Small Rivers"))).setup().get();
        assertTrue(Books.until(() -> chapterShown(viewer).contains("The first river")));
        Books.pageAnswers(viewer);
        String id = viewer.getContent().getId();

        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.add_dogear_menu_item));
        // The count is polled, not read once, and the same id and second argument are used to
        // query both after adding and after removing.
        assertTrue(Books.until(() -> SaxLiveContentProvider.getInstance().getDogears(id, 0).size() == 1));
        // The stored path is the chapter's path inside the book, OEBPS/ch1.xhtml, the chapter the
        // viewer opened at.
        assertEquals("OEBPS/ch1.xhtml", SaxLiveContentProvider.getInstance().getDogears(id, 0).get(0).getChapterPath());

        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.remove_dogear_menu_item));
        assertTrue(Books.until(() -> SaxLiveContentProvider.getInstance().getDogears(id, 0).isEmpty()));
    }
}
