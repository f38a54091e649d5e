/*
 * Tests that a side-loaded magazine archive opens in ZAveViewer and turns a page. The test writes
 * a zip to external storage with a documentInfo.xml and PNG pages. The pages reuse the cover image
 * of the stub EPUB. It side-loads that archive and checks the intent Books builds targets
 * ZAveViewer. It then finds the ReaderView in the window's view tree and drives it from page 0 to
 * page 1. It ends by leaving immersive mode, checking the viewer is still not finishing after each
 * idle.
 */
package com.mirivio.android.reading;

import android.content.Intent;
import android.os.Environment;

import com.aquafadas.dp.reader.engine.ReaderView;
import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.reading.zave.ZAveViewer;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** A side-loaded magazine opens in the magazine reader at its first page and turns to the next. */
@RunWith(RobolectricTestRunner.class)
public class ZAveViewerTest {

    @Test
    public void sideLoadedMagazineOpensAndTurnsPages() throws Exception {
        FreshApp.init();
        File zave = new File(Environment.getExternalStorageDirectory(), "harbour-weekly.zave");
        // Makes sure the external storage directory exists before the zip is written into it.
        zave.getParentFile().mkdirs();
        byte[] png;
        // Borrows a real PNG from the stub EPUB, so every page is a decodable image.
        try (ZipFile book = new ZipFile("stubs/books/seven-small-rivers.epub")) {
            png = IOUtils.toByteArray(book.getInputStream(book.getEntry("OEBPS/cover.png")));
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zave))) {
            // Metadata entry: title, author, publisher, and the cover named as page1.png, one of
            // the archive's own entries.
            put(zip, "documentInfo.xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><documentInfo><title>Harbour Weekly</title>"
                    + "<author>Ada Whitcombe</author><publisher>Harbour Press</publisher><cover>page1.png</cover></documentInfo>").getBytes("UTF-8"));
            put(zip, "page1.png", png);
            put(zip, "page2.png", png);
            // A second page1.png under a folder, so two entries share a file name in different
            // paths.
            put(zip, "news/page1.png", png);
        }
        Intent intent = Books.viewerIntent(Books.sideLoad(zave, "Harbour Weekly"));
        assertEquals(ZAveViewer.class.getName(), intent.getComponent().getClassName());
        ZAveViewer viewer = Robolectric.buildActivity(ZAveViewer.class, intent).setup().get();
        // Loading runs past setup, so the looper is idled before the viewer's state is checked.
        Books.idle(20);
        assertFalse(viewer.isFinishing());
        ReaderView reader = find(viewer.getWindow().getDecorView());
        // Page indexes start at 0, so the magazine opens at its first page.
        assertEquals(0, reader.getCurrentPageIndex());
        reader.next(true);
        Books.idle(5);
        assertEquals(1, reader.getCurrentPageIndex());
        // Leaving immersive mode brings the reading overlay back: its progress bar and the page scrubber fade in.
        viewer.getWindow().getDecorView().dispatchSystemUiVisibilityChanged(0);
        Books.idle(5);
        assertFalse(viewer.isFinishing());
    }

    /**
     * Depth-first search of the view tree in child order, returning the first ReaderView, or null
     * when none exists.
     */
    private static ReaderView find(android.view.View v) {
        if (v instanceof ReaderView) {
            return (ReaderView) v;
        }
        // The loop condition also checks the type, so a plain View with no children ends the
        // search for that branch.
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            ReaderView found = find(((android.view.ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Each entry is closed before the next is opened, since a ZipOutputStream writes one entry at
     * a time.
     */
    private static void put(ZipOutputStream zip, String name, byte[] data) throws java.io.IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }
}
