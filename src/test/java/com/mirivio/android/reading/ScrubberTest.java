/*
 * Checks the EPUB3 viewer's scrubber. Its chapter-forward arrow must open the next chapter, and
 * its page toast must show the current page and page count and update after a page turn. Each test
 * side-loads the same book and waits for the first chapter. It lets the page script answer before
 * showing the scrubber.
 */
package com.mirivio.android.reading;

import android.view.View;
import android.widget.TextView;

import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.reading.epub3.EPub3Viewer;
import com.mirivio.android.tw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static com.mirivio.android.reading.EPub3ViewerTest.chapterShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScrubberTest {

    @Test
    public void scrubberChapterArrowOpensTheNextChapter() throws Exception {
        FreshApp.init();
        EPub3Viewer viewer = Robolectric.buildActivity(EPub3Viewer.class,
                Books.viewerIntent(Books.sideLoad(new File("stubs/books/seven-small-rivers.epub"), "Seven Small Rivers"))).setup().get();
        assertTrue(Books.until(() -> chapterShown(viewer).contains("The first river")));
        Books.pageAnswers(viewer);
        // The scrubber is shown directly rather than through a tap on the page.
        viewer.showScrubber();
        Books.idle(5);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.scrubber).getVisibility());
        viewer.findViewById(R.id.epub_scrubber_chapter_forward).performClick();
        assertTrue(Books.until(() -> chapterShown(viewer).contains("The third river turned a wheel")));
    }

    @Test
    public void scrubberShowsThePageItIsOnAndFollowsTheTurns() throws Exception {
        FreshApp.init();
        ActivityController<EPub3Viewer> controller = Robolectric.buildActivity(EPub3Viewer.class,
                Books.viewerIntent(Books.sideLoad(new File("stubs/books/seven-small-rivers.epub"), "Seven Small Rivers"))).setup();
        EPub3Viewer viewer = controller.get();
        assertTrue(Books.until(() -> chapterShown(viewer).contains("The first river")));
        Books.pageAnswers(viewer);
        // Reports window focus to the activity before the scrubber is shown. The toast check below
        // needs the toast shown at full alpha.
        controller.windowFocusChanged(true);
        viewer.showScrubber();
        Books.idle(10);
        View toast = viewer.findViewById(R.id.epub_scrubber_toast);
        assertTrue(toast.isShown() && toast.getAlpha() == 1);
        // The toast counts pages from one, so the first page of a three-page chapter reads "Page 1
        // of 3".
        assertEquals("Page 1 of 3", ((TextView) viewer.findViewById(R.id.toast_page_text)).getText().toString());
        viewer.goForward();
        Books.idle(5);
        // One forward turn inside the chapter moves the toast to page 2 of the same count.
        assertEquals("Page 2 of 3", ((TextView) viewer.findViewById(R.id.toast_page_text)).getText().toString());
    }
}
