package com.mirivio.android.reading;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;

import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.reading.epub3.EPub3Viewer;
import com.mirivio.android.reading.epub3.photoquote.CreatePhotoQuoteActivity;
import com.mirivio.android.tw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static com.mirivio.android.reading.EPub3ViewerTest.chapterShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A passage selected in the reader is shared as a quote through the system's chooser. */
@RunWith(RobolectricTestRunner.class)
public class ShareQuoteTest {

    @Test
    public void selectedPassageIsSharedWithTitleAndAuthor() throws Exception {
        FreshApp.init();
        EPub3Viewer viewer = Robolectric.buildActivity(EPub3Viewer.class,
                Books.viewerIntent(Books.sideLoad(new File("stubs/books/seven-small-rivers.epub"), "Seven Small Rivers"))).setup().get();
        assertTrue(Books.until(() -> chapterShown(viewer).contains("The first river")));
        Books.pageAnswers(viewer);
        // the selection's share button opens the photo quote screen, where the reader picks a text quote
        NoteTest.select(viewer, 3, 34, 3, 66, "I followed the leaf for an hour.");
        viewer.findViewById(R.id.text_selection_button_share).performClick();
        ShadowActivity.IntentForResult forQuote = shadowOf(viewer).getNextStartedActivityForResult();
        Activity quote = Robolectric.buildActivity(CreatePhotoQuoteActivity.class, forQuote.intent).setup().get();
        ((Spinner) quote.findViewById(R.id.spinner)).setSelection(1);
        Books.idle(5);
        shadowOf(viewer).receiveResult(forQuote.intent, shadowOf(quote).getResultCode(), shadowOf(quote).getResultIntent());
        Books.idle(10);
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        while (chooser != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
            chooser = shadowOf(viewer).getNextStartedActivity();
        }
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("A quote from Seven Small Rivers", share.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("\"I followed the leaf for an hour.\" from Seven Small Rivers by Tomas Grell "));
    }
}
