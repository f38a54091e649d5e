/*
 * Tests sharing a passage selected in the EPUB reader, through the quote screen that the share tap
 * opens. Both tests start from sharedSelection, which side-loads a stub book, waits for its first
 * chapter, selects one passage and taps share. That leaves the quote screen queued as a
 * start-for-result, and each test builds that screen itself. One test confirms a picture quote and
 * checks the chooser the quote screen starts. The other picks a text quote, hands that screen's
 * result back to the viewer and checks the chooser the viewer starts. Robolectric's queue of
 * started intents is read in order, so the entries a test drains or skips matter.
 */
package com.mirivio.android.reading;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Spinner;

import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.reading.epub3.EPub3Viewer;
import com.mirivio.android.reading.epub3.photoquote.CreatePhotoQuoteActivity;
import com.mirivio.android.start.Start;
import com.mirivio.android.tw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static com.mirivio.android.reading.EPub3ViewerTest.chapterShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A passage selected in the reader is shared as a quote, or as a picture of it, through the system's chooser. */
@RunWith(RobolectricTestRunner.class)
public class ShareQuoteTest {

    /** Shared as a picture, the quote is saved to the shared pictures; the chooser opens once the media scanner has it. */
    @Test
    @Config(shadows = Start.MediaScanner.class)
    public void aPictureQuoteIsSentWithThePictureTheScannerAdded() throws Exception {
        EPub3Viewer viewer = sharedSelection();
        // Granted before the quote screen is built, so that its write into the public pictures
        // directory is permitted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The share tap started the quote screen for a result; its queued intent is taken and used
        // to build that screen.
        Activity quote = Robolectric.buildActivity(CreatePhotoQuoteActivity.class, shadowOf(viewer).getNextStartedActivityForResult().intent).setup().get();
        // getNextStartedActivity removes each intent it returns, so the loop runs until the queue
        // is empty, and the peek below sees only what the confirm tap starts.
        while (shadowOf(quote).getNextStartedActivity() != null) {
            // the screens that the reader started before: the test looks at what the quote's screen starts
        }
        quote.findViewById(R.id.confirm).performClick();
        // The picture is saved and scanned after the click returns, so the test polls; peek leaves
        // the intent queued for the next line to take.
        assertTrue(FreshApp.waitFor(() -> shadowOf(quote).peekNextStartedActivity() != null));
        Intent chooser = shadowOf(quote).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // A row under the images content collection, not a file path.
        assertTrue(picture.toString(), picture.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("#quote"));
        // Exactly one file in the shared pictures directory: one share saved one picture.
        assertEquals(1, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).list().length);
    }

    @Test
    public void selectedPassageIsSharedWithTitleAndAuthor() throws Exception {
        EPub3Viewer viewer = sharedSelection();
        // the photo quote screen, where the reader picks a text quote
        ShadowActivity.IntentForResult forQuote = shadowOf(viewer).getNextStartedActivityForResult();
        Activity quote = Robolectric.buildActivity(CreatePhotoQuoteActivity.class, forQuote.intent).setup().get();
        ((Spinner) quote.findViewById(R.id.spinner)).setSelection(1);
        // Lets the work started by the spinner selection run before the screen's result code and
        // intent are read.
        Books.idle(5);
        // Delivers the quote screen's result to the viewer as if that screen had finished, keyed
        // by the intent the viewer started it with.
        shadowOf(viewer).receiveResult(forQuote.intent, shadowOf(quote).getResultCode(), shadowOf(quote).getResultIntent());
        Books.idle(10);
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        // Skips the other started intents until the chooser; the loop also stops at null once the
        // queue runs out.
        while (chooser != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
            chooser = shadowOf(viewer).getNextStartedActivity();
        }
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("A quote from Seven Small Rivers", share.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // Quoted passage, then "from" and the title, "by" and the author, then a space before
        // whatever text follows.
        assertTrue(text, text.startsWith("\"I followed the leaf for an hour.\" from Seven Small Rivers by Tomas Grell "));
    }

    /** A passage of Seven Small Rivers selected in the reader, and the selection's share button tapped. */
    private static EPub3Viewer sharedSelection() throws Exception {
        FreshApp.init();
        EPub3Viewer viewer = Robolectric.buildActivity(EPub3Viewer.class,
                Books.viewerIntent(Books.sideLoad(new File("stubs/books/seven-small-rivers.epub"), "Seven Small Rivers"))).setup().get();
        // Selection needs the first chapter on screen, so the test waits until its text shows.
        assertTrue(Books.until(() -> chapterShown(viewer).contains("The first river")));
        Books.pageAnswers(viewer);
        // Offsets 34 and 66 are 32 apart, which is the length of the passage given as the expected
        // text.
        NoteTest.select(viewer, 3, 34, 3, 66, "I followed the leaf for an hour.");
        viewer.findViewById(R.id.text_selection_button_share).performClick();
        return viewer;
    }
}
