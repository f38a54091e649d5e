/*
 * Checks that sharing a text selection from the EPUB3 viewer starts the photo quote screen for a
 * result. The screen must open and stay open showing "Photo Quote", and its start intent must
 * carry the selected text as a ShareableQuote.
 */
package com.mirivio.android.reading;

import android.app.Activity;

import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.share.ShareableQuote;
import com.mirivio.android.reading.epub3.EPub3Viewer;
import com.mirivio.android.reading.epub3.photoquote.CreatePhotoQuoteActivity;
import com.mirivio.android.tw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.mirivio.android.reading.EPub3ViewerTest.chapterShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoQuoteTest {

    @Test
    public void sharingASelectionOpensThePhotoQuoteScreenWithTheQuote() throws Exception {
        FreshApp.init();
        EPub3Viewer viewer = Robolectric.buildActivity(EPub3Viewer.class,
                Books.viewerIntent(Books.sideLoad(new File("stubs/books/seven-small-rivers.epub"), "Seven Small Rivers"))).setup().get();
        assertTrue(Books.until(() -> chapterShown(viewer).contains("The first river")));
        Books.pageAnswers(viewer);
        // The offsets 0 to 15 span the fifteen characters of "The first river", the selection that
        // the share button below acts on.
        NoteTest.select(viewer, 2, 0, 2, 15, "The first river");
        viewer.findViewById(R.id.text_selection_button_share).performClick();
        // Robolectric records the start instead of launching it, so the test builds the quote
        // activity itself from the recorded intent.
        ShadowActivity.IntentForResult forQuote = shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(CreatePhotoQuoteActivity.class.getName(), forQuote.intent.getComponent().getClassName());
        Activity quote = Robolectric.buildActivity(CreatePhotoQuoteActivity.class, forQuote.intent).setup().get();
        Books.idle(10);
        List<String> texts = new ArrayList<>();
        // Fills the list from the quote screen's whole view tree, so the title is found wherever
        // it sits in the layout.
        EndOfPreviewTest.texts(quote.getWindow().getDecorView(), texts);
        assertFalse(quote.isFinishing());
        assertTrue(texts.toString(), texts.contains("Photo Quote"));
        // The quote text is read back from the start intent's extra, not from the screen, so this
        // checks what the viewer handed over.
        assertEquals("The first river", ((ShareableQuote) forQuote.intent.getParcelableExtra("SHAREABLE_QUOTE_EXTRA")).getBasicTextToShare());
    }
}
