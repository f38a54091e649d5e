/*
 * Checks that a page turn past the end of the first chapter opens the next one. It then checks
 * that the book reopens at that chapter after the viewer is destroyed. The place is saved through
 * the page script's bookmark callback before the activity goes through pause, stop and destroy.
 */
package com.mirivio.android.reading;

import android.content.Intent;

import com.mirivio.android.reading.epub3.EPub3Viewer;
import com.mirivio.android.reading.epub3.Epub3JavaScriptCallback;

import com.mirivio.android.providers.FreshApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static com.mirivio.android.reading.EPub3ViewerTest.chapterShown;
import static com.mirivio.android.reading.EPub3ViewerTest.web;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReadingPositionTest {

    @Test
    public void turningPastTheChapterEndOpensTheNextAndTheBookReopensThere() throws Exception {
        FreshApp.init();
        Intent intent = Books.viewerIntent(Books.sideLoad(new File("stubs/books/seven-small-rivers.epub"), "Seven Small Rivers"));
        ActivityController<EPub3Viewer> controller = Robolectric.buildActivity(EPub3Viewer.class, intent).setup();
        assertTrue(Books.until(() -> chapterShown(controller.get()).contains("The first river")));
        controller.get().goForward();
        // The asserted text belongs to the chapter after the first, reached here with a single
        // forward turn.
        assertTrue(Books.until(() -> chapterShown(controller.get()).contains("The third river turned a wheel")));
        // after the turn the viewer asks the page for the place (getTagIdFromOffset); the page script answers so
        ((Epub3JavaScriptCallback) shadowOf(web(controller.get())).getJavascriptInterface("Epub3")).saveBookmark("");
        // Takes the viewer through its full lifecycle end. Idling then lets queued work finish
        // before a new viewer is built.
        controller.pause().stop().destroy();
        Books.idle(10);
        // A new activity from the same intent must open at the saved chapter rather than at the
        // book's start.
        EPub3Viewer reopened = Robolectric.buildActivity(EPub3Viewer.class, intent).setup().get();
        assertTrue(Books.until(() -> chapterShown(reopened).contains("The third river turned a wheel")));
    }

}
