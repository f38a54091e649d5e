/*
 * Writes a fixed-layout EPUB and a zave file to external storage and side-loads them together with
 * the stored seven-small-rivers.epub. It then asks NavigationHelper.loadContent to open each book
 * from a plain activity. The intent Robolectric records for each start shows which viewer was
 * chosen. The EPub3Viewer intent is also launched, to show that the viewer loads the book its
 * ContentID extra names.
 */
package com.mirivio.android.helpers;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.mirivio.android.content.Content;
import com.mirivio.android.content.SideloadedVolumeTest;
import com.mirivio.android.reading.epub3.EPub3Viewer;
import com.mirivio.android.reading.fixedlayout.FLEPubViewer;
import com.mirivio.android.reading.zave.ZAveViewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each kind of side-loaded book is opened in its own viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationHelperTest {

    @Test
    public void sideLoadedBooksOpenInTheirViewers() throws Exception {
        File pictures = new File(Environment.getExternalStorageDirectory(), "Books/pictures.epub");
        // Writes a fixed-layout EPUB titled "Pictures" at this path.
        SideloadedVolumeTest.writeFixedLayoutEpub(pictures, "Pictures", 3);
        File zave = new File(Environment.getExternalStorageDirectory(), "Books/harbour-monthly.zave");
        // Writes a zave file whose title contains a comma; that title is the key it is looked up
        // by below.
        SideloadedVolumeTest.writeZave(zave, "Harbour Monthly, May");
        // All three files are side-loaded in one call and come back keyed by title.
        Map<String, Content> books = SideloadedVolumeTest.sideLoad(new File("stubs/books/seven-small-rivers.epub"), pictures, zave);
        // A bare Activity is enough to start viewers from, since Robolectric only records the
        // starts.
        Activity library = Robolectric.buildActivity(Activity.class).setup().get();

        // Each loadContent call here must return true, with null as its third argument.
        assertTrue(NavigationHelper.INSTANCE.loadContent(library, books.get("Seven Small Rivers"), null));
        // getNextStartedActivity removes the start it returns, so the later calls each see only
        // the start just made.
        Intent intent = shadowOf(library).getNextStartedActivity();
        assertEquals(EPub3Viewer.class.getName(), intent.getComponent().getClassName());
        // The viewer is told which book to open only through the ContentID extra, set to the
        // book's id.
        assertEquals(books.get("Seven Small Rivers").getId(), intent.getStringExtra("ContentID"));
        EPub3Viewer viewer = Robolectric.buildActivity(EPub3Viewer.class, intent).setup().get();
        // The viewer's data manager resolves that id back to the side-loaded book, checked here by
        // title.
        assertEquals("Seven Small Rivers", viewer.getDataManager().getLibraryItem().getContent().getTitle());

        assertTrue(NavigationHelper.INSTANCE.loadContent(library, books.get("Pictures"), null));
        // The fixed-layout EPUB goes to FLEPubViewer rather than EPub3Viewer.
        assertEquals(FLEPubViewer.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());
        assertTrue(NavigationHelper.INSTANCE.loadContent(library, books.get("Harbour Monthly, May"), null));
        // The zave file goes to ZAveViewer.
        assertEquals(ZAveViewer.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());
    }
}
