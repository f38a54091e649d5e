package com.mirivio.android.reading;

import android.view.View;

import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.reading.epub3.EPub3Viewer;
import com.mirivio.android.tw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        viewer.showScrubber();
        Books.idle(5);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.scrubber).getVisibility());
        viewer.findViewById(R.id.epub_scrubber_chapter_forward).performClick();
        assertTrue(Books.until(() -> chapterShown(viewer).contains("The third river turned a wheel")));
    }
}
