/*
 * Tests the table of contents path in the EPUB reader: the toc button, then the chapter row picked
 * in the contents list. The toc button starts the book details screen on its contents tab.
 * ChapterOnClickListener, run directly as if its row were tapped, starts a reader intent that
 * carries the chapter index. A second viewer is built from that intent to show the chapter
 * actually loads.
 */
package com.mirivio.android.reading;

import android.content.Intent;

import com.mirivio.android.content.Content;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.itemdetails.ChapterOnClickListener;
import com.mirivio.android.itemdetails.ItemDetailsActivity;
import com.mirivio.android.itemdetails.ItemDetailsBookActivity;
import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.reading.epub3.EPub3Viewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.mirivio.android.reading.EPub3ViewerTest.chapterShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TableOfContentsTest {

    @Test
    public void tocButtonShowsTheContentsAndAChapterPickedThereOpens() throws Exception {
        FreshApp.init();
        Content book = Books.sideLoad(new File("stubs/books/seven-small-rivers.epub"), "Seven Small Rivers");
        EPub3Viewer viewer = Robolectric.buildActivity(EPub3Viewer.class, Books.viewerIntent(book)).setup().get();
        assertTrue(Books.until(() -> chapterShown(viewer).contains("The first river")));

        // The handler is called with a null view, so it cannot rely on its argument.
        viewer.onTocButtonClicked(null);
        Intent toc = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ItemDetailsBookActivity.class.getName(), toc.getComponent().getClassName());
        // The details screen opens on the contents tab; -1 is the default if the extra is absent,
        // which fails the check.
        assertEquals(ItemDetailsActivity.TAB_INDEX_TOC, toc.getIntExtra("SAVED_TAB_INDEX", -1));

        // the contents list's row for the third chapter
        LibraryItem<Content> item = SaxLiveContentProvider.getInstance().getLibraryItem(book.getId(), true);
        // Index 2 is zero-based; the click is run directly with a null view, and the trailing
        // string and int arguments are passed blank.
        new ChapterOnClickListener<>(viewer, item, 2, "", 0, "", "").onClick(null);
        Intent chapter = shadowOf(viewer).getNextStartedActivity();
        assertEquals(2, chapter.getIntExtra("CURRENT_CHAPTER_INTENT_PARAM", -1));
        // A fresh viewer built from the started intent must open at the chapter the extra names,
        // not at the first.
        EPub3Viewer at = Robolectric.buildActivity(EPub3Viewer.class, chapter).setup().get();
        assertTrue(Books.until(() -> chapterShown(at).contains("The seventh river is wide")));
    }
}
