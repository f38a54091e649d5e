package com.mirivio.android.reading;

import android.content.Intent;

import com.mirivio.android.content.Volume;
import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.reading.epub3.EPub3Viewer;
import com.mirivio.android.share.ShareableQuote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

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
        Books.idle(10);
        new ShareableQuote((Volume) viewer.getContent(), viewer.getCurrentChapterName(), "I followed the leaf for an hour.", false).share(viewer);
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
