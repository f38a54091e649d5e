/*
 * Checks that in the EPUB3 viewer, page turns stay within a chapter until its last page before the
 * next chapter opens. It also checks that the progress saved on the library item follows the page.
 * A two-chapter book is built and side-loaded, and the viewer activity is set up under
 * Robolectric.
 */
package com.mirivio.android.reading;

import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.reading.epub3.EPub3Viewer;
import com.mirivio.android.reading.epub3.Epub3JavaScriptCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.mirivio.android.reading.EPub3ViewerTest.chapterShown;
import static com.mirivio.android.reading.EPub3ViewerTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PageTurnTest {

    @Test
    public void pagesTurnWithinTheChapterBeforeTheNextAndTheShareReadFollowsThem() throws Exception {
        FreshApp.init();
        EPub3Viewer viewer = Robolectric.buildActivity(EPub3Viewer.class, Books.viewerIntent(Books.sideLoad(
                Books.epub("Two Rooms", false, "<p>The first room.</p>", "<p>The other room.</p>"), "Two Rooms"))).setup().get();
        assertTrue(Books.until(() -> chapterShown(viewer).contains("The first room")));
        // Called before any page reference is read. The checks below expect the first chapter to
        // span three pages.
        Books.pageAnswers(viewer);
        assertEquals(3, viewer.getPageReference().pageCount);
        viewer.goForward();
        Books.idle(5);
        // Page indexes count from zero, so one turn from the opening page gives page 1.
        assertEquals(1, viewer.getPageReference().page);
        // the page script answers the viewer's question for the place: the middle of three pages of the first of two
        // chapters of one size is a quarter of the book
        ((Epub3JavaScriptCallback) shadowOf(web(viewer)).getJavascriptInterface("Epub3")).saveBookmark("");
        assertEquals(0.25, viewer.getDataManager().getLibraryItem().getProgress(), 0.01);
        viewer.goForward();
        Books.idle(5);
        // Page 2 is the last of three, so this turn stays in the first chapter. Only the following
        // turn crosses into the second chapter.
        assertEquals(2, viewer.getPageReference().page);
        assertTrue(chapterShown(viewer).contains("The first room"));
        viewer.goForward();
        assertTrue(Books.until(() -> chapterShown(viewer).contains("The other room")));
    }
}
