/*
 * Checks that a side-loaded book whose two pages hold only a picture gets a viewer intent aimed at
 * the comics viewer, and that this viewer, once built from that intent, draws the first page's
 * picture and stays open.
 */
package com.mirivio.android.reading;

import android.content.Intent;

import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.reading.comics.ComicsViewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ComicsViewerTest {

    @Test
    public void pictureOnlyBookOpensInTheComicsViewer() throws Exception {
        FreshApp.init();
        // The book is built with the same flag as the fixed-layout test's book, but its pages hold
        // pictures alone, and the intent's component is what decides which viewer opens.
        Intent intent = Books.viewerIntent(Books.sideLoad(Books.epub("Gull Comic", true, "<img src=\"pic.png\"/>", "<img src=\"pic.png\"/>"), "Gull Comic"));
        assertEquals(ComicsViewer.class.getName(), intent.getComponent().getClassName());
        ComicsViewer viewer = Robolectric.buildActivity(ComicsViewer.class, intent).setup().get();
        // the first page's picture is drawn in the page's zoom view
        assertTrue(Books.until(() -> viewer.getCurrentZoomView() != null && ImageViewerTest.picture(viewer.getCurrentZoomView())));
        assertFalse(viewer.isFinishing());
    }
}
